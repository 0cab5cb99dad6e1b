/*
 * Plain network node that carries the network across its position, costs a fixed 1 energy, stores
 * no data of its own and stops conducting while its block is powered. On load it hands the first
 * neighbouring network to NetworkManager.splitNetwork, and on removal it takes itself out of its
 * network.
 */
package net.solvetro.greatstorage.block.entity;

import net.solvetro.greatstorage.api.network.INetwork;
import net.solvetro.greatstorage.api.network.INetworkNode;
import net.solvetro.greatstorage.block.RelayBlock;
import net.solvetro.greatstorage.init.GreatStorageModBlockEntities;
import net.solvetro.greatstorage.network.Network;
import net.solvetro.greatstorage.network.NetworkManager;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

/**
 * Relay block entity - simple pass-through node with no capabilities.
 */
public class RelayBlockEntity extends BlockEntity implements INetworkNode {

    /**
     * Fixed cost returned by getEnergyUsage, with no tiers or config.
     */
    private static final int ENERGY_COST = 1;

    @Nullable
    private INetwork network;
    /**
     * Set by markRemoving and setRemoved; unlike the pattern provider, setNetwork here does not
     * check it.
     */
    private boolean removing = false;

    public RelayBlockEntity(BlockPos pos, BlockState state) {
        super(GreatStorageModBlockEntities.RELAY.get(), pos, state);
    }

    public void markRemoving() {
        this.removing = true;
    }

    @Override
    public void onLoad() {
        super.onLoad();
        // Server only and only while unassigned; just the first neighbour with a network is used.
        if (level != null && !level.isClientSide && network == null) {
            for (Direction dir : Direction.values()) {
                BlockEntity neighbor = level.getBlockEntity(worldPosition.relative(dir));
                if (neighbor instanceof INetworkNode netNode && netNode.getNetwork() != null) {
                    NetworkManager.get().splitNetwork(level, netNode.getNetwork());
                    break;
                }
            }
        }
    }

    @Override
    public void setRemoved() {
        // The flag is set before removeNode, so the node is already marked during its own removal.
        removing = true;
        if (network instanceof Network net) {
            net.removeNode(this);
        }
        super.setRemoved();
    }

    @Override
    public BlockPos getNodePos() { return worldPosition; }

    @Override
    public Level getNodeLevel() { return level; }

    @Nullable
    @Override
    public INetwork getNetwork() { return network; }

    @Override
    public void setNetwork(@Nullable INetwork network) {
        // Only stores the reference; a relay has no block state to update on network changes.
        this.network = network;
    }

    @Override
    public int getEnergyUsage() { return ENERGY_COST; }

    /**
     * Conducts only while POWERED is false; getValue throws if the block state lacks that
     * property.
     */
    @Override
    public boolean canConduct() {
        // A redstone signal stops the relay from conducting
        return !getBlockState().getValue(RelayBlock.POWERED);
    }

    /**
     * Only the base data is saved and loaded; the relay adds nothing of its own.
     */
    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
    }
}
