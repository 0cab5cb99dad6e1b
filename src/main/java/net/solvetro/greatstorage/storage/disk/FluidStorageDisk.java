/*
 * Tracks the fluid contents of one disk as amounts per FluidStorageKey, bounded by a total
 * capacity and a limit on distinct types. insert and extract change the map and the running total
 * only on EXECUTE, so a simulated call reports the same amount without side effects. save and load
 * round-trip the map, and load rebuilds the used total from the entries.
 */
package net.solvetro.greatstorage.storage.disk;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.solvetro.greatstorage.api.storage.Action;
import net.solvetro.greatstorage.api.storage.StorageStack;
import net.solvetro.greatstorage.storage.channel.FluidStorageKey;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.neoforged.neoforge.fluids.FluidStack;

public class FluidStorageDisk {

    private final UUID id;
    /**
     * Not final because updateCapacity can raise it; it never shrinks.
     */
    private long capacity;
    private final int typeLimit;
    private final Map<FluidStorageKey, Long> stored = new HashMap<>();
    /**
     * Kept equal to the sum of all stored amounts, so free space is found without walking the map.
     */
    private long usedCapacity;

    public FluidStorageDisk(UUID id, long capacity, int typeLimit) {
        this.id = id;
        this.capacity = capacity;
        this.typeLimit = typeLimit;
    }

    public UUID getId() { return id; }
    public long getCapacity() { return capacity; }
    public int getTypeLimit() { return typeLimit; }
    public long getUsed() { return usedCapacity; }
    public int getTypeCount() { return stored.size(); }

    /**
     * Only growth is accepted: a value equal to or below the current capacity returns false and
     * changes nothing.
     */
    public boolean updateCapacity(long newCapacity) {
        if (newCapacity > capacity) {
            capacity = newCapacity;
            return true;
        }
        return false;
    }

    public long insert(FluidStack fluid, long amount, Action action) {
        if (amount <= 0) return 0;

        // Only the fluid and components of the passed stack matter; its own amount is ignored in
        // favour of the amount argument.
        FluidStorageKey key = FluidStorageKey.of(fluid);
        // A fluid already present is not blocked by the type limit, but a new type is refused once
        // the limit is reached.
        if (!stored.containsKey(key) && stored.size() >= typeLimit) return 0;

        long space = capacity - usedCapacity;
        // Example: capacity 1000 with 900 used and a request of 250 inserts 100.
        long toInsert = Math.min(amount, space);
        if (toInsert <= 0) return 0;

        if (action == Action.EXECUTE) {
            stored.merge(key, toInsert, Long::sum);
            usedCapacity += toInsert;
        }
        return toInsert;
    }

    public long extract(FluidStack fluid, long amount, Action action) {
        if (amount <= 0) return 0;

        FluidStorageKey key = FluidStorageKey.of(fluid);
        Long current = stored.get(key);
        if (current == null) return 0;

        // Example: 300 stored and 500 requested gives 300, and the entry is removed so no zero
        // amount stays in the map.
        long toExtract = Math.min(amount, current);
        if (action == Action.EXECUTE) {
            if (toExtract >= current) {
                stored.remove(key);
            } else {
                stored.put(key, current - toExtract);
            }
            usedCapacity -= toExtract;
        }
        return toExtract;
    }

    public Collection<StorageStack<FluidStack>> getStored() {
        Collection<StorageStack<FluidStack>> result = new ArrayList<>(stored.size());
        for (Map.Entry<FluidStorageKey, Long> entry : stored.entrySet()) {
            // The stack has amount one; the real amount travels in the StorageStack.
            result.add(new StorageStack<>(entry.getKey().toStack(1), entry.getValue()));
        }
        return result;
    }

    /**
     * Returns the given stack itself when its amount is already one, and otherwise a copy with
     * amount one.
     */
    public static FluidStack toIdentity(FluidStack stack) {
        if (stack.getAmount() == 1) return stack;
        return stack.copyWithAmount(1);
    }

    public CompoundTag save(HolderLookup.Provider provider) {
        CompoundTag tag = new CompoundTag();
        tag.putLong("capacity", capacity);
        tag.putInt("typeLimit", typeLimit);
        ListTag list = new ListTag();
        for (Map.Entry<FluidStorageKey, Long> entry : stored.entrySet()) {
            CompoundTag entryTag = new CompoundTag();
            Tag keyTag = FluidStack.CODEC.encodeStart(provider.createSerializationContext(NbtOps.INSTANCE), entry.getKey().toStack(1)).getOrThrow();
            entryTag.put("key", keyTag);
            entryTag.putLong("amount", entry.getValue());
            list.add(entryTag);
        }
        tag.put("fluids", list);
        return tag;
    }

    public static FluidStorageDisk load(UUID id, CompoundTag tag, HolderLookup.Provider provider) {
        long capacity = tag.getLong("capacity");
        int typeLimit = tag.getInt("typeLimit");
        FluidStorageDisk disk = new FluidStorageDisk(id, capacity, typeLimit);
        // getList returns an empty list when the saved list holds another tag type.
        ListTag list = tag.getList("fluids", 10);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag entryTag = list.getCompound(i);
            Tag rawKey = entryTag.get("key");
            if (rawKey == null) continue;
            FluidStack key = FluidStack.CODEC.parse(provider.createSerializationContext(NbtOps.INSTANCE), rawKey).result().orElse(null);
            long amount = entryTag.getLong("amount");
            // Missing, unparsable, empty or non-positive entries are dropped, and capacity is not
            // checked against the rebuilt total.
            if (key != null && !key.isEmpty() && amount > 0) {
                disk.stored.put(FluidStorageKey.of(key), amount);
                disk.usedCapacity += amount;
            }
        }
        return disk;
    }
}
