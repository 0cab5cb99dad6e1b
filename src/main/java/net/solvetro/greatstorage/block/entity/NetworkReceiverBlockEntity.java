/*
 * Server-side block entity for a wireless receiver node. It stores the position of a linked
 * transmitter and records itself in WirelessRegistry with that link. On load or on linking, it
 * asks NetworkManager to rebuild a network it can reach: first through the linked transmitter,
 * then through that transmitter's neighbours, then through its own neighbours. Whenever a network
 * is set or reports a state change, syncActiveState copies the network's active flag into the
 * block's ACTIVE property, unless removal has begun. Only linkedTxPos is saved; the network
 * reference is not persisted and is gained again through the join logic after loading.
 */
package net.solvetro.greatstorage.block.entity;

import net.solvetro.greatstorage.GreatStorageMod;
import net.solvetro.greatstorage.api.network.INetwork;
import net.solvetro.greatstorage.api.network.INetworkNode;
import net.solvetro.greatstorage.block.NetworkReceiverBlock;
import net.solvetro.greatstorage.config.GreatStorageConfig;
import net.solvetro.greatstorage.init.GreatStorageModBlockEntities;
import net.solvetro.greatstorage.network.Network;
import net.solvetro.greatstorage.network.NetworkManager;
import net.solvetro.greatstorage.network.WirelessRegistry;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

public class NetworkReceiverBlockEntity extends BlockEntity implements INetworkNode {

    @Nullable
    private INetwork network;
    @Nullable
    private BlockPos linkedTxPos;
    /**
     * Set by markRemoving or setRemoved; once true, syncActiveState returns early so a block being
     * torn down never has its state rewritten.
     */
    private boolean removing = false;

    public NetworkReceiverBlockEntity(BlockPos pos, BlockState state) {
        super(GreatStorageModBlockEntities.NETWORK_RECEIVER.get(), pos, state);
    }

    public void markRemoving() { this.removing = true; }

    @Nullable
    public BlockPos getLinkedTxPos() {
        return linkedTxPos;
    }

    public void setLinkedTx(BlockPos txPos) {
        // An immutable copy is kept so a mutable position passed by the caller cannot move the
        // link afterwards.
        this.linkedTxPos = txPos.immutable();
        setChanged();
        // The link is stored on both sides, but registry updates and network rebuilding happen
        // only on the server.
        if (level != null && !level.isClientSide) {
            WirelessRegistry.updateLinkedTx(level, this.worldPosition, this.linkedTxPos);
            GreatStorageMod.LOGGER.info("[GreatStorage] RX@{} linked to TX@{}, rxNetwork={}", worldPosition, linkedTxPos, network != null ? "present" : "null");
            // An existing network is rebuilt so it takes in the new link; without one, the
            // receiver tries to reach a network through the transmitter.
            if (network != null) {
                NetworkManager.get().splitNetwork(level, network);
            } else {
                joinViaLinkedTx();
            }
        }
    }

    @Override
    public void setLevel(Level level) {
        super.setLevel(level);
        if (!level.isClientSide) {
            // Registers with the current link, which is null for a fresh block; onLoad registers
            // again with the link restored by loadAdditional.
            WirelessRegistry.registerNetworkRx(level, worldPosition, linkedTxPos);
        }
    }

    @Override
    public void onLoad() {
        super.onLoad();
        if (level != null && !level.isClientSide) {
            WirelessRegistry.registerNetworkRx(level, worldPosition, linkedTxPos);
            // A saved link takes precedence; an unlinked receiver can join only through a block
            // touching it.
            if (linkedTxPos != null) {
                joinViaLinkedTx();
            } else {
                joinViaAdjacentNode();
            }
        }
    }

    private void joinViaLinkedTx() {
        if (level != null && linkedTxPos != null) {
            BlockEntity txBe = level.getBlockEntity(linkedTxPos);
            // True only when a block entity exists at the linked position, implements INetworkNode
            // and already has a network.
            boolean txHasNetwork = txBe instanceof INetworkNode txNode && txNode.getNetwork() != null;
            GreatStorageMod.LOGGER.info("[GreatStorage] joinViaLinkedTx: RX@{} → TX@{} BE={} hasNetwork={}", worldPosition, linkedTxPos, txBe != null ? txBe.getClass().getSimpleName() : "null", txHasNetwork);
            // linked TX already belongs to a network — rebuild that network
            if (txBe instanceof INetworkNode txNode && txNode.getNetwork() != null) {
                NetworkManager.get().splitNetwork(level, txNode.getNetwork());
                return;
            }
            // fallback: find any network node neighboring the TX block
            if (txBe != null) {
                // Checks all six faces of the transmitter and stops at the first neighbour that
                // has a network.
                for (Direction dir : Direction.values()) {
                    BlockEntity neighbor = level.getBlockEntity(linkedTxPos.relative(dir));
                    if (neighbor instanceof INetworkNode node && node.getNetwork() != null) {
                        NetworkManager.get().splitNetwork(level, node.getNetwork());
                        return;
                    }
                }
            }
            // last resort: look for adjacent network nodes of the receiver itself
            joinViaAdjacentNode();
        }
    }

    private void joinViaAdjacentNode() {
        if (level == null) return;
        // Same six-face scan as above, but around the receiver itself; if no neighbour has a
        // network, nothing happens.
        for (Direction dir : Direction.values()) {
            BlockEntity neighbor = level.getBlockEntity(worldPosition.relative(dir));
            if (neighbor instanceof INetworkNode node && node.getNetwork() != null) {
                NetworkManager.get().splitNetwork(level, node.getNetwork());
                return;
            }
        }
    }

    @Override
    public void setRemoved() {
        // Set before unregistering and removeNode, so any setNetwork or state callback those
        // trigger skips the block-state write.
        removing = true;
        if (level != null && !level.isClientSide) {
            WirelessRegistry.unregisterNetworkRx(level, worldPosition);
        }
        // removeNode exists only on the concrete Network type; other INetwork implementations are
        // left untouched.
        if (this.network instanceof Network net) {
            net.removeNode(this);
        }
        super.setRemoved();
    }

    // --- INetworkNode ---

    @Override
    public BlockPos getNodePos() {
        return worldPosition;
    }

    @Override
    public Level getNodeLevel() {
        return level;
    }

    @Nullable
    @Override
    public INetwork getNetwork() {
        return network;
    }

    @Override
    public void setNetwork(@Nullable INetwork network) {
        this.network = network;
        syncActiveState();
    }

    @Override
    public void onNetworkStateChanged(boolean active) {
        syncActiveState();
    }

    @Override
    public boolean canConduct() {
        return true;
    }

    @Override
    public int getEnergyUsage() {
        return GreatStorageConfig.networkReceiverEnergy.get();
    }

    private void syncActiveState() {
        if (level == null || level.isClientSide || removing) return;
        // Active only when a network is present and reports isActive; a network that is set but
        // inactive gives false.
        boolean active = network != null && network.isActive();
        BlockState state = getBlockState();
        // Writes only on a real change, with flag 2 so clients are sent the new state without a
        // neighbour update.
        if (state.getValue(NetworkReceiverBlock.ACTIVE) != active) {
            level.setBlock(worldPosition, state.setValue(NetworkReceiverBlock.ACTIVE, active), 2);
        }
    }

    // --- NBT ---

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider provider) {
        super.saveAdditional(tag, provider);
        // Nothing is written for an unlinked receiver, so a reload leaves linkedTxPos null.
        if (linkedTxPos != null) {
            tag.put("LinkedTxPos", NbtUtils.writeBlockPos(linkedTxPos));
        }
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider provider) {
        super.loadAdditional(tag, provider);
        if (tag.contains("LinkedTxPos")) {
            // An unreadable entry gives an empty Optional, which clears the link.
            linkedTxPos = NbtUtils.readBlockPos(tag, "LinkedTxPos").orElse(null);
        }
    }

}
