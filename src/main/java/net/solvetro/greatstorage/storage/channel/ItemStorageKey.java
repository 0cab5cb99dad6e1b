/*
 * Identifies a stored item by item and component patch, with no count. It turns a key back into an
 * ItemStack of any size, and it reads and writes keys as saved item stacks of count one.
 */
package net.solvetro.greatstorage.storage.channel;

import java.util.Objects;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentPatch;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

public record ItemStorageKey(Item item, DataComponentPatch components) {

    public static ItemStorageKey of(ItemStack stack) {
        return new ItemStorageKey(stack.getItem(), stack.getComponentsPatch());
    }

    public ItemStack toStack(int count) {
        ItemStack stack = new ItemStack(item, count);
        // Applying the patch after construction layers the key's component changes over the item's
        // defaults.
        stack.applyComponents(components);
        return stack;
    }

    public CompoundTag serialize(HolderLookup.Provider provider) {
        // A count of one is written because the saved stack only carries the key, not the stored
        // amount.
        ItemStack representative = this.toStack(1);
        return (CompoundTag) representative.save(provider);
    }

    public static ItemStorageKey deserialize(CompoundTag tag, HolderLookup.Provider provider) {
        ItemStack stack = ItemStack.parse(provider, tag).orElse(ItemStack.EMPTY);
        // Unparsable or empty stacks become null, and StorageDisk.load skips them.
        if (stack.isEmpty()) return null;
        return of(stack);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o instanceof ItemStorageKey other) {
            return this.item == other.item && Objects.equals(this.components, other.components);
        }
        return false;
    }

    @Override
    public int hashCode() {
        return Objects.hash(item, components);
    }
}
