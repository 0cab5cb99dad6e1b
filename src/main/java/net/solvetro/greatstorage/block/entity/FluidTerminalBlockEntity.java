/*
 * A fluid terminal block entity that joins a storage network and opens a FluidTerminalMenu listing
 * that network's fluids. The network assigns itself through setNetwork, and syncActiveState copies
 * whether that network exists and is active into the block's ACTIVE property. On load, a terminal
 * with no network passes a neighbour's network to NetworkManager.splitNetwork. On removal it drops
 * itself from its Network unless markRemoving was called first. The chosen sort mode and direction
 * are saved in NBT, so the terminal keeps them across reloads.
 */
package net.solvetro.greatstorage.block.entity;

import java.util.Collection;
import java.util.Collections;

import javax.annotation.Nullable;

import net.solvetro.greatstorage.api.network.INetwork;
import net.solvetro.greatstorage.api.network.INetworkNode;
import net.solvetro.greatstorage.api.storage.StorageStack;
import net.solvetro.greatstorage.block.FluidTerminalBlock;
import net.solvetro.greatstorage.config.GreatStorageConfig;
import net.solvetro.greatstorage.init.GreatStorageModBlockEntities;
import net.solvetro.greatstorage.network.Network;
import net.solvetro.greatstorage.network.NetworkManager;
import net.solvetro.greatstorage.storage.channel.FluidStorageChannel;
import net.solvetro.greatstorage.world.inventory.FluidTerminalMenu;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.fluids.FluidStack;

public class FluidTerminalBlockEntity extends BlockEntity implements INetworkNode, MenuProvider {

    @Nullable
    private INetwork network;
    /**
     * Set by markRemoving. Once true, setRemoved no longer calls removeNode, and syncActiveState
     * stops changing the block state.
     */
    private boolean removing = false;
    /**
     * These are the defaults for a newly placed block; loadAdditional replaces both from NBT.
     */
    private FluidTerminalMenu.SortMode sortMode = FluidTerminalMenu.SortMode.NAME;
    private boolean sortAscending = true;

    public FluidTerminalMenu.SortMode getSortMode() {
        return this.sortMode;
    }

    public boolean isSortAscending() {
        return this.sortAscending;
    }

    /**
     * setChanged marks the block entity dirty so that saveAdditional writes the new setting.
     */
    public void setSortMode(FluidTerminalMenu.SortMode mode) {
        this.sortMode = mode;
        this.setChanged();
    }

    public void setSortAscending(boolean asc) {
        this.sortAscending = asc;
        this.setChanged();
    }

    public FluidTerminalBlockEntity(BlockPos pos, BlockState state) {
        super(GreatStorageModBlockEntities.FLUID_TERMINAL.get(), pos, state);
    }

    public void markRemoving() {
        this.removing = true;
    }

    @Override
    public void onLoad() {
        super.onLoad();
        // Runs only on the server and only while no network is assigned. The first neighbour that
        // is a network node with a network goes to splitNetwork, and the scan stops there, so each
        // load makes at most one call even with several networked neighbours.
        if (this.level != null && !this.level.isClientSide && this.network == null) {
            for (Direction dir : Direction.values()) {
                BlockEntity neighbor = this.level.getBlockEntity(this.worldPosition.relative(dir));
                if (neighbor instanceof INetworkNode node && node.getNetwork() != null) {
                    NetworkManager.get().splitNetwork(this.level, node.getNetwork());
                    return;
                }
            }
        }
    }

    @Override
    public void setRemoved() {
        // Skipped while removing is set. It also runs only when the network is the concrete
        // Network class, which provides removeNode.
        if (!this.removing && this.network instanceof Network net) {
            net.removeNode(this);
        }
        super.setRemoved();
    }

    public Collection<StorageStack<FluidStack>> getNetworkFluids() {
        // With no network, or with an inactive one, the terminal reports no fluids and callers get
        // an empty list.
        if (this.network != null && this.network.isActive()) {
            return this.network.getStorage().getStored(FluidStorageChannel.INSTANCE);
        }
        return Collections.emptyList();
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.putString("SortMode", this.sortMode.name());
        tag.putBoolean("SortAscending", this.sortAscending);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        try {
            // A missing or unrecognised name makes valueOf throw IllegalArgumentException, and the
            // catch falls back to NAME.
            this.sortMode = FluidTerminalMenu.SortMode.valueOf(tag.getString("SortMode"));
        } catch (IllegalArgumentException e) {
            this.sortMode = FluidTerminalMenu.SortMode.NAME;
        }
        // getBoolean returns false for a missing key, so a tag without SortAscending loads as
        // descending, although a new block starts ascending.
        this.sortAscending = tag.getBoolean("SortAscending");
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
        // Every change updates the ACTIVE property at once, including a change to null when the
        // terminal leaves a network.
        this.network = network;
        this.syncActiveState();
    }

    @Override
    public void onNetworkStateChanged(boolean active) {
        this.syncActiveState();
    }

    private void syncActiveState() {
        // Client copies and blocks being removed are left untouched. setBlock runs only when
        // ACTIVE actually differs, and flag 2 sends the change to clients without notifying
        // neighbouring blocks.
        if (this.level != null && !this.level.isClientSide && !this.removing) {
            boolean active = this.network != null && this.network.isActive();
            BlockState state = this.getBlockState();
            if (state.getValue(FluidTerminalBlock.ACTIVE) != active) {
                this.level.setBlock(this.worldPosition, state.setValue(FluidTerminalBlock.ACTIVE, active), 2);
            }
        }
    }

    @Override
    public int getEnergyUsage() {
        // The value is read from config on each call, so a changed setting applies without
        // reloading the block.
        return GreatStorageConfig.fluidTerminalEnergy.get();
    }

    // MenuProvider

    @Override
    public Component getDisplayName() {
        return Component.translatable("block.great_storage.fluid_terminal");
    }

    @Nullable
    @Override
    public AbstractContainerMenu createMenu(int id, Inventory inventory, Player player) {
        // The menu receives this block entity itself, not a snapshot of its data.
        return new FluidTerminalMenu(id, inventory, this);
    }
}
