/*
 * Keeps one process-wide registry of networks keyed by UUID and builds each network with a
 * breadth-first walk that starts at a controller position. formNetworkAt registers a new Network
 * before walking. It then adds each reachable node: the neighbours on all six faces of a
 * conducting node, plus the receivers that WirelessRegistry pairs with a transmitter.
 * destroyNetwork and splitNetwork empty a network and drop it from the map. splitNetwork then
 * walks again from the stored controller position, so only nodes still reachable from there are
 * gathered again. clearNetworksForLevel drops every network whose level is the given one.
 */
package net.solvetro.greatstorage.network;

import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.solvetro.greatstorage.api.network.INetwork;
import net.solvetro.greatstorage.api.network.INetworkNode;
import net.solvetro.greatstorage.block.entity.ControllerBlockEntity;
import net.solvetro.greatstorage.block.entity.CreativeControllerBlockEntity;
import net.solvetro.greatstorage.block.entity.NetworkTransmitterBlockEntity;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class NetworkManager {

    private static final Logger LOGGER = LogManager.getLogger();

    /**
     * Created eagerly; the private constructor makes this the only instance, reached through
     * get().
     */
    private static final NetworkManager INSTANCE = new NetworkManager();

    /**
     * Concurrent map keyed by each network's own id; registering a second network with the same id
     * replaces the first.
     */
    private final Map<UUID, Network> networks = new ConcurrentHashMap<>();

    private NetworkManager() {}

    public static NetworkManager get() {
        return INSTANCE;
    }

    public void registerNetwork(Network network) {
        this.networks.put(network.getId(), network);
    }

    public void removeNetwork(UUID id) {
        this.networks.remove(id);
    }

    public Network getNetwork(UUID id) {
        return this.networks.get(id);
    }

    public Collection<Network> getNetworks() {
        // Returns the map's live values view, so later registrations and removals show through it.
        return this.networks.values();
    }

    /**
     * If the position holds neither controller type, a random UUID is used, so re-forming from
     * such a position gives a new id each time. The start position is always queued, but it is
     * added only if it passes the node check below.
     */
    public void formNetworkAt(Level level, BlockPos controllerPos) {
        // Reuse the controller's network id if there is a controller, otherwise
        // start with a fresh one.
        BlockEntity controllerBe = level.getBlockEntity(controllerPos);
        UUID networkUuid;
        if (controllerBe instanceof ControllerBlockEntity controller) {
            networkUuid = controller.getNetworkId();
        } else if (controllerBe instanceof CreativeControllerBlockEntity creative) {
            networkUuid = creative.getNetworkId();
        } else {
            networkUuid = UUID.randomUUID();
        }
        Network network = new Network(level, controllerPos, networkUuid);
        // Registered before the walk; re-forming from the same controller reuses its id and so
        // replaces the old map entry.
        this.registerNetwork(network);
        // Positions are marked visited when queued, not when polled, so each position enters the
        // queue at most once even if several cables or a wireless hop reach it.
        Set<BlockPos> visited = new HashSet<>();
        Queue<BlockPos> queue = new LinkedList<>();
        queue.add(controllerPos);
        visited.add(controllerPos);
        while (!queue.isEmpty()) {
            BlockPos currentPos = queue.poll();
            BlockEntity be = level.getBlockEntity(currentPos);
            // A position whose entity is not a node, or whose block state no longer reports a
            // block entity, is skipped, and its neighbours are not explored from it.
            if (be instanceof INetworkNode node && level.getBlockState(currentPos).hasBlockEntity()) {

                network.addNode(node);

                // Wireless hop: if this node is a TX, traverse to paired RX nodes
                if (be instanceof NetworkTransmitterBlockEntity tx) {
                    // Receivers are queued without checking that they hold a node; the check above
                    // filters them when they are polled.
                    List<BlockPos> receivers = WirelessRegistry.getReceiversInRange(
                            level, currentPos, tx.getWirelessRange());
                    LOGGER.info("[GreatStorage] Wireless hop from TX at {} — found {} receiver(s): {}",
                            currentPos, receivers.size(), receivers);
                    receivers.stream()
                            .filter(rPos -> !visited.contains(rPos))
                            .forEach(rPos -> {
                                visited.add(rPos);
                                queue.add(rPos);
                            });
                }

                // A non-conducting node joins the network but is a dead end; its neighbours are
                // reached only through some other path.
                if (node.canConduct()) {
                    for (Direction dir : Direction.values()) {
                        BlockPos neighborPos = currentPos.relative(dir);
                        if (!visited.contains(neighborPos)) {
                            BlockEntity neighborBe = level.getBlockEntity(neighborPos);
                            // Neighbours without a node are not marked visited, so another
                            // conducting node may look them up again.
                            if (neighborBe instanceof INetworkNode neighborNode) {
                                visited.add(neighborPos);
                                queue.add(neighborPos);
                            }
                        }
                    }
                }
            }
        }
    }

    public void destroyNetwork(INetwork iNetwork) {
        if (iNetwork instanceof Network network) {
            network.removeAll();
            this.removeNetwork(network.getId());
        }
    }

    /**
     * Destroys all networks that belong to the given level.
     */
    public void clearNetworksForLevel(net.minecraft.world.level.Level level) {
        // removeIf on the entry set removes matching networks while iterating; levels are compared
        // by identity, and each removed network gets destroyForUnload instead of removeAll.
        networks.entrySet().removeIf(entry -> {
            if (entry.getValue().getLevel() == level) {
                entry.getValue().destroyForUnload();
                return true;
            }
            return false;
        });
    }

    // Tear the network down and rebuild it from its controller position
    public void splitNetwork(Level level, INetwork iNetwork) {
        if (iNetwork instanceof Network network) {
            // Read before removeAll and removal, which the re-form step below relies on.
            BlockPos controllerPos = network.getControllerPos();
            network.removeAll();
            this.removeNetwork(network.getId());
            // re-form if a node is still present at the controller position
            if (level.getBlockEntity(controllerPos) instanceof INetworkNode) {
                this.formNetworkAt(level, controllerPos);
            }
        }
    }
}
