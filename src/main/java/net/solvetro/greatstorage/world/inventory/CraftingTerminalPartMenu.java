/*
 * A crafting terminal menu bound to a terminal part on one face of a cable block entity, not to a
 * standalone terminal block. On the server, the menu copies the part's saved 3x3 crafting grid in
 * when it opens and writes it back when it closes. On the client, it rebuilds the cable, face, row
 * count and sort settings from the opening packet. Every 10 game ticks the server pushes the cable
 * network's items to each player viewing this menu, together with craftable items shown at count
 * zero. The menu stays valid only while the player is within 8 blocks and, if a network exists,
 * holds read and items permissions.
 */
package net.solvetro.greatstorage.world.inventory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

import net.solvetro.greatstorage.api.network.INetwork;
import net.solvetro.greatstorage.api.security.SecurityPermissions;
import net.solvetro.greatstorage.api.storage.StorageStack;
import net.solvetro.greatstorage.block.entity.CableBlockEntity;
import net.solvetro.greatstorage.cable.part.CraftingTerminalCablePart;
import net.solvetro.greatstorage.init.GreatStorageModMenus;
import net.solvetro.greatstorage.network.packet.TerminalUpdatePacket;
import net.solvetro.greatstorage.storage.channel.ItemStorageChannel;
import net.solvetro.greatstorage.storage.channel.ItemStorageKey;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.NonNullList;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.network.PacketDistributor;

public class CraftingTerminalPartMenu extends CraftingTerminalMenu {

    @Nullable
    private final CableBlockEntity cable;
    private final Direction face;
    @Nullable
    private final CraftingTerminalCablePart part;

    /** Client constructor (from packet buf) */
    public CraftingTerminalPartMenu(int containerId, Inventory playerInv, RegistryFriendlyByteBuf buf) {
        // Java evaluates arguments left to right, so the buffer is read as block position, face,
        // row count, sort mode, then ascending flag, and reordering these arguments would misread
        // it. The part is always null on the client, and the cable is null if no cable block
        // entity sits at the position.
        this(GreatStorageModMenus.CRAFTING_TERMINAL_PART.get(), containerId, playerInv,
                readCable(playerInv, buf), readFace(buf), null, playerInv.player.level(),
                buf.readVarInt(), buf.readEnum(TerminalMenu.SortMode.class), buf.readBoolean());
    }

    /** Server constructor (from part provider) */
    public CraftingTerminalPartMenu(int containerId, Inventory playerInv, CableBlockEntity cable, Direction face, CraftingTerminalCablePart part) {
        this(GreatStorageModMenus.CRAFTING_TERMINAL_PART.get(), containerId, playerInv, cable, face,
                part, cable.getLevel(), part.getDisplayRows(), part.getSortMode(),
                part.isSortAscending());
        // Only non-empty saved slots are copied in, and each stack is copied so the live grid
        // never shares stack instances with the part's stored list; this assumes the part's list
        // holds at least 9 entries.
        var saved = part.getCraftSlots();
        for (int i = 0; i < 9; i++) {
            if (!saved.get(i).isEmpty()) {
                setCraftSlot(i, saved.get(i).copy());
            }
        }
    }

    private CraftingTerminalPartMenu(MenuType<?> type, int containerId, Inventory playerInv,
                                      @Nullable CableBlockEntity cable, Direction face,
                                      @Nullable CraftingTerminalCablePart part, Level level,
                                      int displayRows, TerminalMenu.SortMode sortMode, boolean sortAscending) {
        // The superclass gets no terminal; this class supplies the network through getNetwork and
        // saves the grid through onRemovedNoTerminal instead.
        super(type, containerId, playerInv, null, level, displayRows);
        this.cable = cable;
        this.face = face;
        this.part = part;
        // These superclass fields are set after super returns, so they hold the part's values on
        // the server and the packet's values on the client.
        this.sortMode = sortMode;
        this.sortAscending = sortAscending;
    }

    @Nullable
    private static CableBlockEntity readCable(Inventory inv, RegistryFriendlyByteBuf buf) {
        BlockPos pos = buf.readBlockPos();
        // Returns null for any other block entity or none at all, which makes stillValid close the
        // menu.
        if (inv.player.level().getBlockEntity(pos) instanceof CableBlockEntity cableEntity) {
            return cableEntity;
        }
        return null;
    }

    private static Direction readFace(RegistryFriendlyByteBuf buf) {
        return buf.readEnum(Direction.class);
    }

    @Nullable
    public CableBlockEntity getCableEntity() {
        return cable;
    }

    public Direction getFace() {
        return face;
    }

    @Nullable
    public CraftingTerminalCablePart getPart() {
        return part;
    }

    /**
     * Yields an empty list when there is no cable, no network or an inactive network, so updates
     * still send a packet rather than failing.
     */
    private Collection<StorageStack<ItemStorageKey>> getNetworkItemsFromCable() {
        if (cable == null) return Collections.emptyList();
        INetwork network = cable.getNetwork();
        if (network != null && network.isActive()) {
            return network.getStorage().getStored(ItemStorageChannel.INSTANCE);
        }
        return Collections.emptyList();
    }

    @Override
    @Nullable
    public INetwork getNetwork() {
        return cable != null ? cable.getNetwork() : null;
    }

    @Override
    public void sendUpdateToPlayer(ServerPlayer player) {
        // Example: the network stores cobblestone x64 and can craft cobblestone and torches, so
        // the packet lists cobblestone x64 and torch x0, and both keys go into craftKeys. Stored
        // keys are gathered into a set first so each craftable check is a hash lookup.
        var stored = getNetworkItemsFromCable();
        List<StorageStack<ItemStorageKey>> all = new ArrayList<>(stored);
        Set<ItemStorageKey> craftKeys = new HashSet<>();
        var net = getNetwork();
        if (net != null && net.isActive()) {
            Set<ItemStorageKey> storedKeys = new HashSet<>();
            for (var s : stored) {
                storedKeys.add(s.resource());
            }
            for (var craftable : net.getCrafting().getCraftableItems()) {
                // Empty stacks are skipped so no blank entry or key is sent.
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
        if (cable != null && !cable.isRemoved() && cable.getLevel() != null && !cable.getLevel().isClientSide) {
            // Throttles the full sync to once every 10 game ticks, and it runs only on the server
            // while the cable still exists. Every player in the level is scanned, but only those
            // whose open menu is this exact instance receive the update.
            if (cable.getLevel().getGameTime() % 10 == 0) {
                for (var p : cable.getLevel().players()) {
                    if (p.containerMenu == this && p instanceof ServerPlayer sp) {
                        sendUpdateToPlayer(sp);
                    }
                }
            }
        }
    }

    @Override
    protected void onRemovedNoTerminal(Player player) {
        if (part != null) {
            // All 9 slots are saved, empty ones included, so the part's grid mirrors the menu
            // exactly on close; setChanged marks the cable block entity so the grid is persisted.
            var saved = NonNullList.withSize(9, ItemStack.EMPTY);
            for (int i = 0; i < 9; i++) {
                saved.set(i, getCraftSlot(i).copy());
            }
            part.setCraftSlots(saved);
            if (cable != null) {
                cable.setChanged();
            }
        } else {
            // On the client the part is always null, so the superclass handling runs there.
            super.onRemovedNoTerminal(player);
        }
    }

    @Override
    public boolean stillValid(Player player) {
        if (cable == null) return false;
        // 64.0 is a squared distance, so the player must be within 8 blocks of the cable block's
        // center.
        boolean inRange = ContainerLevelAccess.create(cable.getLevel(), cable.getBlockPos())
                .evaluate((level, pos) -> player.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5) < 64.0, true);
        if (!inRange) return false;
        INetwork net = cable.getNetwork();
        // Without a network the permission check is skipped; otherwise both read and items
        // permissions are required.
        if (net != null) {
            SecurityPermissions perms = net.getPermissions(player);
            if (!perms.read() || !perms.items()) return false;
        }
        return true;
    }

    /**
     * Server-side factory for opening the menu; each createMenu call builds a fresh menu that
     * loads the part's saved grid, titled by a translation key.
     */
    public static class PartMenuProvider implements MenuProvider {

        private final CableBlockEntity cable;
        private final Direction face;
        private final CraftingTerminalCablePart part;

        public PartMenuProvider(CableBlockEntity cable, Direction face, CraftingTerminalCablePart part) {
            this.cable = cable;
            this.face = face;
            this.part = part;
        }

        @Override
        public Component getDisplayName() {
            return Component.translatable("item.great_storage.crafting_terminal_part");
        }

        @Nullable
        @Override
        public AbstractContainerMenu createMenu(int id, Inventory inv, Player player) {
            return new CraftingTerminalPartMenu(id, inv, cable, face, part);
        }
    }
}
