/*
 * Menu over a crafting requester's nine filter slots plus the player inventory. The filter slots
 * hold ghost stacks: clicks on them never move real items, but write a copy into the filter
 * handler, and the stack's count becomes the requester's stock quantity. On the server, each
 * broadcastChanges copies each slot's request status into data slots for the screen. Built on the
 * client from a block position; with no requester it uses a local handler and never closes on
 * validity checks.
 */
package net.solvetro.greatstorage.world.inventory;

import javax.annotation.Nullable;

import net.solvetro.greatstorage.block.entity.CraftingRequesterBlockEntity;
import net.solvetro.greatstorage.init.GreatStorageModBlocks;
import net.solvetro.greatstorage.init.GreatStorageModMenus;
import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.ItemStackHandler;
import net.neoforged.neoforge.items.SlotItemHandler;

/**
 * Crafting Requester menu: a 3x3 grid of ghost filter slots. The count of a
 * ghost stack is the stock level the requester keeps: left click with a stack
 * copies it with its full count, right click copies one item or adds one to a
 * matching filter; with an empty hand left click clears and right click takes
 * one away.
 */
public class CraftingRequesterMenu extends AbstractContainerMenu {

    public static final int FILTER_SLOTS = 9;
    public static final int FILTER_X = 63;
    public static final int FILTER_Y = 18;
    public static final int PLAYER_INV_Y = 85;
    public static final int HOTBAR_Y = 143;

    /**
     * Slot indices: filters 0-8, main inventory 9-35, hotbar 36-44, with HOTBAR_END 45 exclusive.
     */
    private static final int PLAYER_INV_START = FILTER_SLOTS;
    private static final int PLAYER_INV_END = PLAYER_INV_START + 27;
    private static final int HOTBAR_END = PLAYER_INV_END + 9;

    @Nullable
    private final CraftingRequesterBlockEntity requester;
    private final ContainerLevelAccess access;
    private final ItemStackHandler filters;
    /** Per-slot status: 0 idle, 1 enough in stock, 2 craft requested, 3 request failed. */
    private final SimpleContainerData status = new SimpleContainerData(FILTER_SLOTS);

    /** Client constructor: [BlockPos]. */
    public CraftingRequesterMenu(int containerId, Inventory playerInv, RegistryFriendlyByteBuf buf) {
        // readRequester consumes the BlockPos from the buffer before the delegating constructor
        // runs.
        this(containerId, playerInv, readRequester(playerInv, buf));
    }

    public CraftingRequesterMenu(int containerId, Inventory playerInv, @Nullable CraftingRequesterBlockEntity requester) {
        super(GreatStorageModMenus.CRAFTING_REQUESTER.get(), containerId);
        this.requester = requester;
        this.access = requester != null && requester.getLevel() != null
                ? ContainerLevelAccess.create(requester.getLevel(), requester.getBlockPos())
                : ContainerLevelAccess.NULL;
        // The local handler keeps the client's slot indices the same as the server's when the
        // block entity is missing.
        this.filters = requester != null ? requester.getFilterHandler() : new ItemStackHandler(FILTER_SLOTS);

        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 3; col++) {
                // Row-major filter index; row 1, col 2 is filter 5 at (99, 36).
                addSlot(new SlotItemHandler(filters, col + row * 3, FILTER_X + col * 18, FILTER_Y + row * 18) {
                    @Override
                    public boolean mayPickup(Player player) {
                        // Stops vanilla pickup paths from taking the ghost stack out as a real
                        // item.
                        return false;
                    }
                });
            }
        }
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                // Main inventory indices 9-35, at x 9.
                addSlot(new Slot(playerInv, col + (row + 1) * 9, 9 + col * 18, PLAYER_INV_Y + row * 18));
            }
        }
        for (int col = 0; col < 9; col++) {
            addSlot(new Slot(playerInv, col, 9 + col * 18, HOTBAR_Y));
        }

        // Syncs the nine status values to the client.
        addDataSlots(status);
    }

    @Nullable
    private static CraftingRequesterBlockEntity readRequester(Inventory inv, RegistryFriendlyByteBuf buf) {
        BlockPos pos = buf.readBlockPos();
        return inv.player.level().getBlockEntity(pos) instanceof CraftingRequesterBlockEntity be ? be : null;
    }

    public int getSlotStatus(int slot) {
        // Indices outside 0-8 read as 0, the idle status.
        return slot >= 0 && slot < FILTER_SLOTS ? status.get(slot) : 0;
    }

    @Override
    public void broadcastChanges() {
        if (requester != null) {
            for (int i = 0; i < FILTER_SLOTS; i++) {
                // Copied before super.broadcastChanges so the same call sends the new statuses.
                status.set(i, requester.getSlotStatus(i));
            }
        }
        super.broadcastChanges();
    }

    @Override
    public void clicked(int slotId, int button, ClickType clickType, Player player) {
        // Clicks outside the filter grid, including the -999 outside-window click, get vanilla
        // handling.
        if (slotId < 0 || slotId >= FILTER_SLOTS) {
            super.clicked(slotId, button, clickType, player);
            return;
        }
        // Swap, throw, clone and drag clicks on a filter slot are ignored, so they cannot put in
        // or take out items.
        if (clickType != ClickType.PICKUP && clickType != ClickType.QUICK_MOVE) return;

        // The carried stack is only copied and never shrunk, so the player keeps it.
        ItemStack carried = getCarried();
        ItemStack current = filters.getStackInSlot(slotId);
        ItemStack next;
        // Shift-click clears the filter.
        if (clickType == ClickType.QUICK_MOVE) {
            next = ItemStack.EMPTY;
        } else if (!carried.isEmpty()) {
            if (button == 1) {
                // Right-click with a matching stack raises the count by one, capped at the item's
                // max: 5 becomes 6, and 64 stays 64. A different item replaces the filter with a
                // count of 1.
                next = ItemStack.isSameItemSameComponents(current, carried)
                        ? current.copyWithCount(Math.min(current.getCount() + 1, current.getMaxStackSize()))
                        : carried.copyWithCount(1);
            } else {
                // Left-click copies the whole carried stack, so carrying 32 sets a stock level of
                // 32.
                next = carried.copy();
            }
        } else if (button == 1 && current.getCount() > 1) {
            // Empty-hand right-click lowers the count by one, 3 to 2; at a count of 1 it falls
            // through to the clear below.
            next = current.copyWithCount(current.getCount() - 1);
        } else {
            next = ItemStack.EMPTY;
        }
        setFilter(slotId, next);
    }

    /** Sets a ghost filter and the stock level it stands for. */
    private void setFilter(int slot, ItemStack stack) {
        // The requester's quantity is only written for non-empty stacks; clearing a slot only
        // changes the handler.
        filters.setStackInSlot(slot, stack);
        if (requester != null && !stack.isEmpty()) {
            requester.setQuantity(slot, stack.getCount());
        }
    }

    @Override
    public boolean stillValid(Player player) {
        // With a block, the player must be in reach, and on a network must also hold the blocks
        // permission.
        if (access == ContainerLevelAccess.NULL || requester == null) return true;
        if (!stillValid(access, player, GreatStorageModBlocks.CRAFTING_REQUESTER.get())) return false;
        var network = requester.getNetwork();
        return network == null || network.getPermissions(player).blocks();
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        // Filter indices give EMPTY; player stacks only move between the main inventory and the
        // hotbar and never into the filters.
        if (index < FILTER_SLOTS) return ItemStack.EMPTY;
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
