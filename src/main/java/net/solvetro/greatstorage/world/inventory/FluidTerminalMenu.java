/*
 * Menu for a fluid terminal, built on the server from the block entity and on the client from a
 * buffer. It holds only player inventory slots; the fluid grid is data the screen draws from
 * `getNetworkFluids`. On the client, `rawFluids` arrives through `setNetworkFluids` and is
 * filtered, sorted and scrolled here, with sort changes sent to the server as packets. On the
 * server, `handleInteract` moves fluid between the cursor container and network storage.
 * `broadcastChanges` pushes the network's fluids to viewers every tenth game tick.
 */
package net.solvetro.greatstorage.world.inventory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.annotation.Nullable;

import net.solvetro.greatstorage.api.network.INetwork;
import net.solvetro.greatstorage.api.security.SecurityPermissions;
import net.solvetro.greatstorage.api.storage.Action;
import net.solvetro.greatstorage.api.storage.StorageStack;
import net.solvetro.greatstorage.block.entity.FluidTerminalBlockEntity;
import net.solvetro.greatstorage.init.GreatStorageModBlocks;
import net.solvetro.greatstorage.init.GreatStorageModMenus;
import net.solvetro.greatstorage.network.packet.FluidTerminalSortPacket;
import net.solvetro.greatstorage.network.packet.FluidTerminalUpdatePacket;
import net.solvetro.greatstorage.storage.channel.FluidStorageChannel;
import net.solvetro.greatstorage.storage.disk.FluidStorageDisk;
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
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.fluids.capability.IFluidHandlerItem;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Fluid Terminal menu: a 9x4 grid of network fluids (drawn by the screen, no
 * slots) above the player inventory.
 * <p>
 * Slot layout: [0-26] player main inventory, [27-35] hotbar.
 */
public class FluidTerminalMenu extends AbstractContainerMenu {

    /**
     * Grid size in cells; `getMaxScrollOffset` uses it to turn the fluid count into scrollable
     * rows.
     */
    public static final int GUI_WIDTH = 195;
    public static final int INV_X = 16;
    public static final int GRID_COLS = 9;
    public static final int GRID_ROWS = 4;

    /**
     * Menu slot ranges matching the constructor's order: 0-26 main inventory and 27-35 hotbar,
     * with the END values exclusive.
     */
    private static final int PLAYER_INV_START = 0;
    private static final int PLAYER_INV_END = 27;
    private static final int HOTBAR_END = 36;

    public enum SortMode {
        NAME,
        COUNT
    }

    @Nullable
    private final FluidTerminalBlockEntity terminal;
    private final ContainerLevelAccess access;

    /**
     * `rawFluids` is the list as received, and `filteredFluids` is rebuilt from it by each
     * `applyFilter` call; both start empty so the screen can draw before the first update.
     */
    private List<StorageStack<FluidStack>> rawFluids = Collections.emptyList();
    private List<StorageStack<FluidStack>> filteredFluids = Collections.emptyList();

    /**
     * Counted in grid rows, not cells, and kept within 0..`getMaxScrollOffset()` by
     * `setScrollOffset`.
     */
    private int scrollOffset = 0;
    /**
     * Stored lowercase by `setSearchText`, so matching receives an already lowered query.
     */
    private String searchText = "";
    private SortMode sortMode = SortMode.NAME;
    private boolean sortAscending = true;

    /** Client constructor: [BlockPos], then [enum sortMode][bool ascending] when the opener sends them. */
    public FluidTerminalMenu(int containerId, Inventory playerInv, RegistryFriendlyByteBuf buf) {
        // The delegate constructor has already copied the sort settings if the terminal was found
        // in the client level; buffer values, when present, override them.
        this(GreatStorageModMenus.FLUID_TERMINAL.get(), containerId, playerInv, readTerminal(playerInv, buf));
        if (buf.isReadable()) {
            this.sortMode = buf.readEnum(SortMode.class);
            this.sortAscending = buf.readBoolean();
        }
        // Builds `filteredFluids` from the still empty raw list so it reflects the sort fields
        // just read.
        applyFilter();
    }

    public FluidTerminalMenu(int containerId, Inventory playerInv, FluidTerminalBlockEntity terminal) {
        this(GreatStorageModMenus.FLUID_TERMINAL.get(), containerId, playerInv, terminal);
    }

    protected FluidTerminalMenu(MenuType<?> menuType, int containerId, Inventory playerInv,
                                @Nullable FluidTerminalBlockEntity terminal) {
        super(menuType, containerId);
        this.terminal = terminal;
        // `ContainerLevelAccess.NULL` marks a menu with no known terminal or level, and
        // `stillValid` then never closes it.
        this.access = terminal != null && terminal.getLevel() != null
                ? ContainerLevelAccess.create(terminal.getLevel(), terminal.getBlockPos())
                : ContainerLevelAccess.NULL;
        if (terminal != null) {
            this.sortMode = terminal.getSortMode();
            this.sortAscending = terminal.isSortAscending();
        }

        // Main inventory indices are `col + (row + 1) * 9`, so menu slots 0-26 map to inventory
        // 9-35. For example, row 0, col 0 is inventory slot 9, drawn at (16, 104).
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                addSlot(new Slot(playerInv, col + (row + 1) * 9, INV_X + col * 18, 104 + row * 18));
            }
        }
        // Hotbar inventory indices 0-8 become menu slots 27-35, one row below the main inventory
        // at y 162.
        for (int col = 0; col < 9; col++) {
            addSlot(new Slot(playerInv, col, INV_X + col * 18, 162));
        }
    }

    @Nullable
    private static FluidTerminalBlockEntity readTerminal(Inventory inv, RegistryFriendlyByteBuf buf) {
        BlockPos pos = buf.readBlockPos();
        // Gives null when the position holds no block entity or one of another type; the menu
        // still opens, but without a terminal.
        return inv.player.level().getBlockEntity(pos) instanceof FluidTerminalBlockEntity be ? be : null;
    }

    @Nullable
    public FluidTerminalBlockEntity getTerminal() {
        return terminal;
    }

    /** The network this terminal talks to. */
    @Nullable
    protected INetwork resolveNetwork() {
        // Null when there is no terminal, which makes `handleInteract` return at once and
        // `stillValid` skip the permission check.
        return terminal != null ? terminal.getNetwork() : null;
    }

    /* ---------- Client-side fluid list ---------- */

    public void setNetworkFluids(List<StorageStack<FluidStack>> fluids) {
        // `applyFilter` copies this list before removing or sorting, so the caller's list is never
        // reordered.
        this.rawFluids = fluids;
        applyFilter();
    }

    /** Filtered and sorted list the screen draws. */
    public List<StorageStack<FluidStack>> getNetworkFluids() {
        return filteredFluids;
    }

    public int getScrollOffset() {
        return scrollOffset;
    }

    public int getMaxScrollOffset() {
        // Ceiling division into rows: 37 fluids give (37 + 8) / 9 = 5 rows, so the maximum offset
        // is 5 - 4 = 1. Zero fluids give 0 rows and offset 0.
        int totalRows = (filteredFluids.size() + GRID_COLS - 1) / GRID_COLS;
        return Math.max(0, totalRows - GRID_ROWS);
    }

    public void setScrollOffset(int offset) {
        this.scrollOffset = Math.max(0, Math.min(offset, getMaxScrollOffset()));
    }

    public void setSearchText(String text) {
        // Scroll resets to 0 because the filtered list may now be shorter than the old offset
        // allows.
        this.searchText = text.toLowerCase();
        this.scrollOffset = 0;
        applyFilter();
    }

    public SortMode getSortMode() {
        return sortMode;
    }

    public boolean isSortAscending() {
        return sortAscending;
    }

    /**
     * These setters only store the value; unlike the toggles, they neither re-sort nor send a
     * packet.
     */
    public void setSortMode(SortMode mode) {
        this.sortMode = mode;
    }

    public void setSortAscending(boolean asc) {
        this.sortAscending = asc;
    }

    public void toggleSortMode() {
        sortMode = sortMode == SortMode.NAME ? SortMode.COUNT : SortMode.NAME;
        // The packet carries both sort fields, so the server gets the full state after each
        // toggle.
        PacketDistributor.sendToServer(new FluidTerminalSortPacket(sortMode, sortAscending));
        applyFilter();
    }

    public void toggleSortDirection() {
        sortAscending = !sortAscending;
        PacketDistributor.sendToServer(new FluidTerminalSortPacket(sortMode, sortAscending));
        applyFilter();
    }

    private void applyFilter() {
        // A fresh copy each time, so filtering with a shorter query never loses entries from
        // `rawFluids`.
        filteredFluids = new ArrayList<>(rawFluids);
        if (!searchText.isEmpty()) {
            filteredFluids.removeIf(s -> !TerminalSearch.matchesFluid(s.resource(), searchText));
        }
        Comparator<StorageStack<FluidStack>> byName = Comparator.comparing(
                s -> s.resource().getHoverName().getString());
        // COUNT orders by amount and breaks ties by display name; NAME uses the name alone.
        Comparator<StorageStack<FluidStack>> cmp = sortMode == SortMode.COUNT
                ? Comparator.<StorageStack<FluidStack>>comparingLong(StorageStack::count).thenComparing(byName)
                : byName;
        // Reversing the whole comparator also reverses the name tie-break in COUNT mode.
        if (!sortAscending) cmp = cmp.reversed();
        filteredFluids.sort(cmp);
    }

    /* ---------- Server-side interaction ---------- */

    /**
     * A click on a fluid cell with a container on the cursor: a filled container
     * is emptied into the network, an empty one is filled with {@code target}
     * (at most {@code target}'s amount).
     */
    public void handleInteract(FluidStack target, Player player) {
        INetwork network = resolveNetwork();
        // Needs an active network and a player with both write and fluid permissions; otherwise
        // the click does nothing.
        if (network == null || !network.isActive()) return;
        SecurityPermissions perms = network.getPermissions(player);
        if (!perms.write() || !perms.fluids()) return;

        ItemStack carried = getCarried();
        if (carried.isEmpty()) return;
        // Works on a one-item copy, so with a stack of buckets only one container is filled or
        // emptied per click.
        ItemStack single = carried.copyWithCount(1);
        IFluidHandlerItem handler = single.getCapability(Capabilities.FluidHandler.ITEM);
        if (handler == null) return;

        boolean changed;
        // A simulated drain decides the direction: a container holding fluid is emptied, and an
        // empty one is filled with `target`.
        FluidStack contained = handler.drain(Integer.MAX_VALUE, IFluidHandler.FluidAction.SIMULATE);
        if (!contained.isEmpty()) {
            changed = emptyIntoNetwork(network, handler, contained);
        } else {
            changed = fillFromNetwork(network, handler, target);
        }
        if (!changed) return;

        // The handler's container is the changed item. If the carried stack was a single item, it
        // replaces the cursor; otherwise the rest stays on the cursor and the result goes to the
        // inventory.
        ItemStack result = handler.getContainer();
        carried.shrink(1);
        if (carried.isEmpty()) {
            setCarried(result);
        } else {
            setCarried(carried);
            player.getInventory().placeItemBackInInventory(result);
        }
        // Sends the new storage contents at once instead of waiting for the next 10-tick
        // broadcast.
        if (player instanceof ServerPlayer sp) sendFluidsTo(sp, network);
    }

    private static boolean emptyIntoNetwork(INetwork network, IFluidHandlerItem handler, FluidStack contained) {
        // Storage is keyed by the fluid's identity form, so insert and extract use that key with a
        // separate amount.
        FluidStack key = FluidStorageDisk.toIdentity(contained);
        long accepted = network.getStorage().insert(FluidStorageChannel.INSTANCE, key, contained.getAmount(), Action.SIMULATE);
        if (accepted <= 0) return false;
        // Containers like buckets only give their whole content; ask how much would really come out.
        FluidStack drainable = handler.drain(contained.copyWithAmount((int) Math.min(accepted, contained.getAmount())),
                IFluidHandler.FluidAction.SIMULATE);
        // Stops when the container would give more than the network accepts, so no drained fluid
        // is left without a place in storage.
        if (drainable.isEmpty() || drainable.getAmount() > accepted) return false;
        FluidStack drained = handler.drain(drainable, IFluidHandler.FluidAction.EXECUTE);
        if (drained.isEmpty()) return false;
        // Runs after a successful simulate for at least the drained amount.
        network.getStorage().insert(FluidStorageChannel.INSTANCE, key, drained.getAmount(), Action.EXECUTE);
        return true;
    }

    private static boolean fillFromNetwork(INetwork network, IFluidHandlerItem handler, FluidStack target) {
        if (target.isEmpty()) return false;
        FluidStack key = FluidStorageDisk.toIdentity(target);
        // Asks for at most `target`'s amount, so a click never takes more than the clicked cell's
        // amount.
        long available = network.getStorage().extract(FluidStorageChannel.INSTANCE, key, target.getAmount(), Action.SIMULATE);
        if (available <= 0) return false;
        // The container may hold less than is available, and only its simulated fill amount is
        // extracted for real.
        int fillable = handler.fill(key.copyWithAmount((int) available), IFluidHandler.FluidAction.SIMULATE);
        if (fillable <= 0) return false;
        long extracted = network.getStorage().extract(FluidStorageChannel.INSTANCE, key, fillable, Action.EXECUTE);
        if (extracted <= 0) return false;
        int filled = handler.fill(key.copyWithAmount((int) extracted), IFluidHandler.FluidAction.EXECUTE);
        // For example, if 1000 is extracted but only 800 is filled, the remaining 200 is inserted
        // back so the network total is kept.
        if (filled < extracted) {
            // Give back what the container refused.
            network.getStorage().insert(FluidStorageChannel.INSTANCE, key, extracted - filled, Action.EXECUTE);
        }
        return filled > 0;
    }

    private static void sendFluidsTo(ServerPlayer player, INetwork network) {
        Collection<StorageStack<FluidStack>> stored = network.getStorage().getStored(FluidStorageChannel.INSTANCE);
        // Copies the storage view into a new list before it goes into the packet.
        PacketDistributor.sendToPlayer(player, new FluidTerminalUpdatePacket(new ArrayList<>(stored)));
    }

    /* ---------- Sync ---------- */

    @Override
    public void broadcastChanges() {
        super.broadcastChanges();
        // Stops syncing once the terminal is removed, and runs only on the server every tenth game
        // tick.
        if (terminal == null || terminal.isRemoved()) return;
        Level level = terminal.getLevel();
        if (level == null || level.isClientSide || level.getGameTime() % 10 != 0) return;
        // One packet is built per broadcast and sent to each player whose open menu is this
        // instance.
        FluidTerminalUpdatePacket packet = new FluidTerminalUpdatePacket(new ArrayList<>(terminal.getNetworkFluids()));
        for (Player p : level.players()) {
            if (p.containerMenu == this && p instanceof ServerPlayer sp) {
                PacketDistributor.sendToPlayer(sp, packet);
            }
        }
    }

    @Override
    public boolean stillValid(Player player) {
        // Menus with NULL access, such as one opened without a found terminal, always stay open.
        if (access == ContainerLevelAccess.NULL) return true;
        // The vanilla helper checks that the block is still a fluid terminal and the player is in
        // reach.
        if (!stillValid(access, player, GreatStorageModBlocks.FLUID_TERMINAL.get())) return false;
        INetwork network = resolveNetwork();
        if (network != null) {
            SecurityPermissions perms = network.getPermissions(player);
            // Read and fluid permissions are needed to keep viewing; with no network, the menu
            // stays valid.
            if (!perms.read() || !perms.fluids()) return false;
        }
        return true;
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        // Shift-click moves between main inventory and hotbar only. It returns the original stack
        // copy when something moved, and `EMPTY` when nothing did, which ends vanilla's repeat
        // loop.
        Slot slot = slots.get(index);
        if (slot == null || !slot.hasItem()) return ItemStack.EMPTY;
        ItemStack current = slot.getItem();
        ItemStack result = current.copy();

        if (index < PLAYER_INV_END) {
            if (!moveItemStackTo(current, PLAYER_INV_END, HOTBAR_END, false)) return ItemStack.EMPTY;
        } else if (!moveItemStackTo(current, PLAYER_INV_START, PLAYER_INV_END, false)) {
            return ItemStack.EMPTY;
        }

        if (current.isEmpty()) slot.set(ItemStack.EMPTY);
        else slot.setChanged();
        return result;
    }
}
