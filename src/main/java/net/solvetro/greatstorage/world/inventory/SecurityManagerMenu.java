/*
 * Container menu for a security manager block. It holds nine card slots, then 27 player inventory
 * slots, then 9 hotbar slots. On the server the card slots use the block entity's card handler. On
 * the client they use a local handler that only accepts bound security cards. On every tenth
 * broadcastChanges call, the server flattens the block entity's card entries and default policy
 * into a SecuritySyncPacket for the viewing player. The client stores that data through applySync,
 * and the screen reads it back through the client accessors. Shift-click moves bound cards between
 * the player slots and the card slots.
 */
package net.solvetro.greatstorage.world.inventory;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.solvetro.greatstorage.api.network.INetwork;
import net.solvetro.greatstorage.api.security.SecurityPermissions;
import net.solvetro.greatstorage.block.entity.SecurityManagerBlockEntity;
import net.solvetro.greatstorage.init.GreatStorageModMenus;
import net.solvetro.greatstorage.item.SecurityCardItem;
import net.solvetro.greatstorage.network.packet.SecuritySyncPacket;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.ItemStackHandler;
import net.neoforged.neoforge.items.SlotItemHandler;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Security Manager menu: 9 card slots followed by the player inventory and hotbar.
 */
public class SecurityManagerMenu extends AbstractContainerMenu {

    public static final int CARD_SLOTS = 9;

    // Slot range for shift-click from player inv → quick-move into card slots
    private static final int PLAYER_INV_START = 9;   // after the 9 card slots
    /**
     * Slot index bounds are exclusive: main inventory is menu slots 9..35 and the hotbar is
     * 36..44, so 45 is one past the last slot.
     */
    private static final int PLAYER_INV_END   = 36;
    private static final int HOTBAR_END       = 45;

    public static final int GUI_WIDTH  = 220;

    public static final int LIST_X     = 6;
    /**
     * Card slot i sits at y = LIST_Y + i * ROW_H + 1, so slot 2 lands at 58 + 36 + 1 = 95.
     */
    public static final int LIST_Y     = 58;
    public static final int ROW_H      = 18;
    public static final int PERM_BTN_X = 78;

    /**
     * The inventory starts at 236 and its three 18 px rows end at 290, leaving a 4 px gap before
     * the hotbar at 294.
     */
    public static final int INV_X      = 29;
    public static final int INV_Y      = 236;
    public static final int HOTBAR_Y   = 294;
    public static final int GUI_HEIGHT = 319;

    @Nullable
    private final SecurityManagerBlockEntity blockEntity;

    /** Tick counter for periodic broadcastChanges → syncPacket. */
    private int syncTick = 0;

    /**
     * Client-side sync state, populated by
     * {@link net.solvetro.greatstorage.network.packet.SecuritySyncPacket}.
     */
    private SecurityPermissions clientDefaultPolicy = SecurityPermissions.DEFAULT;
    private final List<SecurityManagerBlockEntity.CardEntry> clientCardEntries =
            new ArrayList<>();

    /** Client-side constructor (no BE). */
    public SecurityManagerMenu(int containerId, Inventory playerInv, RegistryFriendlyByteBuf buf) {
        // The buffer is not read, so a client menu has no block entity: it gets the dummy card
        // slots, stillValid always returns true, and broadcastChanges sends nothing.
        this(containerId, playerInv, (SecurityManagerBlockEntity) null);
    }

    public SecurityManagerMenu(int containerId, Inventory playerInv,
                               @Nullable SecurityManagerBlockEntity blockEntity) {
        super(GreatStorageModMenus.SECURITY_MANAGER.get(), containerId);
        this.blockEntity = blockEntity;

        /* ── 9 card slots ── */
        if (blockEntity != null) {
            for (int i = 0; i < CARD_SLOTS; i++) {
                // Card slots are added first so menu indices 0..8 match card handler indices 0..8,
                // which quickMoveStack's CARD_SLOTS bounds depend on.
                this.addSlot(new SlotItemHandler(blockEntity.getCardHandler(), i,
                        7, LIST_Y + i * ROW_H + 1));
            }
        } else {
            /* Client-side dummy: accept only bound cards. */
            var dummy = new ItemStackHandler(CARD_SLOTS);
            for (int i = 0; i < CARD_SLOTS; i++) {
                this.addSlot(new SlotItemHandler(dummy, i, 7, LIST_Y + i * ROW_H + 1) {
                    @Override
                    public boolean mayPlace(ItemStack stack) {
                        // This client-side check uses the same bound-card test as the shift-click
                        // branch below.
                        return stack.getItem() instanceof SecurityCardItem
                                && SecurityCardItem.isBound(stack);
                    }
                });
            }
        }

        /* ── player inventory ── */
        for (int row = 0; row < 3; ++row) {
            for (int col = 0; col < 9; ++col) {
                // Container index col + (row + 1) * 9 skips hotbar indices 0..8, so row 0, col 0
                // is inventory index 9 and becomes menu slot 9.
                this.addSlot(new Slot(playerInv, col + (row + 1) * 9,
                        INV_X + col * 18, INV_Y + row * 18));
            }
        }

        /* ── hotbar ── */
        for (int col = 0; col < 9; ++col) {
            // Hotbar container indices 0..8 become menu slots 36..44.
            this.addSlot(new Slot(playerInv, col,
                    INV_X + col * 18, HOTBAR_Y));
        }
    }

    /* ---------------- client sync accessors ---------------- */

    public SecurityPermissions getClientDefaultPolicy() {
        return clientDefaultPolicy;
    }

    public List<SecurityManagerBlockEntity.CardEntry> getClientCardEntries() {
        return clientCardEntries;
    }

    /**
     * The list is refilled in place rather than replaced, so a reference already taken from
     * getClientCardEntries sees the new entries.
     */
    public void applySync(SecurityPermissions defaultPolicy,
                          List<SecurityManagerBlockEntity.CardEntry> entries) {
        this.clientDefaultPolicy = defaultPolicy;
        this.clientCardEntries.clear();
        this.clientCardEntries.addAll(entries);
    }

    /* ---------------- server sync ----------------
     * Every 10 ticks while a player is viewing this menu, push a fresh
     * {@link SecuritySyncPacket} so the client list reflects card
     * insert/eject changes.
     */

    @Override
    public void broadcastChanges() {
        super.broadcastChanges();
        if (blockEntity == null) return;
        // The counter counts broadcastChanges calls, not game ticks: the tenth call passes, resets
        // the counter to zero, and sends.
        if (++syncTick < 10) return;
        syncTick = 0;

        List<SecurityManagerBlockEntity.CardEntry> entries = blockEntity.getCardEntries();
        var defPolicy = blockEntity.getDefaultPolicy();

        /* Flatten the entries into parallel arrays for the packet. */
        int[]   slots       = new int[entries.size()];
        // The arrays are parallel by entry index. Each UUID is split into its high and low 64 bits
        // so the packet carries only primitives and strings.
        long[]  uuidsMost   = new long[entries.size()];
        long[]  uuidsLeast  = new long[entries.size()];
        String[] names      = new String[entries.size()];
        int[]   permMasks   = new int[entries.size()];
        for (int i = 0; i < entries.size(); i++) {
            var e = entries.get(i);
            slots[i]      = e.slot();
            uuidsMost[i]  = e.uuid().getMostSignificantBits();
            uuidsLeast[i] = e.uuid().getLeastSignificantBits();
            names[i]      = e.name();
            permMasks[i]  = e.permissions().toBitmask();
        }

        /* Send to the player whose inventory backs the first player slot. */
        for (var slot : this.slots) {
            // The first Inventory-backed slot is menu slot 9. The loop breaks after it whether or
            // not the owner is a ServerPlayer, so at most one packet is sent per call.
            if (slot.container instanceof Inventory inv) {
                if (inv.player instanceof ServerPlayer sp) {
                    PacketDistributor.sendToPlayer(sp,
                            new SecuritySyncPacket(
                                    this.containerId, defPolicy.toBitmask(),
                                    slots, uuidsMost, uuidsLeast, names, permMasks));
                }
                break;   // one inventory → one player, stop after first
            }
        }
    }

    @Nullable
    public SecurityManagerBlockEntity getBlockEntity() {
        return blockEntity;
    }

    @Override
    public boolean stillValid(Player player) {
        if (this.blockEntity == null) return true;
        // A squared distance of 64 means 8 blocks, measured from the block's centre.
        if (player.distanceToSqr(this.blockEntity.getBlockPos().getX() + 0.5,
                this.blockEntity.getBlockPos().getY() + 0.5,
                this.blockEntity.getBlockPos().getZ() + 0.5) >= 64.0) {
            return false;
        }
        INetwork network = this.blockEntity.getNetwork();
        // With no network attached, no permission check applies and the menu stays open.
        if (network != null && !network.getPermissions(player).security()) return false;
        return true;
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        ItemStack result = ItemStack.EMPTY;
        Slot slot = this.slots.get(index);
        if (!slot.hasItem()) return result;
        ItemStack stack = slot.getItem();
        // The copy is returned to signal that something moved. An EMPTY return means nothing
        // moved.
        result = stack.copy();

        // The card-slot test comes before the inventory and hotbar branches. A bound card anywhere
        // in the player's slots therefore only tries the card slots, and if those are full,
        // nothing moves.
        if (index < CARD_SLOTS) {
            /* card slot → player inv */
            if (!this.moveItemStackTo(stack, PLAYER_INV_START, HOTBAR_END, true)) {
                return ItemStack.EMPTY;
            }
        } else if (stack.getItem() instanceof SecurityCardItem && SecurityCardItem.isBound(stack)) {
            /* player inv → card slots.
             * Only bound cards can enter the slots. */
            if (!this.moveItemStackTo(stack, 0, CARD_SLOTS, false)) {
                // moveItemStackTo checks each card slot's mayPlace, so server-side acceptance is
                // decided by the card handler.
                return ItemStack.EMPTY;
            }
        } else if (index < PLAYER_INV_END) {
            /* player main inv → hotbar */
            if (!this.moveItemStackTo(stack, PLAYER_INV_END, HOTBAR_END, false)) {
                // Non-card items in main inventory (menu slots 9..35) go to the hotbar range
                // 36..44.
                return ItemStack.EMPTY;
            }
        } else {
            /* hotbar → player main inv */
            if (!this.moveItemStackTo(stack, PLAYER_INV_START, PLAYER_INV_END, false)) {
                // Only hotbar slots 36..44 reach this branch, and their items go back to main
                // inventory.
                return ItemStack.EMPTY;
            }
        }

        // moveItemStackTo shrinks the stack in place, so an emptied stack means the source slot
        // must be cleared.
        if (stack.isEmpty()) {
            slot.set(ItemStack.EMPTY);
        } else {
            slot.setChanged();
        }
        return result;
    }
}
