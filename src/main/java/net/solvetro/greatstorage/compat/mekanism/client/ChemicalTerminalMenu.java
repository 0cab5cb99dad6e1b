/*
 * Container menu for a chemical terminal that carries only the 36 player inventory slots and keeps
 * the chemical list apart from the slots. On the server it opens directly on a block entity; on
 * the client it reads a block position and the sort state from the buffer. Chemical lists arrive
 * through setNetworkChemicals, and applyFilter turns them into the filtered, sorted list that the
 * screen reads and that scroll bounds are measured against. While the menu is open, the server
 * sends a fresh snapshot of the network's chemicals every 10 game ticks to each player who has
 * this menu open. Sort toggles on the client send the new state to the server and then refilter
 * locally.
 */
package net.solvetro.greatstorage.compat.mekanism.client;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.annotation.Nullable;

import mekanism.api.chemical.ChemicalStack;

import net.solvetro.greatstorage.api.network.INetwork;
import net.solvetro.greatstorage.api.storage.StorageStack;
import net.solvetro.greatstorage.compat.mekanism.MekanismCompat;
import net.solvetro.greatstorage.compat.mekanism.block.ChemicalTerminalBlockEntity;
import net.solvetro.greatstorage.compat.mekanism.network.ChemicalTerminalSortPacket;
import net.solvetro.greatstorage.compat.mekanism.network.ChemicalTerminalUpdatePacket;
import net.solvetro.greatstorage.world.inventory.TerminalSearch;
import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;

/**
 * Container menu for the Chemical Terminal.
 *
 * Handles ChemicalStack instead of ItemStack.
 *
 * <h3>Slot Layout</h3>
 * <pre>
 * [0-26]  Player main inventory (9×3)
 * [27-35] Player hotbar (9×1)
 * </pre>
 */
public class ChemicalTerminalMenu extends AbstractContainerMenu {

    // GUI layout constants
    public static final int GUI_WIDTH = 195;
    /**
     * Left x of the first inventory column; columns are 18 pixels apart, so column 8 sits at 16 +
     * 8 * 18 = 160.
     */
    public static final int INV_X = 16;

    // Chemical grid dimensions (9×4)
    public static final int GRID_COLS = 9;
    /**
     * Visible row count, used by getMaxScrollOffset to find how far the list can scroll.
     */
    public static final int GRID_ROWS = 4;

    // Container slot ranges (only player inventory — no terminal grid slots)
    private static final int PLAYER_INV_START = 0;
    /**
     * Exclusive end of the main inventory range and first hotbar index; these ranges match the
     * order the constructor adds slots.
     */
    private static final int PLAYER_INV_END = 27;
    /**
     * Exclusive end of the hotbar range, equal to the total of 36 menu slots.
     */
    private static final int HOTBAR_END = 36;

    // Sort modes
    public enum SortMode {
        NAME,   // Sort by chemical name (alphabetical)
        COUNT   // Sort by count
    }

    /**
     * Null when the client-side position does not resolve to a chemical terminal; access is then
     * NULL and stillValid always passes.
     */
    @Nullable
    private final ChemicalTerminalBlockEntity terminal;
    private final ContainerLevelAccess access;

    // ========== Client-side chemical list ==========
    private List<StorageStack<ChemicalStack>> rawChemicals = Collections.emptyList();
    /**
     * Rebuilt as a new list on every applyFilter, so callers of getNetworkChemicals hold a list
     * that is replaced on the next change.
     */
    private List<StorageStack<ChemicalStack>> filteredChemicals = Collections.emptyList();

    // ========== Filter + sort state ==========
    private int scrollOffset = 0;
    /**
     * Always kept lower-case so that name matching can compare against lower-cased chemical names.
     */
    private String searchText = "";
    private SortMode sortMode = SortMode.NAME;
    private boolean sortAscending = true;

    // ========== Constructor ==========

    /**
     * Client constructor (from network buffer).
     */
    public ChemicalTerminalMenu(int containerId, Inventory playerInv, RegistryFriendlyByteBuf buf) {
        // The buffer must be read in the server's write order: block position first, then sort
        // mode and direction. These buffer values override the state the delegated constructor
        // copied from the block entity.
        this(containerId, playerInv, getTerminal(playerInv, buf));
        this.sortMode = buf.readEnum(SortMode.class);
        this.sortAscending = buf.readBoolean();
        this.applyFilter();
    }

    /**
     * Protected constructor allowing subclasses to provide their own menu type.
     */
    protected ChemicalTerminalMenu(MenuType<?> menuType, int containerId, Inventory playerInv, @Nullable ChemicalTerminalBlockEntity terminal) {
        super(menuType, containerId);
        this.terminal = terminal;
        // Without a terminal there is no level or position, so a NULL access is used and the sync
        // lambda in broadcastChanges never runs.
        this.access = terminal != null ? ContainerLevelAccess.create(terminal.getLevel(), terminal.getBlockPos()) : ContainerLevelAccess.NULL;

        // Initialize sort state from terminal BE
        if (terminal != null) {
            this.sortMode = terminal.getSortMode();
            this.sortAscending = terminal.isSortAscending();
        }

        // Player inventory slots — 9×3 grid
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                // Inventory index col + (row + 1) * 9 skips hotbar indices 0 to 8, so row 0 col 0
                // maps to 9 and row 2 col 8 maps to 35.
                this.addSlot(new Slot(playerInv, col + (row + 1) * 9,
                        INV_X + col * 18, 104 + row * 18));
            }
        }

        // Player hotbar — 9×1
        for (int col = 0; col < 9; col++) {
            // Hotbar inventory indices 0 to 8 are added after the main grid, so they become menu
            // slots 27 to 35.
            this.addSlot(new Slot(playerInv, col, INV_X + col * 18, 162));
        }
    }

    /**
     * Server constructor — takes the terminal directly.
     */
    public ChemicalTerminalMenu(int containerId, Inventory playerInv, @Nullable ChemicalTerminalBlockEntity terminal) {
        this(MekanismCompat.CHEMICAL_TERMINAL_MENU.get(), containerId, playerInv, terminal);
    }

    /**
     * Resolve the network from the terminal block entity.
     */
    @Nullable
    protected INetwork resolveNetwork() {
        return terminal != null ? terminal.getNetwork() : null;
    }

    @Nullable
    private static ChemicalTerminalBlockEntity getTerminal(Inventory inv, RegistryFriendlyByteBuf buf) {
        // A null buffer yields no terminal without reading anything.
        if (buf == null) return null;
        BlockPos pos = buf.readBlockPos();
        // The check fails for an empty position or any other block entity, and null is returned in
        // those cases.
        if (inv.player.level().getBlockEntity(pos) instanceof ChemicalTerminalBlockEntity be) {
            return be;
        }
        return null;
    }

    @Nullable
    public ChemicalTerminalBlockEntity getTerminal() {
        return terminal;
    }

    // ========== Client-side chemical list management ==========

    public void setNetworkChemicals(List<StorageStack<ChemicalStack>> chemicals) {
        // The incoming list is kept as given; applyFilter copies it before filtering.
        this.rawChemicals = chemicals;
        applyFilter();
    }

    public List<StorageStack<ChemicalStack>> getNetworkChemicals() {
        return filteredChemicals;
    }

    // ========== Scroll management ==========

    public int getScrollOffset() {
        return scrollOffset;
    }

    public int getMaxScrollOffset() {
        // Ceiling division: 50 chemicals give (50 + 8) / 9 = 6 rows, so the maximum offset is 6 -
        // 4 = 2, while 20 chemicals give 3 rows and clamp to 0.
        int totalRows = (filteredChemicals.size() + GRID_COLS - 1) / GRID_COLS;
        return Math.max(0, totalRows - GRID_ROWS);
    }

    public void setScrollOffset(int offset) {
        // Clamps into 0 to getMaxScrollOffset, so an out-of-range offset is never stored.
        this.scrollOffset = Math.max(0, Math.min(offset, getMaxScrollOffset()));
    }

    // ========== Search + Sort ==========

    public void setSearchText(String text) {
        // Scroll resets because the filtered list may shrink below the current offset.
        this.searchText = text.toLowerCase();
        this.scrollOffset = 0;
        applyFilter();
    }

    public SortMode getSortMode() { return sortMode; }

    public boolean isSortAscending() { return sortAscending; }

    /**
     * Unlike the toggles, these setters neither refilter nor notify the server.
     */
    public void setSortMode(SortMode mode) { this.sortMode = mode; }

    public void setSortAscending(boolean asc) { this.sortAscending = asc; }

    public void toggleSortMode() {
        // The packet carries both mode and direction, so the server gets the full sort state.
        sortMode = (sortMode == SortMode.NAME) ? SortMode.COUNT : SortMode.NAME;
        net.neoforged.neoforge.network.PacketDistributor.sendToServer(
                new ChemicalTerminalSortPacket(sortMode, sortAscending));
        applyFilter();
    }

    public void toggleSortDirection() {
        sortAscending = !sortAscending;
        net.neoforged.neoforge.network.PacketDistributor.sendToServer(
                new ChemicalTerminalSortPacket(sortMode, sortAscending));
        applyFilter();
    }

    /**
     * Check if a chemical stack matches the search filter.
     * Supports: plain text (name), # tag, @ mod; $ never matches. Case-insensitive.
     */
    private static boolean chemicalMatches(ChemicalStack cs, String query) {
        if (query.isEmpty()) return true;
        // The first character selects the mode; for plain text the default branch matches against
        // the whole query. For example, "#" alone matches everything, and "@abc" passes "abc" as
        // the term.
        char prefix = query.charAt(0);
        String term = query.substring(1).trim();
        return switch (prefix) {
            case '#' -> term.isEmpty() || TerminalSearch.matchesTag(cs.getChemicalHolder().tags(), term);
            case '$' -> false; // Chemicals have no fluid-state equivalent
            case '@' -> term.isEmpty() || TerminalSearch.matchesMod(cs.getTypeRegistryName().getNamespace(), term);
            // The query is already lower-case from setSearchText, and the name is lower-cased
            // here, so a substring match is case-insensitive.
            default  -> cs.getChemical().getTextComponent().getString().toLowerCase().contains(query);
        };
    }

    /**
     * Apply search filter and sorting to create filteredChemicals.
     */
    private void applyFilter() {
        // Working on a copy keeps removeIf and sort from changing rawChemicals.
        filteredChemicals = new ArrayList<>(rawChemicals);

        // Filter
        if (!searchText.isEmpty()) {
            filteredChemicals.removeIf(s ->
                    !chemicalMatches(s.resource(), searchText));
        }

        // Sort
        Comparator<StorageStack<ChemicalStack>> cmp;
        Comparator<StorageStack<ChemicalStack>> byName = Comparator.comparing(
                s -> s.resource().getChemical().getTextComponent().getString());
        if (sortMode == SortMode.COUNT) {
            // Equal counts fall back to name order; the name comparison uses plain String
            // ordering, which is case-sensitive.
            cmp = Comparator.comparingLong(StorageStack<ChemicalStack>::count).thenComparing(byName);
        } else {
            cmp = byName;
        }

        if (!sortAscending) {
            // Reversing also reverses the name tie-breaker, so descending count puts equal counts
            // in reverse name order.
            cmp = cmp.reversed();
        }

        filteredChemicals.sort(cmp);
    }

    // ========== Sync ==========

    @Override
    public void broadcastChanges() {
        super.broadcastChanges();

        // Sync only runs while the terminal exists and has not been removed.
        if (terminal == null || terminal.isRemoved()) {
            return;
        }

        Level level = terminal.getLevel();
        // Updates are sent only from the server side.
        if (level == null || level.isClientSide) {
            return;
        }

        // Throttles sync to game times divisible by 10, one update every 10 ticks.
        if (level.getGameTime() % 10 != 0) {
            return;
        }

        access.execute((lvl, pos) -> {
            // One snapshot copy and one packet are shared by every recipient.
            List<StorageStack<ChemicalStack>> chemicals = new ArrayList<>(terminal.getNetworkChemicals());
            ChemicalTerminalUpdatePacket packet = new ChemicalTerminalUpdatePacket(chemicals);

            for (Player p : lvl.players()) {
                // Only players whose open menu is this exact instance receive the update.
                if (p.containerMenu == this && p instanceof ServerPlayer sp) {
                    net.neoforged.neoforge.network.PacketDistributor.sendToPlayer(sp, packet);
                }
            }
        });
    }

    @Override
    public boolean stillValid(Player player) {
        // A NULL access counts as valid for any player; otherwise the player must still be near
        // the terminal block.
        return this.access == ContainerLevelAccess.NULL ||
                stillValid(this.access, player, (Block) MekanismCompat.CHEMICAL_TERMINAL_BLOCK.get());
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        ItemStack result = ItemStack.EMPTY;
        Slot slot = this.slots.get(index);

        if (slot == null || !slot.hasItem()) {
            return result;
        }

        ItemStack current = slot.getItem();
        result = current.copy();

        // Shift-click moves main-inventory items into the hotbar and hotbar items into the main
        // inventory; if nothing moves, EMPTY is returned.
        if (index < PLAYER_INV_END) {
            if (!this.moveItemStackTo(current, PLAYER_INV_END, HOTBAR_END, false)) {
                return ItemStack.EMPTY;
            }
        } else if (!this.moveItemStackTo(current, PLAYER_INV_START, PLAYER_INV_END, false)) {
            return ItemStack.EMPTY;
        }

        // A fully moved stack clears the slot, and a partial move only marks the slot changed.
        if (current.isEmpty()) {
            slot.set(ItemStack.EMPTY);
        } else {
            slot.setChanged();
        }

        return result;
    }
}
