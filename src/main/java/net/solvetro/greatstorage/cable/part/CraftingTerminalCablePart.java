/*
 * Stores the view settings and the 3x3 crafting grid contents of a crafting terminal attached to a
 * cable. The terminal's menu reads and updates these values through the getters and setters, and
 * save and load persist them in the cable's tag. writeOpenData sends the position, face and view
 * settings to the client when the menu opens, and dropContents empties the grid into the world
 * when the part is removed.
 */
package net.solvetro.greatstorage.cable.part;

import net.solvetro.greatstorage.api.cable.CablePartType;
import net.solvetro.greatstorage.api.cable.ICablePart;
import net.solvetro.greatstorage.block.entity.CableBlockEntity;
import net.solvetro.greatstorage.config.GreatStorageConfig;
import net.solvetro.greatstorage.init.GreatStorageModItems;
import net.solvetro.greatstorage.world.inventory.CraftingTerminalPartMenu;
import net.solvetro.greatstorage.world.inventory.TerminalMenu;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.ContainerHelper;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class CraftingTerminalCablePart implements ICablePart {

    /**
     * Number of item rows shown in the terminal; setDisplayRows keeps it between 3 and 18.
     */
    private int displayRows;
    private TerminalMenu.SortMode sortMode;
    private boolean sortAscending;
    /**
     * Nine stacks for the crafting grid; setCraftSlots replaces the list reference rather than
     * copying its contents.
     */
    private NonNullList<ItemStack> craftSlots;

    public CraftingTerminalCablePart() {
        this.displayRows = 3;
        this.sortMode = TerminalMenu.SortMode.NAME;
        this.sortAscending = true;
        this.craftSlots = NonNullList.withSize(9, ItemStack.EMPTY);
    }

    public int getDisplayRows() {
        return displayRows;
    }

    public void setDisplayRows(int rows) {
        // Example: 1 becomes 3, 25 becomes 18, and 10 stays 10.
        this.displayRows = Math.max(3, Math.min(18, rows));
    }

    public TerminalMenu.SortMode getSortMode() {
        return sortMode;
    }

    public void setSortMode(TerminalMenu.SortMode mode) {
        this.sortMode = mode;
    }

    public boolean isSortAscending() {
        return sortAscending;
    }

    public void setSortAscending(boolean asc) {
        this.sortAscending = asc;
    }

    public NonNullList<ItemStack> getCraftSlots() {
        return craftSlots;
    }

    public void setCraftSlots(NonNullList<ItemStack> slots) {
        this.craftSlots = slots;
    }

    @Override
    public CablePartType getType() {
        return CablePartType.CRAFTING_TERMINAL;
    }

    @Override
    public int getEnergyUsage() {
        return GreatStorageConfig.craftingTerminalPartEnergy.get();
    }

    @Override
    public void save(CompoundTag tag, HolderLookup.Provider registries) {
        tag.putInt("DisplayRows", displayRows);
        tag.putString("SortMode", sortMode.name());
        tag.putBoolean("SortAscending", sortAscending);
        tag.put("CraftSlots", ContainerHelper.saveAllItems(new CompoundTag(), craftSlots, registries));
    }

    @Override
    public void load(CompoundTag tag, HolderLookup.Provider registries) {
        if (tag.contains("DisplayRows")) {
            displayRows = tag.getInt("DisplayRows");
        }
        if (tag.contains("SortMode")) {
            try {
                // An unrecognised stored name raises IllegalArgumentException from valueOf, which
                // falls back to sorting by name instead of failing the load.
                sortMode = TerminalMenu.SortMode.valueOf(tag.getString("SortMode"));
            } catch (IllegalArgumentException e) {
                sortMode = TerminalMenu.SortMode.NAME;
            }
        }
        sortAscending = tag.getBoolean("SortAscending");
        if (tag.contains("CraftSlots")) {
            // A fresh 9-slot list is filled so slots absent from the tag come out empty instead of
            // keeping old items.
            craftSlots = NonNullList.withSize(9, ItemStack.EMPTY);
            ContainerHelper.loadAllItems(tag.getCompound("CraftSlots"), craftSlots, registries);
        }
    }

    @Override
    public void dropContents(Level level, BlockPos pos) {
        for (ItemStack stack : craftSlots) {
            if (!stack.isEmpty()) {
                // Copies are spawned at the block centre, and the grid is then replaced with empty
                // slots so the same items cannot be dropped twice.
                level.addFreshEntity(new ItemEntity(level, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, stack.copy()));
            }
        }
        craftSlots = NonNullList.withSize(9, ItemStack.EMPTY);
    }

    @Override
    public Item getDropItem() {
        return GreatStorageModItems.CRAFTING_TERMINAL_PART.get();
    }

    @Override
    public MenuProvider createMenuProvider(CableBlockEntity cable, Direction face) {
        return new CraftingTerminalPartMenu.PartMenuProvider(cable, face, this);
    }

    @Override
    public void writeOpenData(RegistryFriendlyByteBuf buf, BlockPos pos, Direction face) {
        // The buffer is written in a fixed order, so the reading side must read position, face,
        // rows, sort mode and direction in the same order.
        buf.writeBlockPos(pos);
        buf.writeEnum(face);
        buf.writeVarInt(displayRows);
        buf.writeEnum(sortMode);
        buf.writeBoolean(sortAscending);
    }
}
