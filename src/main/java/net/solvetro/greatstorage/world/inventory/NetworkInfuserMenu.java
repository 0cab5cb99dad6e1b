/*
 * Builds the container menu for the network infuser block: three machine slots backed by the block
 * entity's item handlers, then 27 player-inventory slots and 9 hotbar slots. The server
 * constructor gets the block entity directly, while the client constructor reads a block position
 * from the buffer and looks the block entity up in its own level. Each broadcastChanges copies
 * progress and total process time into two data slots, which the client reads back through the
 * getters. Shift-clicks route stacks between machine and player slots, and stillValid combines a
 * distance check with the network's block permission.
 */
package net.solvetro.greatstorage.world.inventory;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import net.solvetro.greatstorage.block.entity.NetworkInfuserBlockEntity;
import net.solvetro.greatstorage.init.GreatStorageModBlocks;
import net.solvetro.greatstorage.init.GreatStorageModMenus;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.ItemStackHandler;
import net.neoforged.neoforge.items.SlotItemHandler;

/**
 * Network Infuser menu: 3 machine slots (input / output / catalyst),
 * 3×9 player inventory, 9 hotbar.
 */
public class NetworkInfuserMenu extends AbstractContainerMenu {

    // Slot index constants
    private static final int INPUT_SLOT    = 0;
    private static final int OUTPUT_SLOT   = 1;
    private static final int CATALYST_SLOT = 2;
    private static final int PLAYER_INV_START = 3;
    /**
     * The first hotbar slot sits at menu index 30 (3 machine slots + 27 inventory slots), and the
     * hotbar ends at 39 (3 + 36).
     */
    private static final int PLAYER_INV_END   = 30; // exclusive
    private static final int HOTBAR_END       = 39; // exclusive

    @Nullable
    private final NetworkInfuserBlockEntity infuser;
    private final ContainerLevelAccess access;
    /**
     * Index 0 holds process progress and index 1 holds total process time; addDataSlots registers
     * both so the server values reach the client.
     */
    private final SimpleContainerData data = new SimpleContainerData(2);

    // ── Client constructor (from network) ──────────────────────
    public NetworkInfuserMenu(int containerId, Inventory playerInv, RegistryFriendlyByteBuf buf) {
        super(GreatStorageModMenus.NETWORK_INFUSER.get(), containerId);
        var pos = buf.readBlockPos();
        var be = playerInv.player.level().getBlockEntity(pos);
        // If the position holds no infuser, the menu uses NULL access and detached handlers, so
        // slot indices still line up with the server's menu.
        if (be instanceof NetworkInfuserBlockEntity infuserBe) {
            this.infuser = infuserBe;
            this.access = ContainerLevelAccess.create(infuserBe.getLevel(), infuserBe.getBlockPos());
        } else {
            this.infuser = null;
            this.access = ContainerLevelAccess.NULL;
        }
        addSlotsAndData(playerInv);
    }

    // ── Server constructor ─────────────────────────────────────
    public NetworkInfuserMenu(int containerId, Inventory playerInv, NetworkInfuserBlockEntity infuser) {
        super(GreatStorageModMenus.NETWORK_INFUSER.get(), containerId);
        this.infuser = infuser;
        this.access = ContainerLevelAccess.create(infuser.getLevel(), infuser.getBlockPos());
        addSlotsAndData(playerInv);
    }

    private void addSlotsAndData(Inventory playerInv) {
        // Without a block entity, each machine slot gets its own one-slot handler that holds only
        // local contents.
        var inputHandler = infuser != null ? infuser.getInputHandler() : new ItemStackHandler(1);
        var outputHandler = infuser != null ? infuser.getOutputHandler() : new ItemStackHandler(1);
        var catalystHandler = infuser != null ? infuser.getCatalystHandler() : new ItemStackHandler(1);

        // Machine slots: input at x=44, output at x=116, catalyst at x=44
        this.addSlot(new SlotItemHandler(inputHandler, 0, 44, 35));
        // The output slot refuses every insert, so items can only be taken out of it.
        this.addSlot(new SlotItemHandler(outputHandler, 0, 116, 35) {
            @Override
            public boolean mayPlace(ItemStack stack) {
                return false;
            }
        });
        this.addSlot(new SlotItemHandler(catalystHandler, 0, 44, 63));

        // Player inventory (3 × 9) at y=102
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                // Player inventory index col + (row + 1) * 9 skips hotbar indices 0–8; for
                // example, row 0, col 0 maps to inventory index 9 at x=8, y=102.
                this.addSlot(new Slot(playerInv, col + (row + 1) * 9, 8 + col * 18, 102 + row * 18));
            }
        }
        // Hotbar at y=160
        for (int col = 0; col < 9; col++) {
            this.addSlot(new Slot(playerInv, col, 8 + col * 18, 160));
        }

        this.addDataSlots(data);
    }

    @Override
    public void broadcastChanges() {
        // With no infuser, the data slots keep their last values, which start at 0.
        if (infuser != null) {
            data.set(0, infuser.getProcessProgress());
            data.set(1, infuser.getProcessTime());
        }
        super.broadcastChanges();
    }

    public int getProgress() { return data.get(0); }
    public int getProcessTime() { return data.get(1); }
    public float getProgressPercent() {
        int time = getProcessTime();
        // Progress 50 of time 200 gives 0.25, and a time of 0 yields 0 instead of dividing by
        // zero.
        return time > 0 ? (float) getProgress() / time : 0f;
    }

    @Override
    public boolean stillValid(@Nonnull Player player) {
        // A menu opened without a resolved infuser never closes on its own.
        if (access == ContainerLevelAccess.NULL || infuser == null) return true;
        if (!stillValid(access, player, GreatStorageModBlocks.NETWORK_INFUSER.get()))
            return false;
        var network = infuser.getNetwork();
        // A null network skips the permission check, so only the distance test applies.
        return network == null || network.getPermissions(player).blocks();
    }

    @Override
    @Nonnull
    public ItemStack quickMoveStack(@Nonnull Player player, int index) {
        ItemStack result = ItemStack.EMPTY;
        Slot slot = this.slots.get(index);
        if (slot == null || !slot.hasItem()) return result;

        ItemStack current = slot.getItem();
        result = current.copy();

        // Machine-slot stacks go to player slots 3–38, filled from the end (reverse), which tries
        // the hotbar before the main inventory.
        if (index == OUTPUT_SLOT || index == INPUT_SLOT || index == CATALYST_SLOT) {
            if (!this.moveItemStackTo(current, PLAYER_INV_START, HOTBAR_END, true))
                return ItemStack.EMPTY;
        } else {
            // Player -> machine slots (try catalyst, then input)
            if (!this.moveItemStackTo(current, CATALYST_SLOT, CATALYST_SLOT + 1, false)
                    && !this.moveItemStackTo(current, INPUT_SLOT, INPUT_SLOT + 1, false)) {
                // main inventory <-> hotbar
                if (index < PLAYER_INV_END) {
                    // Neither machine slot accepted the stack, so main-inventory stacks move to
                    // the hotbar and hotbar stacks move to the main inventory.
                    if (!this.moveItemStackTo(current, PLAYER_INV_END, HOTBAR_END, false))
                        return ItemStack.EMPTY;
                } else {
                    if (!this.moveItemStackTo(current, PLAYER_INV_START, PLAYER_INV_END, false))
                        return ItemStack.EMPTY;
                }
            }
        }

        // An emptied source slot is cleared, and a partly moved slot is marked changed so the
        // change is saved and synced.
        if (current.isEmpty()) {
            slot.set(ItemStack.EMPTY);
        } else {
            slot.setChanged();
        }
        return result;
    }
}
