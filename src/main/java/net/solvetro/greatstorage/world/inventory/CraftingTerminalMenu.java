/*
 * Menu that pairs a scrollable view of a storage network's items with a working 3x3 crafting grid
 * and the player inventory. The server builds it from the terminal block, restores the grid saved
 * there, and on broadcasts where game time is a multiple of 10 sends the network's stored and
 * craftable items to the viewer. On the client that list comes in through setNetworkItems and is
 * searched, sorted, scrolled and optionally frozen. Each change to the grid container recomputes
 * the result through slotsChanged. Taking the result consumes one craft, and on the server emptied
 * cells are refilled from storage. On close the grid goes back to the block, or to the player when
 * no block keeps it.
 */
package net.solvetro.greatstorage.world.inventory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import javax.annotation.Nullable;

import net.solvetro.greatstorage.api.network.INetwork;
import net.solvetro.greatstorage.api.security.SecurityPermissions;
import net.solvetro.greatstorage.api.storage.Action;
import net.solvetro.greatstorage.api.storage.StorageStack;
import net.solvetro.greatstorage.block.entity.CraftingTerminalBlockEntity;
import net.solvetro.greatstorage.compat.polymorph.PolymorphCompat;
import net.solvetro.greatstorage.init.GreatStorageModBlocks;
import net.solvetro.greatstorage.init.GreatStorageModMenus;
import net.solvetro.greatstorage.network.packet.TerminalSortPacket;
import net.solvetro.greatstorage.network.packet.TerminalUpdatePacket;
import net.solvetro.greatstorage.storage.channel.ItemStorageChannel;
import net.solvetro.greatstorage.storage.channel.ItemStorageKey;
import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.ResultContainer;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.inventory.TransientCraftingContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Crafting Terminal: the item terminal's scrollable network grid plus a real
 * 3x3 crafting grid.
 * <p>
 * Slot layout:
 * <pre>
 * 0       crafting result
 * 1-9     crafting grid
 * 10-36   player main inventory
 * 37-45   hotbar
 * </pre>
 */
public class CraftingTerminalMenu extends AbstractContainerMenu implements ITerminalMenu {

    public static final int GRID_COLS = 9;
    public static final int MIN_ROWS = 3;
    /**
     * displayRows is clamped into MIN_ROWS..HARD_MAX_ROWS.
     */
    public static final int HARD_MAX_ROWS = 18;
    public static final int GUI_WIDTH = 195;
    public static final int INV_X = 16;
    public static final int CRAFT_X = 49;
    public static final int RESULT_X = 128;

    /**
     * These constants must match the order in which layoutSlots adds the slots.
     */
    public static final int SLOT_RESULT = 0;
    public static final int SLOT_GRID = 1;
    public static final int SLOT_INV = 10;
    public static final int SLOT_HOTBAR = 37;
    public static final int SLOT_END = 46;

    private static final int GRID_Y = 18;

    /** Top y of the 3x3 crafting grid: 8 px below the last storage row. */
    public static int computeCraftY(int displayRows) {
        return GRID_Y + displayRows * 18 + 8;
    }

    /** Player inventory y: 14 px below the crafting grid (room for the label). */
    public static int computePlayerInvY(int displayRows) {
        return computeCraftY(displayRows) + 3 * 18 + 14;
    }

    public static int computeHotbarY(int displayRows) {
        return computePlayerInvY(displayRows) + 3 * 18 + 4;
    }

    public static int computeHeight(int displayRows) {
        // For 3 rows: crafting grid at y 80, player inventory at 148, hotbar at 206, total height
        // 228.
        return computeHotbarY(displayRows) + 18 + 4;
    }

    @Nullable
    private final CraftingTerminalBlockEntity terminal;
    @Nullable
    private final Level level;
    private final Player player;
    private final int displayRows;
    private final ContainerLevelAccess access;

    /**
     * The grid is built with this menu, so its setItem and removeItem call slotsChanged, which
     * recomputes the result.
     */
    private final TransientCraftingContainer craftMatrix = new TransientCraftingContainer(this, 3, 3);
    private final ResultContainer craftResult = new ResultContainer();
    @Nullable
    private RecipeHolder<CraftingRecipe> currentRecipe;

    /**
     * networkItems is the raw list from the server; filteredItems is the searched and sorted view
     * the grid draws.
     */
    private List<StorageStack<ItemStorageKey>> networkItems = new ArrayList<>();
    private List<StorageStack<ItemStorageKey>> filteredItems = new ArrayList<>();
    private Set<ItemStorageKey> craftableKeys = new HashSet<>();
    /**
     * Measured in rows of GRID_COLS entries.
     */
    private int scrollOffset = 0;
    /**
     * Kept lowercase by setSearchText.
     */
    private String searchText = "";
    private boolean frozen = false;

    protected TerminalMenu.SortMode sortMode = TerminalMenu.SortMode.NAME;
    protected boolean sortAscending = true;

    /* ---------- Constructors ---------- */

    /** Client constructor. Wire format: [BlockPos][varInt rows][enum sortMode][bool ascending]. */
    public CraftingTerminalMenu(int containerId, Inventory inv, RegistryFriendlyByteBuf buf) {
        // Java evaluates the arguments left to right, so the BlockPos is read before the row
        // count; sort mode and direction are read after, matching the wire order.
        this(GreatStorageModMenus.CRAFTING_TERMINAL.get(), containerId, inv,
                readTerminal(inv, buf), inv.player.level(), buf.readVarInt());
        this.sortMode = buf.readEnum(TerminalMenu.SortMode.class);
        this.sortAscending = buf.readBoolean();
    }

    /** Server constructor: restores the grid saved on the block. */
    public CraftingTerminalMenu(int containerId, Inventory inv, CraftingTerminalBlockEntity terminal) {
        // The block entity must be non-null here, since its level and rows are read directly.
        this(GreatStorageModMenus.CRAFTING_TERMINAL.get(), containerId, inv,
                terminal, terminal.getLevel(), terminal.getDisplayRows());
        this.sortMode = terminal.getSortMode();
        this.sortAscending = terminal.isSortAscending();
        NonNullList<ItemStack> saved = terminal.getCraftSlots();
        // Copies keep the grid from sharing stacks with the block's list; each setCraftSlot fires
        // slotsChanged, so the result appears at once.
        for (int i = 0; i < 9 && i < saved.size(); i++) {
            if (!saved.get(i).isEmpty()) {
                setCraftSlot(i, saved.get(i).copy());
            }
        }
    }

    protected CraftingTerminalMenu(MenuType<?> type, int containerId, Inventory inv,
                                   @Nullable CraftingTerminalBlockEntity terminal, Level level, int displayRows) {
        super(type, containerId);
        this.terminal = terminal;
        this.level = level;
        this.player = inv.player;
        // 25 rows become 18, and 1 becomes 3.
        this.displayRows = Math.max(MIN_ROWS, Math.min(HARD_MAX_ROWS, displayRows));
        this.access = terminal != null && terminal.getLevel() != null
                ? ContainerLevelAccess.create(terminal.getLevel(), terminal.getBlockPos())
                : ContainerLevelAccess.NULL;
        // Slots are added here in index order, which fixes the SLOT_* numbers.
        layoutSlots(inv);
    }

    @Nullable
    private static CraftingTerminalBlockEntity readTerminal(Inventory inv, RegistryFriendlyByteBuf buf) {
        BlockPos pos = buf.readBlockPos();
        return inv.player.level().getBlockEntity(pos) instanceof CraftingTerminalBlockEntity t ? t : null;
    }

    private void layoutSlots(Inventory inv) {
        int craftY = computeCraftY(displayRows);
        // Sits level with the middle row of the grid.
        addSlot(new CraftResultSlot(craftResult, RESULT_X, craftY + 18));
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 3; col++) {
                addSlot(new Slot(craftMatrix, col + row * 3, CRAFT_X + col * 18, craftY + row * 18));
            }
        }
        int invY = computePlayerInvY(displayRows);
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                // row + 1 skips the hotbar, giving player inventory indices 9-35.
                addSlot(new Slot(inv, col + (row + 1) * 9, INV_X + col * 18, invY + row * 18));
            }
        }
        int hotbarY = computeHotbarY(displayRows);
        for (int col = 0; col < 9; col++) {
            addSlot(new Slot(inv, col, INV_X + col * 18, hotbarY));
        }
    }

    /* ---------- Crafting grid ---------- */

    public ItemStack getCraftSlot(int index) {
        return craftMatrix.getItem(index);
    }

    public void setCraftSlot(int index, ItemStack stack) {
        // Out-of-range indices are ignored, and any empty stack is stored as ItemStack.EMPTY.
        if (index >= 0 && index < 9) {
            craftMatrix.setItem(index, stack.isEmpty() ? ItemStack.EMPTY : stack);
        }
    }

    @Override
    public void slotsChanged(Container container) {
        // Only grid changes recompute the result, and no super call is made.
        if (container == craftMatrix) {
            updateResult();
        }
    }

    private void updateResult() {
        if (level == null) return;
        CraftingInput input = craftMatrix.asCraftInput();
        Optional<RecipeHolder<CraftingRecipe>> recipe = findRecipe(input);
        // The recipe is kept for consumeIngredients; an empty grid or no match clears the result
        // slot.
        currentRecipe = recipe.orElse(null);
        craftResult.setItem(0, recipe
                .map(r -> r.value().assemble(input, level.registryAccess()))
                .orElse(ItemStack.EMPTY));
    }

    /** The recipe for {@code input}, honouring the player's Polymorph choice when Polymorph is present. */
    private Optional<RecipeHolder<CraftingRecipe>> findRecipe(CraftingInput input) {
        if (input.isEmpty()) return Optional.empty();
        if (PolymorphCompat.LOADED) {
            // A null answer from Polymorph means no choice applies, so the vanilla lookup runs;
            // any non-null Optional, even an empty one, is used as it is.
            Optional<RecipeHolder<CraftingRecipe>> chosen = PolymorphCompat.getPlayerRecipe(this, input, level, player);
            if (chosen != null) return chosen;
        }
        return level.getRecipeManager().getRecipeFor(RecipeType.CRAFTING, input, level);
    }

    /**
     * Consume one craft's worth of ingredients, leave container items
     * (buckets etc.) behind and, on the server, refill emptied cells from the network.
     */
    private void consumeIngredients(Player who) {
        if (level == null || currentRecipe == null) return;
        CraftingInput input = craftMatrix.asCraftInput();
        if (input.isEmpty()) return;
        // Remainders are indexed over the trimmed input, width by height, row-major.
        NonNullList<ItemStack> remaining = currentRecipe.value().getRemainingItems(input);

        // The input is the grid trimmed to its filled area; find where that area starts.
        int left = 3, top = 3;
        // Finds the smallest filled column and row. With items only in cells 4 and 8, left and top
        // are 1, so input (0,0) maps to grid cell 4 and (1,1) to cell 8.
        for (int i = 0; i < 9; i++) {
            if (!craftMatrix.getItem(i).isEmpty()) {
                left = Math.min(left, i % 3);
                top = Math.min(top, i / 3);
            }
        }

        // One item per consumed cell, null where nothing was taken; refillFromNetwork uses it.
        ItemStack[] used = new ItemStack[9];
        for (int y = 0; y < input.height(); y++) {
            for (int x = 0; x < input.width(); x++) {
                int gridIdx = (x + left) + (y + top) * 3;
                ItemStack inGrid = craftMatrix.getItem(gridIdx);
                if (!inGrid.isEmpty()) {
                    used[gridIdx] = inGrid.copyWithCount(1);
                    // Each removal fires slotsChanged and recomputes the result; remaining was
                    // taken beforehand, so that does not change what is left behind.
                    craftMatrix.removeItem(gridIdx, 1);
                }
                ItemStack rest = remaining.get(x + y * input.width());
                if (rest.isEmpty()) continue;
                ItemStack now = craftMatrix.getItem(gridIdx);
                // A remainder fills an emptied cell, merges with a matching stack, or otherwise
                // goes to the player inventory.
                if (now.isEmpty()) {
                    craftMatrix.setItem(gridIdx, rest);
                } else if (ItemStack.isSameItemSameComponents(now, rest)) {
                    rest.grow(now.getCount());
                    craftMatrix.setItem(gridIdx, rest);
                } else {
                    who.getInventory().placeItemBackInInventory(rest);
                }
            }
        }

        // Refilling runs only on the server; the client gets the grid through normal slot sync.
        if (!level.isClientSide) {
            refillFromNetwork(used);
        }
    }

    private void refillFromNetwork(ItemStack[] used) {
        INetwork network = getNetwork();
        if (network == null || !network.isActive()) return;
        for (int i = 0; i < 9; i++) {
            // Skips cells nothing was taken from, and cells that still hold something, such as a
            // larger stack or a placed remainder.
            if (used[i] == null || !craftMatrix.getItem(i).isEmpty()) continue;
            // Pulls exactly one matching item with EXECUTE, so a grid laid out one per cell gets
            // the same layout back.
            long got = network.getStorage().extract(ItemStorageChannel.INSTANCE,
                    ItemStorageKey.of(used[i]), 1, Action.EXECUTE);
            if (got > 0) {
                craftMatrix.setItem(i, used[i].copyWithCount(1));
            }
        }
    }

    /** Free room for {@code stack} in the player inventory slots. */
    private int roomInPlayerInventory(ItemStack stack) {
        int room = 0;
        // Covers slots 10-45. An empty slot adds its full limit, and a matching stack adds its
        // gap: 60 of a 64-stack plus one empty slot gives 68.
        for (int i = SLOT_INV; i < SLOT_END; i++) {
            Slot slot = slots.get(i);
            ItemStack in = slot.getItem();
            if (in.isEmpty()) {
                room += slot.getMaxStackSize(stack);
            } else if (ItemStack.isSameItemSameComponents(in, stack)) {
                room += Math.max(0, slot.getMaxStackSize(in) - in.getCount());
            }
        }
        return room;
    }

    private class CraftResultSlot extends Slot {
        CraftResultSlot(Container container, int x, int y) {
            // Wraps index 0 of craftResult.
            super(container, 0, x, y);
        }

        @Override
        public boolean mayPlace(ItemStack stack) {
            // Nothing can be placed into the result slot.
            return false;
        }

        /** A crafted result is only ever taken whole. */
        @Override
        public ItemStack remove(int amount) {
            // A partial request, such as a right-click asking for 2 of 4, returns EMPTY.
            if (amount < getItem().getCount()) return ItemStack.EMPTY;
            return super.remove(amount);
        }

        @Override
        public void onTake(Player who, ItemStack stack) {
            // Ingredients are used up only when something was actually taken.
            if (!stack.isEmpty()) {
                consumeIngredients(who);
            }
            super.onTake(who, stack);
        }
    }

    /* ---------- Closing ---------- */

    @Override
    public void removed(Player who) {
        super.removed(who);
        // Grid saving and item returns happen on the server only.
        if (who.level().isClientSide) return;
        if (terminal != null && !terminal.isRemoved()) {
            NonNullList<ItemStack> saved = NonNullList.withSize(9, ItemStack.EMPTY);
            for (int i = 0; i < 9; i++) {
                // The block keeps copies of the grid, so the items stay with it instead of
                // dropping.
                saved.set(i, craftMatrix.getItem(i).copy());
            }
            terminal.setCraftSlots(saved);
        } else {
            onRemovedNoTerminal(who);
        }
    }

    /** Grid with no block to keep it (wireless, or a broken block): hand the items back to the player. */
    protected void onRemovedNoTerminal(Player who) {
        for (int i = 0; i < 9; i++) {
            ItemStack stack = craftMatrix.getItem(i);
            if (!stack.isEmpty()) {
                // The cell is cleared before the stack goes back, so the stack is never in both
                // places.
                craftMatrix.setItem(i, ItemStack.EMPTY);
                who.getInventory().placeItemBackInInventory(stack);
            }
        }
    }

    /* ---------- Terminal state ---------- */

    @Nullable
    public CraftingTerminalBlockEntity getTerminal() {
        return terminal;
    }

    public int getDisplayRows() {
        return displayRows;
    }

    public int getGridRows() {
        // Returns the same value as getDisplayRows.
        return displayRows;
    }

    @Override
    public void setNetworkItems(List<StorageStack<ItemStorageKey>> items) {
        // Replaces the list and filters again; while frozen only the counts change.
        this.networkItems = items;
        applyFilter();
    }

    /** Every network entry, unfiltered (recipe transfer looks here). */
    public List<StorageStack<ItemStorageKey>> getAllNetworkItems() {
        return networkItems;
    }

    @Override
    public void setCraftableKeys(Set<ItemStorageKey> keys) {
        this.craftableKeys = keys;
    }

    @Override
    public Set<ItemStorageKey> getCraftableKeys() {
        return craftableKeys;
    }

    @Override
    @Nullable
    public INetwork getNetwork() {
        // Without a block there is no network, so storage transfer, refill and list updates do
        // nothing.
        return terminal != null ? terminal.getNetwork() : null;
    }

    @Override
    public void sendUpdateToPlayer(ServerPlayer target) {
        INetwork network = getNetwork();
        List<StorageStack<ItemStorageKey>> all = new ArrayList<>();
        Set<ItemStorageKey> craftKeys = new HashSet<>();
        // An absent or inactive network sends empty lists, which clears the client view.
        if (network != null && network.isActive()) {
            Collection<StorageStack<ItemStorageKey>> stored = network.getStorage().getStored(ItemStorageChannel.INSTANCE);
            all.addAll(stored);
            Set<ItemStorageKey> storedKeys = new HashSet<>();
            for (var s : stored) storedKeys.add(s.resource());
            // Craftable items not in storage are listed with an amount of zero
            for (ItemStack craftable : network.getCrafting().getCraftableItems()) {
                if (craftable.isEmpty()) continue;
                // The set removes duplicate craftables, and a craftable key that is already stored
                // is not listed twice.
                ItemStorageKey key = ItemStorageKey.of(craftable);
                craftKeys.add(key);
                if (!storedKeys.contains(key)) {
                    all.add(new StorageStack<>(key, 0L));
                }
            }
        }
        PacketDistributor.sendToPlayer(target, new TerminalUpdatePacket(all, craftKeys));
    }

    public List<StorageStack<ItemStorageKey>> getFilteredItems() {
        return filteredItems;
    }

    public int getScrollOffset() {
        return scrollOffset;
    }

    public int getMaxScrollOffset() {
        // Rows are rounded up: 30 items make 4 rows, so with 3 rows shown the maximum offset is 1.
        int totalRows = (int) Math.ceil(filteredItems.size() / (double) GRID_COLS);
        return Math.max(0, totalRows - displayRows);
    }

    public void setScrollOffset(int offset) {
        this.scrollOffset = Math.max(0, Math.min(offset, getMaxScrollOffset()));
    }

    public String getSearchText() {
        return searchText;
    }

    public void setSearchText(String text) {
        // A new search goes back to the top.
        this.searchText = text.toLowerCase();
        this.scrollOffset = 0;
        applyFilter();
    }

    public TerminalMenu.SortMode getSortMode() {
        return sortMode;
    }

    public boolean isSortAscending() {
        return sortAscending;
    }

    public void setSortMode(TerminalMenu.SortMode mode) {
        this.sortMode = mode;
    }

    public void setSortAscending(boolean asc) {
        this.sortAscending = asc;
    }

    public void toggleSortMode() {
        // Any mode other than NAME becomes NAME. The server is told the new sort, then the list is
        // sorted again locally.
        sortMode = sortMode == TerminalMenu.SortMode.NAME ? TerminalMenu.SortMode.COUNT : TerminalMenu.SortMode.NAME;
        PacketDistributor.sendToServer(new TerminalSortPacket(sortMode, sortAscending));
        applyFilter();
    }

    public void toggleSortDirection() {
        sortAscending = !sortAscending;
        PacketDistributor.sendToServer(new TerminalSortPacket(sortMode, sortAscending));
        applyFilter();
    }

    @Nullable
    public StorageStack<ItemStorageKey> getStackAtGridPos(int gridIndex) {
        // Offset 2 and cell 4 give entry 22; indices past the end give null.
        int idx = scrollOffset * GRID_COLS + gridIndex;
        return idx >= 0 && idx < filteredItems.size() ? filteredItems.get(idx) : null;
    }

    public void setFrozen(boolean value) {
        if (frozen == value) return;
        frozen = value;
        // Unfreezing runs the full filter, so order and membership catch up.
        if (!frozen) applyFilter();
    }

    public boolean isFrozen() {
        return frozen;
    }

    // Keeps the current order while frozen, only updating the displayed counts.
    private void refreshFrozenCounts() {
        Map<ItemStorageKey, Long> counts = new HashMap<>();
        for (var s : networkItems) {
            // Counts of repeated keys are summed.
            counts.merge(s.resource(), s.count(), Long::sum);
        }
        List<StorageStack<ItemStorageKey>> updated = new ArrayList<>(filteredItems.size());
        for (var prev : filteredItems) {
            Long count = counts.get(prev.resource());
            // Vanished entries stay with a count of 0; new items are not added until unfrozen.
            updated.add(new StorageStack<>(prev.resource(), count == null ? 0L : count));
        }
        filteredItems = updated;
    }

    private void applyFilter() {
        if (frozen) {
            refreshFrozenCounts();
            return;
        }
        // Works on a copy, so networkItems keeps the server's order.
        filteredItems = new ArrayList<>(networkItems);
        if (!searchText.isEmpty()) {
            // Matching is done against a one-item stack of each key.
            filteredItems.removeIf(s -> !TerminalSearch.matches(s.resource().toStack(1), searchText));
        }
        Comparator<StorageStack<ItemStorageKey>> cmp = sortMode == TerminalMenu.SortMode.COUNT
                ? Comparator.comparingLong(StorageStack::count)
                : Comparator.comparing(s -> s.resource().toStack(1).getHoverName().getString());
        if (!sortAscending) cmp = cmp.reversed();
        final Comparator<StorageStack<ItemStorageKey>> finalCmp = cmp;
        // Empty (craftable-only) entries go last, favorites first, then the chosen sort.
        filteredItems.sort((a, b) -> {
            // The zero-count and favorite tiers sit outside finalCmp, so reversing the direction
            // never moves them.
            if (a.count() == 0 && b.count() != 0) return 1;
            if (a.count() != 0 && b.count() == 0) return -1;
            boolean favA = TerminalMenu.isClientFavorite(a.resource());
            boolean favB = TerminalMenu.isClientFavorite(b.resource());
            if (favA && !favB) return -1;
            if (!favA && favB) return 1;
            return finalCmp.compare(a, b);
        });
    }

    /* ---------- AbstractContainerMenu ---------- */

    @Override
    public void broadcastChanges() {
        super.broadcastChanges();
        if (terminal != null && !terminal.isRemoved() && terminal.getLevel() != null
                && !terminal.getLevel().isClientSide && terminal.getLevel().getGameTime() % 10 == 0) {
            for (Player p : terminal.getLevel().players()) {
                // Only players who have this menu open receive it.
                if (p.containerMenu == this && p instanceof ServerPlayer sp) {
                    sendUpdateToPlayer(sp);
                }
            }
        }
    }

    @Override
    public boolean stillValid(Player who) {
        // Without a block position the menu always stays open.
        if (access == ContainerLevelAccess.NULL) return true;
        if (!stillValid(access, who, GreatStorageModBlocks.CRAFTING_TERMINAL.get())) {
            return false;
        }
        INetwork network = getNetwork();
        if (network != null) {
            SecurityPermissions perms = network.getPermissions(who);
            // A network member needs both read and items permission.
            if (!perms.read() || !perms.items()) return false;
        }
        return true;
    }

    @Override
    public ItemStack quickMoveStack(Player who, int index) {
        Slot slot = slots.get(index);
        if (slot == null || !slot.hasItem()) return ItemStack.EMPTY;
        ItemStack current = slot.getItem();
        ItemStack result = current.copy();

        if (index == SLOT_RESULT) {
            // Craft once into the player inventory; the click loop repeats while the result stays.
            if (roomInPlayerInventory(current) < current.getCount()) return ItemStack.EMPTY;
            if (!moveItemStackTo(current, SLOT_INV, SLOT_END, true)) return ItemStack.EMPTY;
            // The result is cleared before consuming; the grid changes then recompute it through
            // slotsChanged, and the click loop crafts again only if a recipe still matches.
            craftResult.setItem(0, ItemStack.EMPTY);
            consumeIngredients(who);
            return result;
        }

        // Grid cells 1-9 go to the player inventory.
        if (index < SLOT_INV) {
            // Grid -> player inventory
            if (!moveItemStackTo(current, SLOT_INV, SLOT_END, false)) return ItemStack.EMPTY;
            if (current.isEmpty()) slot.set(ItemStack.EMPTY);
            else slot.setChanged();
            return result;
        }

        // Player inventory -> network storage
        INetwork network = getNetwork();
        // Without an active network or write permission the stack stays where it is.
        if (network == null || !network.isActive()) return ItemStack.EMPTY;
        if (!network.getPermissions(who).write()) return ItemStack.EMPTY;
        long inserted = network.getStorage().insert(ItemStorageChannel.INSTANCE,
                ItemStorageKey.of(current), current.getCount(), Action.EXECUTE);
        if (inserted <= 0) return ItemStack.EMPTY;
        // inserted is at most the stack count, so the cast cannot overflow; anything not accepted
        // stays in the slot.
        current.shrink((int) inserted);
        if (current.isEmpty()) slot.set(ItemStack.EMPTY);
        else slot.setChanged();
        // Sends an immediate update instead of waiting for the next broadcast.
        if (who instanceof ServerPlayer sp) sendUpdateToPlayer(sp);
        return result;
    }
}
