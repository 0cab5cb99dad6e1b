/*
 * Adapts an item handler obtained from a supplier as an item storage with priority -1. Every call
 * fetches the handler afresh; when it is null, operations return 0 or an empty list. Inserts and
 * extracts go through the handler one slot at a time, while getStored merges equal items across
 * slots.
 */
package net.solvetro.greatstorage.storage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import net.solvetro.greatstorage.api.storage.Action;
import net.solvetro.greatstorage.api.storage.IStorageChannel;
import net.solvetro.greatstorage.api.storage.IStorageProvider;
import net.solvetro.greatstorage.api.storage.StorageStack;
import net.solvetro.greatstorage.storage.channel.ItemStorageChannel;
import net.solvetro.greatstorage.storage.channel.ItemStorageKey;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.IItemHandler;

/**
 * Storage provider that adapts any external IItemHandler as a storage backend.
 * Operations go through the handler slot by slot, so per-slot limits are respected.
 *
 * Priority is lower than disk storage.
 */
public class ExternalStorageProvider implements IStorageProvider<ItemStorageKey> {

    /**
     * Resolved on each call, so the provider follows whatever handler the supplier currently
     * returns.
     */
    private final Supplier<IItemHandler> handlerSupplier;

    public ExternalStorageProvider(Supplier<IItemHandler> handlerSupplier) {
        this.handlerSupplier = handlerSupplier;
    }

    @Override
    public IStorageChannel<ItemStorageKey> getChannel() {
        return ItemStorageChannel.INSTANCE;
    }

    @Override
    public long insert(ItemStorageKey resource, long count, Action action) {
        IItemHandler handler = handlerSupplier.get();
        if (handler == null) return 0;
        boolean simulate = action == Action.SIMULATE;
        // A single call moves at most Integer.MAX_VALUE items, because the count is capped to fit
        // an ItemStack.
        ItemStack toInsert = resource.toStack((int) Math.min(count, Integer.MAX_VALUE));
        long inserted = 0;
        // The leftover stack from each slot is offered to the next. For example, 100 items into a
        // slot that takes 64 returns 36, which the next slot may accept; the loop ends when
        // nothing is left or the slots run out.
        for (int slot = 0; slot < handler.getSlots() && !toInsert.isEmpty(); slot++) {
            ItemStack remainder = handler.insertItem(slot, toInsert, simulate);
            int slotInserted = toInsert.getCount() - remainder.getCount();
            inserted += slotInserted;
            toInsert = remainder;
        }
        return inserted;
    }

    @Override
    public long extract(ItemStorageKey resource, long count, Action action) {
        IItemHandler handler = handlerSupplier.get();
        if (handler == null) return 0;
        boolean simulate = action == Action.SIMULATE;
        long remaining = count;
        long extracted = 0;
        for (int slot = 0; slot < handler.getSlots() && remaining > 0; slot++) {
            ItemStack inSlot = handler.getStackInSlot(slot);
            if (inSlot.isEmpty()) continue;
            // Only slots holding the same item key are drained; other items are skipped.
            if (!ItemStorageKey.of(inSlot).equals(resource)) continue;
            int toExtract = (int) Math.min(remaining, inSlot.getCount());
            ItemStack result = handler.extractItem(slot, toExtract, simulate);
            // Counts what the handler actually returned, which can be less than requested.
            extracted += result.getCount();
            remaining -= result.getCount();
        }
        return extracted;
    }

    @Override
    public Collection<StorageStack<ItemStorageKey>> getStored() {
        IItemHandler handler = handlerSupplier.get();
        if (handler == null) return Collections.emptyList();
        // LinkedHashMap keeps the keys in the order their first slot appears, and counts of the
        // same key in several slots are summed.
        Map<ItemStorageKey, Long> aggregated = new LinkedHashMap<>();
        for (int slot = 0; slot < handler.getSlots(); slot++) {
            ItemStack stack = handler.getStackInSlot(slot);
            if (stack.isEmpty()) continue;
            ItemStorageKey key = ItemStorageKey.of(stack);
            aggregated.merge(key, (long) stack.getCount(), Long::sum);
        }
        List<StorageStack<ItemStorageKey>> result = new ArrayList<>(aggregated.size());
        aggregated.forEach((key, count) -> result.add(new StorageStack<>(key, count)));
        return result;
    }

    @Override
    public long getCapacity() {
        IItemHandler handler = handlerSupplier.get();
        if (handler == null) return 0;
        long total = 0;
        for (int slot = 0; slot < handler.getSlots(); slot++) {
            // Uses each slot's reported limit, regardless of which item is in it.
            total += handler.getSlotLimit(slot);
        }
        return total;
    }

    @Override
    public long getUsed() {
        IItemHandler handler = handlerSupplier.get();
        if (handler == null) return 0;
        long total = 0;
        for (int slot = 0; slot < handler.getSlots(); slot++) {
            // Counts items of every kind; empty slots add 0.
            total += handler.getStackInSlot(slot).getCount();
        }
        return total;
    }

    @Override
    public int getPriority() {
        // Lower than disk storage.
        return -1;
    }

    @Override
    public int getTypeLimit() {
        IItemHandler handler = handlerSupplier.get();
        // Each slot holds one kind of item, so the slot count is the number of distinct types.
        return handler != null ? handler.getSlots() : 0;
    }
}
