/*
 * Holds a terminal's sort mode and sort direction on a cable face. It persists them with the part
 * and writes them into the menu-open data, so the client receives the stored sort state when the
 * terminal opens. Its energy cost is a single configured value that upgrades do not change.
 */
package net.solvetro.greatstorage.cable.part;

import net.solvetro.greatstorage.api.cable.CablePartType;
import net.solvetro.greatstorage.api.cable.ICablePart;
import net.solvetro.greatstorage.block.entity.CableBlockEntity;
import net.solvetro.greatstorage.config.GreatStorageConfig;
import net.solvetro.greatstorage.init.GreatStorageModItems;
import net.solvetro.greatstorage.world.inventory.TerminalMenu;
import net.solvetro.greatstorage.world.inventory.TerminalPartMenu;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.item.Item;

/**
 * 终端 Cable Terminal — the basic storage interface part. Holds the terminal GUI
 * state (sort mode / direction).
 *
 * 线缆终端 —— 基础存储界面外设。保存终端 GUI 状态（排序模式/方向）。
 */
public class TerminalCablePart implements ICablePart {

    /**
     * A newly placed part starts at NAME, ascending; load replaces these values when a saved tag
     * holds them.
     */
    private TerminalMenu.SortMode sortMode = TerminalMenu.SortMode.NAME;
    private boolean sortAscending = true; // true = ascending/增序; false = descending/减序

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

    @Override
    public CablePartType getType() {
        return CablePartType.TERMINAL;
    }

    @Override
    public int getEnergyUsage() {
        return GreatStorageConfig.terminalPartEnergy.get();
    }

    @Override
    public void save(CompoundTag tag, HolderLookup.Provider registries) {
        tag.putString("SortMode", sortMode.name());
        tag.putBoolean("SortAscending", sortAscending);
    }

    @Override
    public void load(CompoundTag tag, HolderLookup.Provider registries) {
        if (tag.contains("SortMode")) {
            try {
                // The mode is stored by enum constant name, so a name with no matching constant
                // falls back to NAME instead of failing the load.
                sortMode = TerminalMenu.SortMode.valueOf(tag.getString("SortMode"));
            } catch (IllegalArgumentException e) {
                sortMode = TerminalMenu.SortMode.NAME;
            }
        }
        // This read has no contains check, and CompoundTag.getBoolean returns false for a missing
        // key, so a tag without the key loads as descending.
        sortAscending = tag.getBoolean("SortAscending");
    }

    @Override
    public Item getDropItem() {
        return GreatStorageModItems.TERMINAL_PART.get();
    }

    @Override
    public MenuProvider createMenuProvider(CableBlockEntity cable, Direction face) {
        return new TerminalPartMenu.PartMenuProvider(cable, face, this);
    }

    /** Writes block pos, face and the current sort state for opening the menu. */
    @Override
    public void writeOpenData(RegistryFriendlyByteBuf buf, BlockPos pos, Direction face) {
        // The fields go out in the order pos, face, mode, ascending, and the reading side must
        // consume the buffer in that same order.
        buf.writeBlockPos(pos);
        buf.writeEnum(face);
        buf.writeEnum(sortMode);
        buf.writeBoolean(sortAscending);
    }
}
