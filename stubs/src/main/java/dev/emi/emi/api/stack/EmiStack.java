// Stand-in for the EMI API: a single item stack with an amount.
package dev.emi.emi.api.stack;

import java.util.List;

import net.minecraft.world.item.ItemStack;

/**
 * A concrete class holding only item stacks, whereas EMI's EmiStack is abstract with separate item
 * and fluid kinds.
 */
public class EmiStack implements EmiIngredient {
    public static final EmiStack EMPTY = new EmiStack(ItemStack.EMPTY, 0);

    private final ItemStack stack;
    private final long amount;

    protected EmiStack(ItemStack stack, long amount) {
        this.stack = stack;
        this.amount = amount;
    }

    public static EmiStack of(ItemStack stack) {
        return stack.isEmpty() ? EMPTY : new EmiStack(stack.copy(), stack.getCount());
    }

    public ItemStack getItemStack() {
        return stack.isEmpty() ? ItemStack.EMPTY : stack.copyWithCount((int) amount);
    }

    @Override
    public List<EmiStack> getEmiStacks() {
        return List.of(this);
    }

    @Override
    public long getAmount() {
        return amount;
    }

    @Override
    public boolean isEmpty() {
        return stack.isEmpty() || amount <= 0;
    }

    @Override
    public String toString() {
        return "EmiStack[" + stack + " x" + amount + "]";
    }
}
