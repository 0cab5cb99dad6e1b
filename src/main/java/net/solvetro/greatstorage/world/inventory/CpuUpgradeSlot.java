/*
 * Slot over a crafting CPU's upgrade handler that accepts only SPEED upgrades, one per slot.
 */
package net.solvetro.greatstorage.world.inventory;

import net.solvetro.greatstorage.item.UpgradeItem;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.ItemStackHandler;
import net.neoforged.neoforge.items.SlotItemHandler;

/**
 * Upgrade slot of the crafting CPU: takes speed upgrades only, one per slot.
 */
public class CpuUpgradeSlot extends SlotItemHandler {

    public CpuUpgradeSlot(ItemStackHandler handler, int index, int x, int y) {
        super(handler, index, x, y);
    }

    @Override
    public boolean mayPlace(ItemStack stack) {
        // super.mayPlace also asks the handler's isItemValid, so both checks must pass.
        return stack.getItem() instanceof UpgradeItem upgrade
                && upgrade.getUpgradeType() == UpgradeItem.Type.SPEED
                && super.mayPlace(stack);
    }

    @Override
    public int getMaxStackSize() {
        // Both overloads return 1, so neither the handler's limit nor the item's stack size can
        // raise it.
        return 1;
    }

    @Override
    public int getMaxStackSize(ItemStack stack) {
        return 1;
    }
}
