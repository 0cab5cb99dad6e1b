/*
 * Connects a chemical terminal block to a storage network and serves the network's stored
 * chemicals to its menu. Network code assigns the network reference through setNetwork, and each
 * assignment or state change re-syncs the block's ACTIVE property on the server. Sort mode and
 * direction are kept on the entity, marked dirty when changed and saved to NBT. A removing flag
 * set by markRemoving stops both the self-detach in setRemoved and any block-state updates.
 */
package net.solvetro.greatstorage.compat.mekanism.block;

import java.util.Collection;
import java.util.Collections;

import javax.annotation.Nullable;

import mekanism.api.chemical.ChemicalStack;

import net.solvetro.greatstorage.api.network.INetwork;
import net.solvetro.greatstorage.api.network.INetworkNode;
import net.solvetro.greatstorage.api.storage.StorageStack;
import net.solvetro.greatstorage.compat.mekanism.MekanismCompat;
import net.solvetro.greatstorage.compat.mekanism.client.ChemicalTerminalMenu;
import net.solvetro.greatstorage.compat.mekanism.storage.ChemicalStorageChannel;
import net.solvetro.greatstorage.network.Network;
import net.solvetro.greatstorage.network.NetworkManager;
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
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Block entity for the Chemical Terminal.
 * Provides the chemicals stored in the network to the terminal UI.
 */
public class ChemicalTerminalBlockEntity extends BlockEntity implements INetworkNode, MenuProvider {

    @Nullable
    private INetwork network;
    /**
     * While true, setRemoved skips removeNode and syncActiveState does nothing, so a removal
     * handled elsewhere touches neither the network nor the block state.
     */
    private boolean removing = false;

    // Sort/filter state
    private ChemicalTerminalMenu.SortMode sortMode = ChemicalTerminalMenu.SortMode.NAME;
    private boolean sortAscending = true;

    public ChemicalTerminalMenu.SortMode getSortMode() { return sortMode; }
    public boolean isSortAscending() { return sortAscending; }

    /**
     * Both setters call setChanged so the new value is saved with the block entity's data.
     */
    public void setSortMode(ChemicalTerminalMenu.SortMode mode) {
        this.sortMode = mode;
        setChanged();
    }

    public void setSortAscending(boolean ascending) {
        this.sortAscending = ascending;
        setChanged();
    }

    public ChemicalTerminalBlockEntity(BlockPos pos, BlockState state) {
        super(MekanismCompat.CHEMICAL_TERMINAL_BE.get(), pos, state);
    }

    public void markRemoving() {
        this.removing = true;
    }

    @Override
    public void onLoad() {
        super.onLoad();
        // Only on the server and only while unattached: the first neighbouring node found with a
        // network has that network passed to splitNetwork, and the loop stops; with no such
        // neighbour nothing is done here.
        if (level != null && !level.isClientSide && network == null) {
            for (Direction dir : Direction.values()) {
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
        if (!removing && network instanceof Network net) {
            net.removeNode(this);
        }
        super.setRemoved();
    }

    /**
     * Get all chemicals stored in the connected network.
     * Used by the UI to display available chemicals.
     */
    public Collection<StorageStack<ChemicalStack>> getNetworkChemicals() {
        // An absent or inactive network yields an empty immutable list instead of querying
        // storage.
        if (network != null && network.isActive()) {
            return network.getStorage().getStored(ChemicalStorageChannel.INSTANCE);
        }
        return Collections.emptyList();
    }

    @Override
    protected void saveAdditional(CompoundTag compound, HolderLookup.Provider registries) {
        super.saveAdditional(compound, registries);
        compound.putString("SortMode", sortMode.name());
        compound.putBoolean("SortAscending", sortAscending);
    }

    @Override
    protected void loadAdditional(CompoundTag compound, HolderLookup.Provider registries) {
        super.loadAdditional(compound, registries);
        // A missing or unknown name makes valueOf throw (a missing key reads as an empty string),
        // which falls back to NAME; a missing SortAscending key reads as false, not the field's
        // default of true.
        try { sortMode = ChemicalTerminalMenu.SortMode.valueOf(compound.getString("SortMode")); } catch (IllegalArgumentException e) { sortMode = ChemicalTerminalMenu.SortMode.NAME; }
        sortAscending = compound.getBoolean("SortAscending");
    }

    // INetworkNode implementation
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

    private void syncActiveState() {
        // Block state is changed only on the server and never while the entity is being removed.
        if (level == null || level.isClientSide || removing) return;

        boolean active = network != null && network.isActive();
        BlockState currentState = getBlockState();
        // The block is rewritten only when ACTIVE actually differs; UPDATE_CLIENTS sends the new
        // state to clients.
        if (currentState.getValue(ChemicalTerminalBlock.ACTIVE) != active) {
            level.setBlock(worldPosition, currentState.setValue(ChemicalTerminalBlock.ACTIVE, active), Block.UPDATE_CLIENTS);
        }
    }

    /**
     * Get the energy usage of this block entity.
     */
    @Override
    public int getEnergyUsage() {
        // A fixed usage of 5 is reported whatever the terminal's state.
        return 5;
    }

    // MenuProvider implementation
    @Override
    public Component getDisplayName() {
        return Component.translatable("block.great_storage.chemical_terminal");
    }

    @Nullable
    @Override
    public AbstractContainerMenu createMenu(int containerId, Inventory playerInventory, Player player) {
        return new ChemicalTerminalMenu(containerId, playerInventory, this);
    }
}
