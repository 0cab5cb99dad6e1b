/*
 * A passive frame block of the forge structure that acts as a network node. It does no work and
 * uses no energy. Its formed state is read from the FORMED block-state flag, which the controller
 * sets. Only when a frame is formed does it, on load, pass a neighbour's network to
 * NetworkManager.splitNetwork. Removal detaches it from its network.
 */
package net.solvetro.greatstorage.block.entity;

import javax.annotation.Nullable;

import net.solvetro.greatstorage.api.network.INetwork;
import net.solvetro.greatstorage.api.network.INetworkNode;
import net.solvetro.greatstorage.block.ResonanceForgeFrameBlock;
import net.solvetro.greatstorage.init.GreatStorageModBlockEntities;
import net.solvetro.greatstorage.network.Network;
import net.solvetro.greatstorage.network.NetworkManager;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class ResonanceForgeFrameBlockEntity extends BlockEntity implements INetworkNode {

    @Nullable private INetwork network;
    private boolean removing = false;

    public ResonanceForgeFrameBlockEntity(BlockPos pos, BlockState state) {
        super(GreatStorageModBlockEntities.RESONANCE_FORGE_FRAME.get(), pos, state);
    }

    /**
     * Returns false for a block state that lacks the FORMED property.
     */
    public boolean isFormed() {
        BlockState state = getBlockState();
        return state.hasProperty(ResonanceForgeFrameBlock.FORMED)
                && state.getValue(ResonanceForgeFrameBlock.FORMED);
    }

    @Override
    public void onLoad() {
        super.onLoad();
        // Runs server-side only, for a formed frame without a network. It uses the first
        // neighbouring node that has a network.
        if (level != null && !level.isClientSide && network == null && isFormed()) {
            for (Direction dir : Direction.values()) {
                BlockEntity neighbor = level.getBlockEntity(worldPosition.relative(dir));
                if (neighbor instanceof INetworkNode node && node.getNetwork() != null) {
                    NetworkManager.get().splitNetwork(level, node.getNetwork());
                    break;
                }
            }
        }
    }

    // ========== INetworkNode ==========

    @Override public BlockPos getNodePos() { return worldPosition; }
    @Override public Level getNodeLevel() { return level; }
    @Nullable @Override public INetwork getNetwork() { return network; }
    /**
     * Once removing is set, incoming network assignments are dropped.
     */
    @Override public void setNetwork(@Nullable INetwork net) { if (!removing) network = net; }
    @Override public void onNetworkTick() {}
    @Override public void onNetworkStateChanged(boolean active) {}
    @Override public int getEnergyUsage() { return 0; }

    @Override
    public void setRemoved() {
        // The flag is set before removeNode, so setNetwork calls during detachment are ignored.
        removing = true;
        if (network instanceof Network n) n.removeNode(this);
        super.setRemoved();
    }
}
