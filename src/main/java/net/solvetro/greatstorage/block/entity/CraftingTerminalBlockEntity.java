/*
 * Runs a networked crafting terminal. It keeps per-block view settings (sort mode, sort direction,
 * row count) and a nine-slot crafting grid, saves them to NBT and opens a CraftingTerminalMenu
 * bound to this entity. On server load it looks for a neighbouring node that already has a network
 * and passes that network to NetworkManager.splitNetwork. setNetwork and onNetworkStateChanged
 * both lead to syncActiveState, which copies the network's activity onto the block's ACTIVE
 * property. Once markRemoving has been called, setRemoved no longer detaches this node from its
 * Network and block-state writes stop.
 */
package net.solvetro.greatstorage.block.entity;

import java.util.Collection;
import java.util.Collections;

import javax.annotation.Nullable;

import net.solvetro.greatstorage.api.network.INetwork;
import net.solvetro.greatstorage.api.network.INetworkNode;
import net.solvetro.greatstorage.api.storage.StorageStack;
import net.solvetro.greatstorage.block.CraftingTerminalBlock;
import net.solvetro.greatstorage.config.GreatStorageConfig;
import net.solvetro.greatstorage.init.GreatStorageModBlockEntities;
import net.solvetro.greatstorage.network.Network;
import net.solvetro.greatstorage.network.NetworkManager;
import net.solvetro.greatstorage.storage.channel.ItemStorageChannel;
import net.solvetro.greatstorage.storage.channel.ItemStorageKey;
import net.solvetro.greatstorage.world.inventory.CraftingTerminalMenu;
import net.solvetro.greatstorage.world.inventory.TerminalMenu;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class CraftingTerminalBlockEntity extends BlockEntity implements INetworkNode, MenuProvider {
    @Nullable private INetwork network;
    /**
     * Once set, this skips the removeNode call in setRemoved and stops syncActiveState from
     * writing block state; nothing in this class clears it.
     */
    private boolean removing = false;

    private TerminalMenu.SortMode sortMode = TerminalMenu.SortMode.NAME;
    private boolean sortAscending = true;
    private int displayRows = 5;
    /**
     * getCraftSlots returns this list itself, so edits made through it do not call setChanged;
     * only setCraftSlots does.
     */
    private NonNullList<ItemStack> craftSlots = NonNullList.withSize(9, ItemStack.EMPTY);

    public CraftingTerminalBlockEntity(BlockPos pos, BlockState state) {
        super(GreatStorageModBlockEntities.CRAFTING_TERMINAL.get(), pos, state);
    }

    public void markRemoving() { this.removing = true; }

    @Override
    public void onLoad() {
        super.onLoad();
        // Only the server links nodes, and a terminal that already holds a network does nothing.
        if (level == null || level.isClientSide || network != null) return;
        // Only the first neighbour in Direction order that has a network is used, because the loop
        // returns after one call.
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
        // Only a concrete Network is told to drop this node, and only when markRemoving was not
        // called first.
        if (!removing && network instanceof Network concreteNetwork) concreteNetwork.removeNode(this);
        super.setRemoved();
    }

    public TerminalMenu.SortMode getSortMode() { return sortMode; }
    public void setSortMode(TerminalMenu.SortMode mode) { this.sortMode = mode; setChanged(); }
    public boolean isSortAscending() { return sortAscending; }
    public void setSortAscending(boolean asc) { this.sortAscending = asc; setChanged(); }
    public int getDisplayRows() { return displayRows; }
    /**
     * Clamps the value to the range 3 to 18, so 25 becomes 18 and 0 becomes 3.
     */
    public void setDisplayRows(int rows) { this.displayRows = Math.max(3, Math.min(18, rows)); setChanged(); }
    public NonNullList<ItemStack> getCraftSlots() { return craftSlots; }
    public void setCraftSlots(NonNullList<ItemStack> slots) { this.craftSlots = slots; setChanged(); }

    public Collection<StorageStack<ItemStorageKey>> getNetworkItems() {
        // Gives an empty collection when there is no network or the network is inactive, so
        // callers never get null.
        if (network == null || !network.isActive()) return Collections.emptyList();
        return network.getStorage().getStored(ItemStorageChannel.INSTANCE);
    }

    @Override public BlockPos getNodePos() { return worldPosition; }
    @Override public Level getNodeLevel() { return level; }
    @Nullable @Override public INetwork getNetwork() { return network; }
    /**
     * Passing null here turns the block's ACTIVE property off through syncActiveState.
     */
    @Override public void setNetwork(@Nullable INetwork network) { this.network = network; syncActiveState(); }

    @Override
    public void onNetworkStateChanged(boolean active) { syncActiveState(); }

    private void syncActiveState() {
        // Skips the client and blocks being removed, so no setBlock runs on a block that is going
        // away.
        if (level == null || level.isClientSide || removing) return;
        boolean active = network != null && network.isActive();
        BlockState state = getBlockState();
        // Writes only on a change; flag 2 sends the new state to clients.
        if (state.getValue(CraftingTerminalBlock.ACTIVE) != active) {
            level.setBlock(worldPosition, state.setValue(CraftingTerminalBlock.ACTIVE, active), 2);
        }
    }


    @Override
    public int getEnergyUsage() { return GreatStorageConfig.craftingTerminalEnergy.get(); }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider provider) {
        super.saveAdditional(tag, provider);
        tag.putString("SortMode", sortMode.name());
        tag.putBoolean("SortAscending", sortAscending);
        tag.putInt("DisplayRows", displayRows);
        tag.put("CraftSlots", ContainerHelper.saveAllItems(new CompoundTag(), craftSlots, provider));
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider provider) {
        super.loadAdditional(tag, provider);
        if (tag.contains("SortMode")) {
            // An unknown saved name falls back to NAME instead of failing the load.
            try { sortMode = TerminalMenu.SortMode.valueOf(tag.getString("SortMode")); }
            catch (IllegalArgumentException e) { sortMode = TerminalMenu.SortMode.NAME; }
        }
        if (tag.contains("SortAscending")) sortAscending = tag.getBoolean("SortAscending");
        // Uses the same 3 to 18 clamp as setDisplayRows, so an edited tag holding 40 loads as 18.
        if (tag.contains("DisplayRows")) displayRows = Math.max(3, Math.min(18, tag.getInt("DisplayRows")));
        if (tag.contains("CraftSlots")) {
            // A fresh nine-slot list is built so that slots missing from the tag load as empty
            // instead of keeping earlier items.
            craftSlots = NonNullList.withSize(9, ItemStack.EMPTY);
            ContainerHelper.loadAllItems(tag.getCompound("CraftSlots"), craftSlots, provider);
        }
    }

    @Override
    public Component getDisplayName() {
        return Component.translatable("block.great_storage.crafting_terminal");
    }

    @Nullable
    @Override
    public AbstractContainerMenu createMenu(int id, Inventory inventory, Player player) {
        return new CraftingTerminalMenu(id, inventory, this);
    }
}
