/*
 * Runs a crafting monitor, a network node with no per-tick work whose ACTIVE block-state property
 * mirrors its network's activity. Its energy usage comes from config, and it opens
 * CraftingMonitorMenu. On server load without a network, it finds the first neighbouring node that
 * has one and asks NetworkManager to split that network. Once removal starts, the removing flag
 * stops setNetwork and onNetworkStateChanged from touching the node or the world.
 */
package net.solvetro.greatstorage.block.entity;

import javax.annotation.Nullable;

import net.solvetro.greatstorage.api.network.INetwork;
import net.solvetro.greatstorage.api.network.INetworkNode;
import net.solvetro.greatstorage.block.CraftingMonitorBlock;
import net.solvetro.greatstorage.config.GreatStorageConfig;
import net.solvetro.greatstorage.init.GreatStorageModBlockEntities;
import net.solvetro.greatstorage.network.Network;
import net.solvetro.greatstorage.network.NetworkManager;
import net.solvetro.greatstorage.world.inventory.CraftingMonitorMenu;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class CraftingMonitorBlockEntity extends BlockEntity implements INetworkNode, MenuProvider {
    @Nullable private INetwork network;
    /**
     * Set by setRemoved or markRemoving and never cleared.
     */
    private boolean removing = false;

    public CraftingMonitorBlockEntity(BlockPos pos, BlockState state) {
        super(GreatStorageModBlockEntities.CRAFTING_MONITOR.get(), pos, state);
    }

    @Override
    public void onLoad() {
        super.onLoad();
        if (level != null && !level.isClientSide && network == null) {
            // Only the first neighbour that has a network is used. The loop then breaks, so the
            // split is requested at most once.
            for (Direction dir : Direction.values()) {
                BlockEntity be = level.getBlockEntity(worldPosition.relative(dir));
                if (be instanceof INetworkNode node && node.getNetwork() != null) {
                    NetworkManager.get().splitNetwork(level, node.getNetwork());
                    break;
                }
            }
        }
    }

    @Override public BlockPos getNodePos() { return worldPosition; }
    @Override public Level getNodeLevel() { return level; }
    @Nullable @Override public INetwork getNetwork() { return network; }
    @Override
    public void setNetwork(@Nullable INetwork network) {
        // During removal, new assignments are ignored, so neither the field nor the block state
        // changes.
        if (removing) return;
        this.network = network;
        // Block-state sync is server only. A null network counts as inactive.
        if (level != null && !level.isClientSide) {
            boolean active = network != null && network.isActive();
            BlockState state = getBlockState();
            // The hasProperty guard avoids reading ACTIVE from a state that lacks it. setBlock is
            // called only when the value actually changes.
            if (state.hasProperty(CraftingMonitorBlock.ACTIVE) && state.getValue(CraftingMonitorBlock.ACTIVE) != active) {
                level.setBlock(worldPosition, state.setValue(CraftingMonitorBlock.ACTIVE, active), Block.UPDATE_CLIENTS);
            }
        }
    }
    @Override
    public void onNetworkStateChanged(boolean active) {
        // Skip while being removed or on the client
        if (removing || level == null || level.isClientSide) return;
        BlockState state = getBlockState();
        if (state.hasProperty(CraftingMonitorBlock.ACTIVE) && state.getValue(CraftingMonitorBlock.ACTIVE) != active) {
            level.setBlock(worldPosition, state.setValue(CraftingMonitorBlock.ACTIVE, active), Block.UPDATE_CLIENTS);
        }
    }
    @Override public void onNetworkTick() {}
    @Override public int getEnergyUsage() { return GreatStorageConfig.craftingMonitorEnergy.get(); }

    @Override
    public void setRemoved() {
        // Set before removeNode, so any setNetwork or onNetworkStateChanged call that reaches this
        // node during removal returns early.
        removing = true;
        if (network instanceof Network net) net.removeNode(this);
        super.setRemoved();
    }

    /** Mark as being removed without modifying world state. */
    public void markRemoving() { this.removing = true; }

    @Override
    public Component getDisplayName() {
        return Component.translatable("block.great_storage.crafting_monitor");
    }

    @Nullable
    @Override
    public AbstractContainerMenu createMenu(int containerId, Inventory playerInventory, Player player) {
        return new CraftingMonitorMenu(containerId, playerInventory, this);
    }
}
