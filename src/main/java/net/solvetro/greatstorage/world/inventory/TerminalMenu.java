package net.solvetro.greatstorage.world.inventory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import net.solvetro.greatstorage.api.network.INetwork;
import net.solvetro.greatstorage.api.network.INetworkStorageComponent;
import net.solvetro.greatstorage.api.security.SecurityPermissions;
import net.solvetro.greatstorage.api.storage.Action;
import net.solvetro.greatstorage.api.storage.StorageStack;
import net.solvetro.greatstorage.block.entity.TerminalBlockEntity;
import net.solvetro.greatstorage.client.TerminalFavorites;
import net.solvetro.greatstorage.init.GreatStorageModBlocks;
import net.solvetro.greatstorage.init.GreatStorageModMenus;
import net.solvetro.greatstorage.network.packet.TerminalSortPacket;
import net.solvetro.greatstorage.network.packet.TerminalUpdatePacket;
import net.solvetro.greatstorage.storage.channel.ItemStorageChannel;
import net.solvetro.greatstorage.storage.channel.ItemStorageKey;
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
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.network.PacketDistributor;

public class TerminalMenu extends AbstractContainerMenu implements ITerminalMenu {

    public static final int GRID_COLS = 9;
    public static final int MIN_ROWS  = 3;
    public static final int HARD_MAX_ROWS = 18;
    public static final int ROW_STEP  = 3;
    /** Fixed GUI width. */
    public static final int GUI_WIDTH = 195;

    /**
     * Player inventory x; fixed across every tier, only its y shifts
     * with display rows.
     */
    public static final int INV_X = 16;

    /** Top y of the item grid. */
    private static final int GRID_Y = 18;

    /**
     * Player inventory y: the first inventory row sits 20 px below the
     * bottom of the last grid row.
     */
    public static int computePlayerInvY(int displayRows) {
        return GRID_Y + displayRows * 18 + 20;
    }

    /** Hotbar y = inv y + 3×18 (inv rows) + 4 (gap) = invY + 58. */
    public static int computeHotbarY(int displayRows) {
        return computePlayerInvY(displayRows) + 3 * 18 + 4;
    }

    /** Total GUI height = hotbar y + 18 px hotbar row + 4 px below it. */
    public static int computeHeight(int displayRows) {
        return computeHotbarY(displayRows) + 18 + 4;
    }

    public enum SortMode { NAME, COUNT }

    @Nullable
    private final TerminalBlockEntity terminal;
    private final int displayRows;

    private final ContainerLevelAccess access;

    /** Full network items snapshot (server -> us) */
    private List<StorageStack<ItemStorageKey>> networkItems = new ArrayList<>();

    /** Filtered, sorted view — what the screen actually renders. */
    private List<StorageStack<ItemStorageKey>> filteredItems = new ArrayList<>();

    private int scrollOffset = 0;

    private String searchText = "";
    private SortMode sortMode = SortMode.NAME;
    private boolean sortAscending = true;

    /** Keys the network can craft. */
    private Set<ItemStorageKey> craftableKeys = new HashSet<>();

    /* ---------- Constructors ---------- */

    /** Client constructor (FriendlyByteBuf extra data). */
    public TerminalMenu(int containerId, Inventory inv, RegistryFriendlyByteBuf extraData) {
        super(GreatStorageModMenus.TERMINAL.get(), containerId);
        this.terminal = getTerminalBE(inv, extraData);
        // Extra data wire format: [BlockPos][varInt displayRows][enum sortMode][bool sortAscending]
        this.displayRows = Math.max(MIN_ROWS, Math.min(HARD_MAX_ROWS, extraData.readVarInt()));
        this.sortMode = extraData.readEnum(SortMode.class);
        this.sortAscending = extraData.readBoolean();
        this.access = terminal != null
                ? ContainerLevelAccess.create(terminal.getLevel(), terminal.getBlockPos())
                : ContainerLevelAccess.NULL;
        layoutInventory(inv);
    }

    /** Server constructor (no buffer). */
    public TerminalMenu(int containerId, Inventory inv, TerminalBlockEntity terminal) {
        super(GreatStorageModMenus.TERMINAL.get(), containerId);
        this.terminal = terminal;
        this.displayRows = Math.max(MIN_ROWS, Math.min(HARD_MAX_ROWS, terminal.getDisplayRows()));
        this.sortMode = terminal.getSortMode();
        this.sortAscending = terminal.isSortAscending();
        this.access = ContainerLevelAccess.create(terminal.getLevel(), terminal.getBlockPos());
        layoutInventory(inv);
    }

    // ---- Subclass hook constructor ----
    protected TerminalMenu(MenuType<?> type, int containerId,
                           Inventory inv,
                           @Nullable TerminalBlockEntity terminal, int displayRows) {
        super(type, containerId);
        this.terminal = terminal;
        this.displayRows = Math.max(MIN_ROWS, Math.min(HARD_MAX_ROWS, displayRows));
        this.access = terminal != null
                ? ContainerLevelAccess.create(terminal.getLevel(), terminal.getBlockPos())
                : ContainerLevelAccess.NULL;
        layoutInventory(inv);
    }

    /**
     * Emit the player inventory / hotbar slots. Layout depends on
     * {@link #displayRows}.
     */
    private void layoutInventory(Inventory inv) {
        int playerInvY = computePlayerInvY(displayRows);
        int hotbarY    = computeHotbarY(displayRows);
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                addSlot(new Slot(inv, col + (row + 1) * 9,
                        INV_X + col * 18, playerInvY + row * 18));
            }
        }
        for (int col = 0; col < 9; col++) {
            addSlot(new Slot(inv, col, INV_X + col * 18, hotbarY));
        }
    }

    private static TerminalBlockEntity getTerminalBE(Inventory inv, RegistryFriendlyByteBuf extraData) {
        if (extraData == null) return null;
        BlockPos pos = extraData.readBlockPos();
        var be = inv.player.level().getBlockEntity(pos);
        return be instanceof TerminalBlockEntity t ? t : null;
    }

    /* ---------- grid ---------- */

    /** Visible grid rows on this tier. */
    public int getDisplayRows() {
        return displayRows;
    }

    /**
     * Alias for {@link #getDisplayRows()} — explicit name for callers that
     * are operating on grid semantics (scroll clamp, slot index math).
     */
    public int getGridRows() {
        return displayRows;
    }

    @Nullable
    public TerminalBlockEntity getTerminal() {
        return terminal;
    }

    @Override
    public void setNetworkItems(List<StorageStack<ItemStorageKey>> items) {
        this.networkItems = items;
        applyFilter();
    }

    @Override
    public void setCraftableKeys(Set<ItemStorageKey> keys) {
        this.craftableKeys = keys;
    }

    @Override
    public Set<ItemStorageKey> getCraftableKeys() {
        return craftableKeys;
    }

    /* ---------- ITerminalMenu implementation ---------- */

    @Override
    @Nullable
    public INetwork getNetwork() {
        return terminal != null ? terminal.getNetwork() : null;
    }

    @Override
    public void sendUpdateToPlayer(ServerPlayer player) {
        if (terminal != null) {
            sendUpdatePacket(player, terminal);
        }
    }

    /* ---------- Sync plumbing ---------- */

    /**
     * Push the current network snapshot + craftable key set to {@code player}.
     * Craftable items not currently stored are added with a count of zero.
     */
    public static void sendUpdatePacket(ServerPlayer player, TerminalBlockEntity terminal) {
        Collection<StorageStack<ItemStorageKey>> stored = terminal.getNetworkItems();
        List<StorageStack<ItemStorageKey>> all = new ArrayList<>(stored);

        /* Resolve craftable keys. */
        Set<ItemStorageKey> craftableKeys = new HashSet<>();
        INetwork network = terminal.getNetwork();
        if (network != null && network.isActive()) {
            Set<ItemStorageKey> storedKeys = new HashSet<>();
            for (var s : stored) storedKeys.add(s.resource());
            for (ItemStack craftable : network.getCrafting().getCraftableItems()) {
                if (craftable.isEmpty()) continue;
                ItemStorageKey key = ItemStorageKey.of(craftable);
                craftableKeys.add(key);
                if (!storedKeys.contains(key)) {
                    all.add(new StorageStack<>(key, 0));
                }
            }
        }

        PacketDistributor.sendToPlayer(player,
                new TerminalUpdatePacket(all, craftableKeys));
    }

    public List<StorageStack<ItemStorageKey>> getFilteredItems() {
        return filteredItems;
    }

    /** Current scroll offset in rows. */
    public int getScrollOffset() {
        return scrollOffset;
    }

    /** Max valid scrollOffset. */
    public int getMaxScrollOffset() {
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

    public void setSortMode(SortMode mode) {
        this.sortMode = mode;
    }

    public void setSortAscending(boolean asc) {
        this.sortAscending = asc;
    }

    public void toggleSortMode() {
        this.sortMode = sortMode == SortMode.NAME ? SortMode.COUNT : SortMode.NAME;
        /* Sync to the server. */
        PacketDistributor.sendToServer(
                new TerminalSortPacket(this.sortMode, this.sortAscending));
        applyFilter();
    }

    public void toggleSortDirection() {
        this.sortAscending = !sortAscending;
        PacketDistributor.sendToServer(
                new TerminalSortPacket(this.sortMode, this.sortAscending));
        applyFilter();
    }

    /**
     * Resolve which {@link StorageStack} occupies the grid position
     * {@code gridIndex} (post-scroll, 0..{@code GRID_COLS*getGridRows()-1}).
     *
     * @return the stack, or {@code null} when the position is past the end
     *         of filteredItems (blank cell).
     */
    @Nullable
    public StorageStack<ItemStorageKey> getStackAtGridPos(int gridIndex) {
        int absoluteIndex = scrollOffset * GRID_COLS + gridIndex;
        if (absoluteIndex < 0 || absoluteIndex >= filteredItems.size()) return null;
        return filteredItems.get(absoluteIndex);
    }

    /* ---------- Freeze ---------- */

    private boolean frozen = false;

    /**
     * When frozen, {@link #applyFilter()} preserves the current order and
     * only patches item counts from incoming snapshots.
     */
    public void setFrozen(boolean value) {
        if (this.frozen == value) return;
        this.frozen = value;
        if (!value) applyFilter();
    }

    public boolean isFrozen() {
        return frozen;
    }

    /**
     * Counts-only update on the current {@link #filteredItems}.  Missing
     * keys drop to zero; newly-appeared keys are ignored entirely.
     */
    private void refreshFrozenCounts() {
        Map<ItemStorageKey, Long> counts = new HashMap<>();
        for (var s : networkItems) {
            counts.merge(s.resource(), s.count(), Long::sum);
        }
        List<StorageStack<ItemStorageKey>> updated = new ArrayList<>(filteredItems.size());
        for (var prev : filteredItems) {
            Long count = counts.get(prev.resource());
            updated.add(new StorageStack<>(prev.resource(), count == null ? 0 : count));
        }
        filteredItems = updated;
    }

    /**
     * Rebuild {@link #filteredItems} from {@link #networkItems} applying
     * search + sort.
     * <p>
     * Sort order:
     *
     * <ol>
     *     <li><b>count == 0 goes last</b>.</li>
     *     <li><b>Favorite items go first</b>, above the normal sort.
     *         Favorite state is read from the client-only
     *         {@link TerminalFavorites} registry
     *         whenever the menu lives on the client. A server-side menu
     *         can't see those, so this rule falls through.</li>
     *     <li>Everything else sorts by {@link SortMode} + direction.</li>
     * </ol>
     */
    private void applyFilter() {
        /* Freeze: counts-only refresh, order preserved. */
        if (frozen) { refreshFrozenCounts(); return; }
        filteredItems = new ArrayList<>(networkItems);

        if (!searchText.isEmpty()) {
            filteredItems.removeIf(s -> !TerminalSearch.matches(s.resource().toStack(1), searchText));
        }

        Comparator<StorageStack<ItemStorageKey>> cmp = sortMode == SortMode.COUNT
                ? Comparator.comparingLong(StorageStack::count)
                : Comparator.comparing(s -> s.resource().toStack(1).getHoverName().getString());

        if (!sortAscending) cmp = cmp.reversed();

        final Comparator<StorageStack<ItemStorageKey>> finalCmp = cmp;
        filteredItems.sort((a, b) -> {
            /* Rule 1: count == 0 always sinks. */
            if (a.count() == 0 && b.count() != 0) return 1;
            if (a.count() != 0 && b.count() == 0) return -1;
            /* Rule 2: client-visible favorites rise above the sort. */
            boolean af = isClientFavorite(a.resource());
            boolean bf = isClientFavorite(b.resource());
            if (af && !bf) return -1;
            if (!af && bf) return 1;
            /* Rule 3: user sort. */
            return finalCmp.compare(a, b);
        });
    }

    /**
     * Favorite lookup gated on {@link FMLEnvironment#dist} so the
     * client-only registry never gets touched on the server.
     */
    protected static boolean isClientFavorite(ItemStorageKey key) {
        if (!FMLEnvironment.dist.isClient()) return false;
        return TerminalFavorites.isFavorite(key.toStack(1).getItem());
    }

    /* ---------- AbstractContainerMenu overrides ---------- */

    @Override
    public void broadcastChanges() {
        super.broadcastChanges();
        /* Periodic server-side snapshot push every 10 game ticks. */
        if (terminal != null && !terminal.isRemoved() &&
                terminal.getLevel() != null && !terminal.getLevel().isClientSide &&
                terminal.getLevel().getGameTime() % 10 == 0) {
            access.execute((level, pos) -> {
                for (var p : level.players()) {
                    if (p.containerMenu == this && p instanceof ServerPlayer sp) {
                        sendUpdatePacket(sp, terminal);
                    }
                }
            });
        }
    }

    @Override
    public boolean stillValid(Player player) {
        if (access == ContainerLevelAccess.NULL) return true;
        if (!stillValid(access, player, GreatStorageModBlocks.TERMINAL.get())) {
            return false;
        }
        /* Require READ and ITEMS permission on the network. */
        INetwork network = getNetwork();
        if (network != null) {
            SecurityPermissions perms =
                    network.getPermissions(player);
            if (!perms.read() || !perms.items()) return false;
        }
        return true;
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        Slot slot = this.slots.get(index);
        if (slot == null || !slot.hasItem()) return ItemStack.EMPTY;
        ItemStack current = slot.getItem();
        ItemStack result = current.copy();

        /* Shift-clicking inventory items INTO the terminal stores them in the network. */
        INetwork network = getNetwork();
        if (network == null || !network.isActive()) return ItemStack.EMPTY;
        if (!network.getPermissions(player).write()) return ItemStack.EMPTY;

        INetworkStorageComponent storage = network.getStorage();
        ItemStorageKey key = ItemStorageKey.of(current);
        long inserted = storage.insert(ItemStorageChannel.INSTANCE, key, current.getCount(), Action.EXECUTE);
        if (inserted > 0) {
            current.shrink((int) inserted);
            if (current.isEmpty()) slot.set(ItemStack.EMPTY);
            else slot.setChanged();
            if (player instanceof ServerPlayer sp) sendUpdateToPlayer(sp);
            return result;
        }
        return ItemStack.EMPTY;
    }
}
