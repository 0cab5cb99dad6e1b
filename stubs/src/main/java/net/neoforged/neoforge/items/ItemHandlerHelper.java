// Stand-in for NeoForge's net.neoforged.neoforge.items.ItemHandlerHelper: inserting stacks into item handlers.
package net.neoforged.neoforge.items;

import net.minecraft.world.item.ItemStack;

public final class ItemHandlerHelper {
    private ItemHandlerHelper() {
    }

    /** Inserts into slots that already hold the same item first, then into empty slots; returns the remainder. */
    public static ItemStack insertItemStacked(IItemHandler inventory, ItemStack stack, boolean simulate) {
        if (inventory == null || stack.isEmpty()) return stack;
        // Decides stackability by max stack size alone, where NeoForge uses ItemStack.isStackable,
        // which also treats a damaged item as unstackable.
        if (stack.getMaxStackSize() <= 1) {
            return insertItem(inventory, stack, simulate);
        }
        int slots = inventory.getSlots();
        for (int i = 0; i < slots && !stack.isEmpty(); i++) {
            ItemStack inSlot = inventory.getStackInSlot(i);
            if (!inSlot.isEmpty() && ItemStack.isSameItemSameComponents(inSlot, stack)) {
                stack = inventory.insertItem(i, stack, simulate);
            }
        }
        for (int i = 0; i < slots && !stack.isEmpty(); i++) {
            if (inventory.getStackInSlot(i).isEmpty()) {
                stack = inventory.insertItem(i, stack, simulate);
            }
        }
        return stack;
    }

    /**
     * NeoForge's insertItem helper is public; here callers can reach only insertItemStacked.
     */
    private static ItemStack insertItem(IItemHandler dest, ItemStack stack, boolean simulate) {
        if (dest == null || stack.isEmpty()) return stack;
        for (int i = 0; i < dest.getSlots() && !stack.isEmpty(); i++) {
            stack = dest.insertItem(i, stack, simulate);
        }
        return stack;
    }
}
