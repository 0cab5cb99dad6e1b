/*
 * Server-side block entity for a wireless transmitter node. It records its position and the
 * configured wireless range in WirelessRegistry when its level is set, and removes that entry in
 * setRemoved. On load, a transmitter without a network joins one only through a directly touching
 * node, by asking NetworkManager to rebuild that node's network. setNetwork and
 * onNetworkStateChanged copy the network's active flag into the block's ACTIVE property unless
 * removal has begun. It saves no fields of its own.
 */
package net.solvetro.greatstorage.block.entity;

import net.solvetro.greatstorage.api.network.INetwork;
import net.solvetro.greatstorage.api.network.INetworkNode;
import net.solvetro.greatstorage.block.NetworkTransmitterBlock;
import net.solvetro.greatstorage.config.GreatStorageConfig;
import net.solvetro.greatstorage.init.GreatStorageModBlockEntities;
import net.solvetro.greatstorage.network.Network;
import net.solvetro.greatstorage.network.NetworkManager;
import net.solvetro.greatstorage.network.WirelessRegistry;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

public class NetworkTransmitterBlockEntity extends BlockEntity implements INetworkNode {

    @Nullable
    private INetwork network;
    /**
     * Set by markRemoving or setRemoved so syncActiveState stops writing block state during
     * teardown.
     */
    private boolean removing = false;

    public NetworkTransmitterBlockEntity(BlockPos pos, BlockState state) {
        super(GreatStorageModBlockEntities.NETWORK_TRANSMITTER.get(), pos, state);
    }

    public void markRemoving() { this.removing = true; }

    public int getWirelessRange() {
        // Read from config on every call, so the value registered in setLevel is whatever the
        // config holds at that moment.
        return GreatStorageConfig.networkTransmitterRange.get();
    }

    @Override
    public void setLevel(Level level) {
        super.setLevel(level);
        if (!level.isClientSide) {
            WirelessRegistry.registerNetworkTx(level, worldPosition, getWirelessRange());
        }
    }

    @Override
    public void onLoad() {
        super.onLoad();
        // Skips the scan if a network was already assigned before onLoad ran.
        if (level != null && !level.isClientSide && network == null) {
            // join an adjacent network
            for (Direction dir : Direction.values()) {
                // The first of the six neighbours that has a network wins; its network is rebuilt
                // so this transmitter gets included.
                BlockEntity neighbor = level.getBlockEntity(worldPosition.relative(dir));
                if (neighbor instanceof INetworkNode node && node.getNetwork() != null) {
                    NetworkManager.get().splitNetwork(level, node.getNetwork());
                    return;
                }
            }
        }
    }

    @Override
    public void setRemoved() {
        // Set before unregistering and removeNode, so any callbacks those trigger do not rewrite
        // the block state.
        removing = true;
        if (level != null && !level.isClientSide) {
            WirelessRegistry.unregisterNetworkTx(level, worldPosition);
        }
        // removeNode exists only on the concrete Network type.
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
        // Returns false, while the receiver returns true.
        return false;
    }

    @Override
    public int getEnergyUsage() {
        return GreatStorageConfig.networkTransmitterEnergy.get();
    }

    private void syncActiveState() {
        if (level == null || level.isClientSide || removing) return;
        // Active only when a network is present and reports isActive.
        boolean active = network != null && network.isActive();
        BlockState state = getBlockState();
        // Writes only on a real change, with flag 2 so clients get the new state without neighbour
        // updates.
        if (state.getValue(NetworkTransmitterBlock.ACTIVE) != active) {
            level.setBlock(worldPosition, state.setValue(NetworkTransmitterBlock.ACTIVE, active), 2);
        }
    }

    // --- NBT ---

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider provider) {
        super.saveAdditional(tag, provider);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider provider) {
        super.loadAdditional(tag, provider);
    }

}
