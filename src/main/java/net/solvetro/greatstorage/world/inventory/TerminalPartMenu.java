/*
 * Provides the container menu for a terminal attached to one face of a cable. The server-side
 * instance holds the cable, face and part, and every tenth game tick pushes the network's stored
 * items to each player viewing it. That list also gets zero-count entries for craftable items that
 * are not stored. The client-side instance keeps the last list given to setNetworkItems and has
 * applyFilter derive filteredItems from the search text, sort mode, direction and favorites. The
 * grid reads that list in rows of nine starting at scrollOffset, and sort changes are sent to the
 * server. Shift-clicking a player slot inserts that stack into network storage.
 */
package net.solvetro.greatstorage.world.inventory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Nullable;

import net.solvetro.greatstorage.api.network.INetwork;
import net.solvetro.greatstorage.api.security.SecurityPermissions;
import net.solvetro.greatstorage.api.storage.Action;
import net.solvetro.greatstorage.api.storage.StorageStack;
import net.solvetro.greatstorage.block.entity.CableBlockEntity;
import net.solvetro.greatstorage.cable.part.TerminalCablePart;
import net.solvetro.greatstorage.init.GreatStorageModMenus;
import net.solvetro.greatstorage.network.packet.TerminalSortPacket;
import net.solvetro.greatstorage.network.packet.TerminalUpdatePacket;
import net.solvetro.greatstorage.storage.channel.ItemStorageChannel;
import net.solvetro.greatstorage.storage.channel.ItemStorageKey;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

public class TerminalPartMenu extends AbstractContainerMenu implements ITerminalMenu {

    /**
     * Number of grid rows on screen; the scroll limit is the total row count minus this.
     */
    public static final int VISIBLE_ROWS = 5;

    @Nullable
    private final CableBlockEntity cable;
    private final Direction face;
    @Nullable
    private final TerminalCablePart part;
    /**
     * Last full list received; filteredItems is always rebuilt or re-counted from it, never edited
     * in place.
     */
    private List<StorageStack<ItemStorageKey>> networkItems = new ArrayList<>();
    private List<StorageStack<ItemStorageKey>> filteredItems = new ArrayList<>();
    /**
     * Measured in rows of nine, not in items.
     */
    private int scrollOffset = 0;
    /**
     * Kept lowercase by setSearchText so TerminalSearch can compare it against lowercased names.
     */
    private String searchText = "";
    private TerminalMenu.SortMode sortMode = TerminalMenu.SortMode.NAME;
    private boolean sortAscending = true;
    private Set<ItemStorageKey> craftableKeys = new HashSet<>();

    /**
     * Client-side constructor: Java evaluates the arguments left to right, so the buffer is read
     * as block position, direction, sort mode and then the ascending flag, which must match the
     * order the opener wrote them. The part is null on this side.
     */
    public TerminalPartMenu(int containerId, Inventory playerInv, RegistryFriendlyByteBuf buf) {
        this(containerId, playerInv,
                getCable(playerInv, buf),
                readDirection(buf),
                null);
        // These reads must follow the delegated constructor call, and they replace its defaults
        // because part was null there.
        this.sortMode = buf.readEnum(TerminalMenu.SortMode.class);
        this.sortAscending = buf.readBoolean();
    }

    public TerminalPartMenu(int containerId, Inventory playerInv,
                             @Nullable CableBlockEntity cable, Direction face, @Nullable TerminalCablePart part) {
        super(GreatStorageModMenus.TERMINAL_PART.get(), containerId);
        this.cable = cable;
        this.face = face;
        this.part = part;
        // On the server the part's stored sort settings seed the menu.
        if (part != null) {
            this.sortMode = part.getSortMode();
            this.sortAscending = part.isSortAscending();
        }

        // Main inventory uses indices col + (row+1)*9, skipping hotbar indices 0..8; row 0, col 0
        // is inventory index 9 at x=8, y=140 and becomes menu slot 0, so these are menu slots
        // 0..26.
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                this.addSlot(new Slot(playerInv, col + (row + 1) * 9, 8 + col * 18, 140 + row * 18));
            }
        }
        // Hotbar indices 0..8 become menu slots 27..35, drawn at y=198 below the main inventory.
        for (int col = 0; col < 9; col++) {
            this.addSlot(new Slot(playerInv, col, 8 + col * 18, 198));
        }
    }

    @Nullable
    private static CableBlockEntity getCable(Inventory inv, RegistryFriendlyByteBuf buf) {
        // Yields null when the position holds no cable block entity on the client, and stillValid
        // then returns false.
        BlockPos pos = buf.readBlockPos();
        if (inv.player.level().getBlockEntity(pos) instanceof CableBlockEntity cable) {
            return cable;
        }
        return null;
    }

    private static Direction readDirection(RegistryFriendlyByteBuf buf) {
        return buf.readEnum(Direction.class);
    }

    @Override
    public void setNetworkItems(List<StorageStack<ItemStorageKey>> items) {
        // The list is kept by reference, not copied.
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

    public List<StorageStack<ItemStorageKey>> getFilteredItems() {
        return filteredItems;
    }

    public int getScrollOffset() {
        return scrollOffset;
    }

    public void setScrollOffset(int offset) {
        // Total rows are ceil(size/9); with 50 items that is 6 rows, so the maximum is 6-5=1 and
        // any request is clamped to 0..1. An empty or short list gives a maximum of 0.
        int max = Math.max(0, (int) Math.ceil(filteredItems.size() / 9.0) - VISIBLE_ROWS);
        scrollOffset = Math.max(0, Math.min(offset, max));
    }

    public int getMaxScrollOffset() {
        return Math.max(0, (int) Math.ceil(filteredItems.size() / 9.0) - VISIBLE_ROWS);
    }

    public String getSearchText() {
        return searchText;
    }

    public void setSearchText(String text) {
        this.searchText = text.toLowerCase();
        // The filtered list's length changes with the query, so the view goes back to the top.
        this.scrollOffset = 0;
        applyFilter();
    }

    public TerminalMenu.SortMode getSortMode() {
        return sortMode;
    }

    public void toggleSortMode() {
        // Only two modes exist, so this flips between them; the packet carries both mode and
        // direction so the server gets the full setting.
        sortMode = sortMode == TerminalMenu.SortMode.NAME ? TerminalMenu.SortMode.COUNT : TerminalMenu.SortMode.NAME;
        PacketDistributor.sendToServer(new TerminalSortPacket(sortMode, sortAscending));
        applyFilter();
    }

    public boolean isSortAscending() {
        return sortAscending;
    }

    public void toggleSortDirection() {
        sortAscending = !sortAscending;
        PacketDistributor.sendToServer(new TerminalSortPacket(sortMode, sortAscending));
        applyFilter();
    }

    /**
     * While true, applyFilter keeps the current row order and only refreshes counts; clearing it
     * rebuilds the order.
     */
    private boolean frozen = false;

    public void setFrozen(boolean f) {
        // Setting the same value again does nothing, which avoids a needless re-sort.
        if (frozen == f) return;
        frozen = f;
        if (!frozen) applyFilter();
    }

    public boolean isFrozen() {
        return frozen;
    }

    // Keeps the current order while frozen, only updating the displayed counts.
    private void refreshFrozenCounts() {
        // Counts are summed per key, so repeated keys in networkItems add up.
        Map<ItemStorageKey, Long> counts = new HashMap<>();
        for (StorageStack<ItemStorageKey> s : networkItems) {
            counts.merge(s.resource(), s.count(), Long::sum);
        }
        List<StorageStack<ItemStorageKey>> updated = new ArrayList<>(filteredItems.size());
        for (StorageStack<ItemStorageKey> prev : filteredItems) {
            // A key gone from the network stays in place with count 0, and keys newly added to
            // networkItems do not appear until unfrozen.
            Long c = counts.get(prev.resource());
            updated.add(new StorageStack(prev.resource(), c == null ? 0L : c));
        }
        filteredItems = updated;
    }

    private void applyFilter() {
        if (frozen) {
            refreshFrozenCounts();
            return;
        }
        // Copied so that removal and sorting leave networkItems untouched.
        filteredItems = new ArrayList<>(networkItems);
        if (!searchText.isEmpty()) {
            // Each key is matched through a one-item stack built from it.
            filteredItems.removeIf(s -> !TerminalSearch.matches(s.resource().toStack(1), searchText));
        }
        // Name order uses the display string's natural String order, which is case-sensitive.
        Comparator<StorageStack<ItemStorageKey>> cmp = sortMode == TerminalMenu.SortMode.COUNT
                ? Comparator.comparingLong(StorageStack::count)
                : Comparator.comparing(s -> s.resource().toStack(1).getHoverName().getString());
        // Reversal applies only to this inner comparator, so the zero-count and favorite rules
        // below hold in both directions.
        if (!sortAscending) cmp = cmp.reversed();
        final Comparator<StorageStack<ItemStorageKey>> finalCmp = cmp;
        // Empty (craftable-only) entries go last, favorites first, then the chosen sort.
        filteredItems.sort((a, b) -> {
            // For example, a zero-count favorite still sorts after every stored non-favorite, and
            // among stored entries a favorite precedes a non-favorite.
            if (a.count() == 0 && b.count() != 0) return 1;
            if (a.count() != 0 && b.count() == 0) return -1;
            boolean favA = TerminalMenu.isClientFavorite(a.resource());
            boolean favB = TerminalMenu.isClientFavorite(b.resource());
            if (favA && !favB) return -1;
            if (!favA && favB) return 1;
            return finalCmp.compare(a, b);
        });
    }

    @Nullable
    public StorageStack<ItemStorageKey> getStackAtGridPos(int gridIndex) {
        // For example, scrollOffset 2 and gridIndex 4 give index 22; indices outside the list give
        // null.
        int idx = scrollOffset * 9 + gridIndex;
        return (idx >= 0 && idx < filteredItems.size()) ? filteredItems.get(idx) : null;
    }

    @Nullable
    public CableBlockEntity getCableEntity() {
        return cable;
    }

    public Direction getFace() {
        return face;
    }

    @Nullable
    public TerminalCablePart getPart() {
        return part;
    }

    private Collection<StorageStack<ItemStorageKey>> getNetworkItemsFromCable() {
        // Yields an empty list with no cable, no network or an inactive network.
        if (cable == null) return Collections.emptyList();
        INetwork network = cable.getNetwork();
        if (network == null || !network.isActive()) return Collections.emptyList();
        return network.getStorage().getStored(ItemStorageChannel.INSTANCE);
    }

    @Override
    @Nullable
    public INetwork getNetwork() {
        return cable != null ? cable.getNetwork() : null;
    }

    @Override
    public void sendUpdateToPlayer(ServerPlayer serverPlayer) {
        sendUpdatePacket(serverPlayer, this);
    }

    /**
     * Builds the server payload from a copy of the stored stacks. Each non-empty craftable item
     * whose key is not stored is appended with count 0 so it can still be shown, and every
     * craftable key, stored or not, goes into craftKeys. An inactive network sends an empty list
     * and no craftables.
     */
    public static void sendUpdatePacket(ServerPlayer player, TerminalPartMenu menu) {
        Collection<StorageStack<ItemStorageKey>> items = menu.getNetworkItemsFromCable();
        List<StorageStack<ItemStorageKey>> all = new ArrayList<>(items);
        Set<ItemStorageKey> craftKeys = new HashSet<>();
        INetwork net = menu.getNetwork();
        if (net != null && net.isActive()) {
            // Set of stored keys used to skip craftables that already have a stored entry.
            Set<ItemStorageKey> storedKeys = new HashSet<>();
            for (StorageStack<ItemStorageKey> s : items) storedKeys.add(s.resource());
            for (ItemStack craftable : net.getCrafting().getCraftableItems()) {
                if (!craftable.isEmpty()) {
                    ItemStorageKey key = ItemStorageKey.of(craftable);
                    craftKeys.add(key);
                    if (!storedKeys.contains(key)) {
                        all.add(new StorageStack<>(key, 0L));
                    }
                }
            }
        }
        PacketDistributor.sendToPlayer(player, new TerminalUpdatePacket(all, craftKeys));
    }

    @Override
    public void broadcastChanges() {
        super.broadcastChanges();
        // Runs only on the server while the cable block entity is still present.
        if (cable != null && !cable.isRemoved() && cable.getLevel() != null && !cable.getLevel().isClientSide) {
            // Throttled to one packet every 10 game ticks, and only to players whose open menu is
            // this instance.
            if (cable.getLevel().getGameTime() % 10 == 0) {
                for (Player p : cable.getLevel().players()) {
                    if (p.containerMenu == this && p instanceof ServerPlayer sp) {
                        sendUpdatePacket(sp, this);
                    }
                }
            }
        }
    }

    @Override
    public boolean stillValid(Player player) {
        // A menu whose cable could not be found closes at once.
        if (cable == null) {
            return false;
        }
        // evaluate falls back to true when there is no level. The squared distance must be under
        // 64, meaning within 8 blocks of the block's center.
        boolean inRange = ContainerLevelAccess.create(cable.getLevel(), cable.getBlockPos())
                .evaluate((level, pos) -> player.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5) < 64.0, true);
        if (!inRange) return false;
        INetwork net = cable.getNetwork();
        // Without a network only range is checked; with one the player needs both read and item
        // permissions.
        if (net != null) {
            SecurityPermissions perms = net.getPermissions(player);
            if (!perms.read() || !perms.items()) return false;
        }
        return true;
    }

    /**
     * Every slot is a player slot, so a shift-click always tries to move that stack into the
     * network. It returns a copy of the stack as it was before the move when anything was
     * inserted, and EMPTY otherwise. That includes a missing cable, an inactive network or no
     * write permission. Vanilla click handling calls this again while the returned stack is
     * non-empty and the slot still holds the same item, so a partial insert is retried until
     * nothing more fits.
     */
    public ItemStack quickMoveStack(Player player, int index) {
        Slot slot = this.slots.get(index);
        if (slot != null && slot.hasItem()) {
            ItemStack current = slot.getItem();
            ItemStack result = current.copy();
            if (cable != null) {
                INetwork network = cable.getNetwork();
                if (network != null && network.isActive()) {
                    if (!network.getPermissions(player).write()) return ItemStack.EMPTY;
                    ItemStorageKey key = ItemStorageKey.of(current);
                    // EXECUTE commits the insert, and the returned amount is how much the slot is
                    // reduced by.
                    long inserted = network.getStorage().insert(ItemStorageChannel.INSTANCE, key, current.getCount(), Action.EXECUTE);
                    if (inserted > 0) {
                        current.shrink((int) inserted);
                        if (current.isEmpty()) {
                            slot.set(ItemStack.EMPTY);
                        } else {
                            slot.setChanged();
                        }
                        // Sends the new contents at once instead of waiting for the next ten-tick
                        // broadcast.
                        if (player instanceof ServerPlayer sp) {
                            sendUpdatePacket(sp, this);
                        }
                        return result;
                    }
                }
            }
            return ItemStack.EMPTY;
        }
        return ItemStack.EMPTY;
    }

    /**
     * Server-side factory that passes the cable, face and part to a new menu and gives it a
     * translated title.
     */
    public static class PartMenuProvider implements MenuProvider {

        private final CableBlockEntity cable;
        private final Direction face;
        private final TerminalCablePart part;

        public PartMenuProvider(CableBlockEntity cable, Direction face, TerminalCablePart part) {
            this.cable = cable;
            this.face = face;
            this.part = part;
        }

        @Override
        public Component getDisplayName() {
            return Component.translatable("item.great_storage.terminal_part");
        }

        @Nullable
        @Override
        public AbstractContainerMenu createMenu(int id, Inventory inv, Player player) {
            return new TerminalPartMenu(id, inv, cable, face, part);
        }
    }
}
