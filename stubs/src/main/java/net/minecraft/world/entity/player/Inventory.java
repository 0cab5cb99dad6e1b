// Stand-in for Minecraft's net.minecraft.world.entity.player.Inventory: a player's 36 main slots (0-8 hotbar), 4 armour slots and offhand.
package net.minecraft.world.entity.player;

import java.util.List;

import net.minecraft.core.NonNullList;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

public class Inventory implements Container {
    public static final int INVENTORY_SIZE = 36;
    public static final int SELECTION_SIZE = 9;

    public final NonNullList<ItemStack> items = NonNullList.withSize(INVENTORY_SIZE, ItemStack.EMPTY);
    public final NonNullList<ItemStack> armor = NonNullList.withSize(4, ItemStack.EMPTY);
    public final NonNullList<ItemStack> offhand = NonNullList.withSize(1, ItemStack.EMPTY);
    private final List<NonNullList<ItemStack>> compartments = List.of(items, armor, offhand);
    public int selected;
    public final Player player;

    public Inventory(Player player) {
        this.player = player;
    }

    public ItemStack getSelected() {
        return selected >= 0 && selected < SELECTION_SIZE ? items.get(selected) : ItemStack.EMPTY;
    }

    /**
     * Puts as much of {@code stack} as fits into the inventory (onto matching stacks first, then into free main slots)
     * and shrinks it by that amount. Returns whether anything was added.
     */
    public boolean add(ItemStack stack) {
        // Unlike the real Inventory, this sets no pop-in animation time on stacks it fills and
        // never voids the stack for a creative player whose inventory is full.
        if (stack.isEmpty()) return false;
        int before = stack.getCount();
        if (stack.isStackable()) {
            mergeInto(selected, stack);
            if (!offhand.get(0).isEmpty() && ItemStack.isSameItemSameComponents(offhand.get(0), stack)) {
                int n = Math.min(stack.getCount(), Math.min(getMaxStackSize(), stack.getMaxStackSize()) - offhand.get(0).getCount());
                if (n > 0) {
                    offhand.get(0).grow(n);
                    stack.shrink(n);
                }
            }
            for (int i = 0; i < INVENTORY_SIZE && !stack.isEmpty(); i++) {
                mergeInto(i, stack);
            }
        }
        for (int i = 0; i < INVENTORY_SIZE && !stack.isEmpty(); i++) {
            if (items.get(i).isEmpty()) {
                int n = Math.min(stack.getCount(), Math.min(getMaxStackSize(), stack.getMaxStackSize()));
                items.set(i, stack.split(n));
            }
        }
        if (stack.getCount() != before) setChanged();
        return stack.getCount() < before;
    }

    private void mergeInto(int slot, ItemStack stack) {
        if (slot < 0 || slot >= INVENTORY_SIZE || stack.isEmpty()) return;
        ItemStack existing = items.get(slot);
        if (existing.isEmpty() || !ItemStack.isSameItemSameComponents(existing, stack)) return;
        int n = Math.min(stack.getCount(), Math.min(getMaxStackSize(), existing.getMaxStackSize()) - existing.getCount());
        if (n > 0) {
            existing.grow(n);
            stack.shrink(n);
        }
    }

    /** Adds the stack back; whatever does not fit is dropped at the player's feet. */
    public void placeItemBackInInventory(ItemStack stack) {
        add(stack);
        if (!stack.isEmpty()) {
            player.drop(stack, false);
        }
    }

    @Override
    public int getContainerSize() {
        return items.size() + armor.size() + offhand.size();
    }

    @Override
    public boolean isEmpty() {
        for (NonNullList<ItemStack> list : compartments) {
            for (ItemStack stack : list) {
                if (!stack.isEmpty()) return false;
            }
        }
        return true;
    }

    @Override
    public ItemStack getItem(int slot) {
        for (NonNullList<ItemStack> list : compartments) {
            if (slot < list.size()) return slot >= 0 ? list.get(slot) : ItemStack.EMPTY;
            slot -= list.size();
        }
        return ItemStack.EMPTY;
    }

    @Override
    public ItemStack removeItem(int slot, int amount) {
        ItemStack stack = getItem(slot);
        if (stack.isEmpty() || amount <= 0) return ItemStack.EMPTY;
        ItemStack taken = stack.split(amount);
        if (stack.isEmpty()) setItem(slot, ItemStack.EMPTY);
        setChanged();
        return taken;
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        for (NonNullList<ItemStack> list : compartments) {
            if (slot < list.size()) {
                list.set(slot, stack);
                return;
            }
            slot -= list.size();
        }
    }

    /**
     * Does nothing here, while the real Inventory increments its change counter.
     */
    @Override
    public void setChanged() {
    }

    @Override
    public void clearContent() {
        for (NonNullList<ItemStack> list : compartments) {
            for (int i = 0; i < list.size(); i++) {
                list.set(i, ItemStack.EMPTY);
            }
        }
    }
}
