/*
 * A network node that exposes nearby item inventories to a storage network. refreshProviders
 * searches outward from the block through adjacent blocks that offer an item handler. It wraps
 * each distinct handler in an ExternalStorageProvider and caches the list that getStorageProviders
 * returns. The list is rebuilt when a network is assigned, then every configured number of network
 * ticks. On load it may pass a neighbour's network to splitNetwork. On removal it leaves its
 * Network unless markRemoving ran first, and syncActiveState mirrors network activity into the
 * ACTIVE property.
 */
package net.solvetro.greatstorage.block.entity;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;

import net.solvetro.greatstorage.api.network.INetwork;
import net.solvetro.greatstorage.api.network.INetworkNode;
import net.solvetro.greatstorage.api.storage.IStorageProvider;
import net.solvetro.greatstorage.api.storage.IStorageProviderSource;
import net.solvetro.greatstorage.block.InventoryConnectorBlock;
import net.solvetro.greatstorage.config.GreatStorageConfig;
import net.solvetro.greatstorage.init.GreatStorageModBlockEntities;
import net.solvetro.greatstorage.network.Network;
import net.solvetro.greatstorage.network.NetworkManager;
import net.solvetro.greatstorage.storage.ExternalStorageProvider;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.items.IItemHandler;

import org.jetbrains.annotations.Nullable;

public class InventoryConnectorBlockEntity extends BlockEntity implements INetworkNode, IStorageProviderSource {

    @Nullable
    private INetwork network;
    private boolean removing = false;
    /**
     * Counts onNetworkTick calls since this object was created. It is not saved, so the refresh
     * schedule restarts after a reload.
     */
    private int tickCount = 0;
    /**
     * refreshProviders replaces this list as a whole. It stays empty on the client, and after a
     * load until the first refresh.
     */
    private List<IStorageProvider<?>> cachedProviders = Collections.emptyList();

    public InventoryConnectorBlockEntity(BlockPos pos, BlockState state) {
        super(GreatStorageModBlockEntities.INVENTORY_CONNECTOR.get(), pos, state);
    }

    public void markRemoving() {
        this.removing = true;
    }

    @Override
    public void onLoad() {
        super.onLoad();
        if (this.level != null && !this.level.isClientSide && this.network == null) {
            for (Direction dir : Direction.values()) {
                BlockEntity neighbor = this.level.getBlockEntity(this.worldPosition.relative(dir));
                // Only the first networked neighbour found is passed to splitNetwork; the loop
                // returns right after.
                if (neighbor instanceof INetworkNode node && node.getNetwork() != null) {
                    NetworkManager.get().splitNetwork(this.level, node.getNetwork());
                    return;
                }
            }
        }
    }

    @Override
    public void setRemoved() {
        if (!this.removing && this.network instanceof Network net) {
            net.removeNode(this);
        }
        super.setRemoved();
    }

    private void refreshProviders() {
        if (this.level == null || this.level.isClientSide)
            return;

        // This is a breadth-first search. visited holds the positions already polled, and this
        // block's own position goes in first so the search never comes back to it.
        Set<BlockPos> visited = new HashSet<>();
        // An identity map counts the same handler object only once when it is reached from two
        // positions, even if its class overrides equals.
        Map<IItemHandler, BlockPos> seenHandlers = new IdentityHashMap<>();
        Queue<BlockPos> queue = new ArrayDeque<>();

        visited.add(this.worldPosition);
        for (Direction d : Direction.values()) {
            queue.add(this.worldPosition.relative(d));
        }

        List<IStorageProvider<?>> found = new ArrayList<>();

        // The search stops when the queue runs out or the container limit is reached. For example,
        // with a limit of 2 and three chests in a line leading away, the first two are added and
        // the loop ends before the third is examined.
        while (!queue.isEmpty() && found.size() < GreatStorageConfig.inventoryConnectorMaxContainers.get()) {
            BlockPos pos = queue.poll();
            // A position can sit in the queue more than once; only its first poll is processed.
            if (!visited.add(pos))
                continue;

            BlockEntity be = this.level.getBlockEntity(pos);
            // Other network nodes are neither wrapped nor searched through, so the search never
            // passes beyond them.
            if (be instanceof INetworkNode)
                continue;

            // The side-less capability is tried first. If it is null, each side is tried in
            // Direction order, and the side of the first non-null handler is kept for later
            // lookups.
            IItemHandler handler = this.level.getCapability(Capabilities.ItemHandler.BLOCK, pos, null);
            Direction side = null;
            if (handler == null) {
                for (Direction d : Direction.values()) {
                    handler = this.level.getCapability(Capabilities.ItemHandler.BLOCK, pos, d);
                    side = d;
                    if (handler != null)
                        break;
                }
            }

            // A position with no handler ends that branch because its neighbours are not queued.
            // So the search only spreads through blocks that touch a found inventory.
            if (handler == null)
                continue;
            if (seenHandlers.containsKey(handler))
                continue;

            seenHandlers.put(handler, pos);

            BlockPos finalPos = pos.immutable();
            Direction finalSide = side;
            // The provider holds a supplier rather than the handler. Each use queries the
            // capability again at that position and side, so it follows whatever block is there at
            // that moment.
            found.add(new ExternalStorageProvider(
                    () -> this.level.getCapability(Capabilities.ItemHandler.BLOCK, finalPos, finalSide)));

            // Neighbours that were already polled are skipped here; ones that are only queued may
            // be added again and get filtered when polled.
            for (Direction d : Direction.values()) {
                BlockPos neighbor = pos.relative(d);
                if (!visited.contains(neighbor)) {
                    queue.add(neighbor);
                }
            }
        }

        this.cachedProviders = found;
    }

    // INetworkNode

    @Override
    public BlockPos getNodePos() {
        return this.worldPosition;
    }

    @Override
    public Level getNodeLevel() {
        return this.level;
    }

    @Nullable
    @Override
    public INetwork getNetwork() {
        return this.network;
    }

    @Override
    public void setNetwork(@Nullable INetwork network) {
        this.network = network;
        this.syncActiveState();
        // Refreshing as soon as the block joins makes providers available at once, instead of
        // after the first refresh interval.
        if (network != null) {
            this.refreshProviders();
        }
    }

    @Override
    public void onNetworkTick() {
        this.tickCount++;
        // With an interval of 20, the search runs on the 20th call, the 40th call, and so on.
        if (this.tickCount % GreatStorageConfig.inventoryConnectorRefreshInterval.get() == 0) {
            this.refreshProviders();
        }
    }

    @Override
    public void onNetworkStateChanged(boolean active) {
        this.syncActiveState();
    }

    private void syncActiveState() {
        if (this.level != null && !this.level.isClientSide && !this.removing) {
            boolean active = this.network != null && this.network.isActive();
            BlockState state = this.getBlockState();
            if (state.getValue(InventoryConnectorBlock.ACTIVE) != active) {
                // Flag 2 sends the changed state to clients without notifying neighbouring blocks.
                this.level.setBlock(this.worldPosition, state.setValue(InventoryConnectorBlock.ACTIVE, active), 2);
            }
        }
    }

    @Override
    public int getEnergyUsage() {
        return GreatStorageConfig.inventoryConnectorEnergy.get();
    }

    // IStorageProviderSource

    @Override
    public Collection<IStorageProvider<?>> getStorageProviders() {
        // Returns the list cached by the last refresh directly, with no new search.
        return this.cachedProviders;
    }

    // NBT

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider provider) {
        // Only the base data is written. The provider list and the tick counter are rebuilt at
        // runtime, not saved.
        super.saveAdditional(tag, provider);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider provider) {
        super.loadAdditional(tag, provider);
    }
}
