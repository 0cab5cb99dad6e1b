/*
 * Holds item counts for one disk keyed by ItemStorageKey, limited by a total capacity and a
 * maximum number of distinct keys. insert and extract first compute the amount that fits or is
 * available and apply it only when the action is EXECUTE. SIMULATE therefore returns the same
 * number while leaving the disk untouched. The running used count mirrors the sum of the map and
 * is rebuilt on load instead of being saved.
 */
package net.solvetro.greatstorage.storage.disk;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.solvetro.greatstorage.api.storage.Action;
import net.solvetro.greatstorage.api.storage.StorageStack;
import net.solvetro.greatstorage.storage.channel.ItemStorageKey;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;

public class StorageDisk {

    private final UUID id;
    /**
     * An int, unlike the long used count; free space is computed as a long, so the subtraction
     * cannot overflow.
     */
    private int capacity;
    private final int typeLimit;
    private final Map<ItemStorageKey, Long> stored = new HashMap<>();
    private long usedCapacity;

    public StorageDisk(UUID id, int capacity, int typeLimit) {
        this.id = id;
        this.capacity = capacity;
        this.typeLimit = typeLimit;
    }

    public UUID getId() {
        return id;
    }

    public int getCapacity() {
        return capacity;
    }

    public boolean updateCapacity(int newCapacity) {
        if (newCapacity > capacity) {
            capacity = newCapacity;
            return true;
        }
        return false;
    }

    public int getTypeLimit() {
        return typeLimit;
    }

    public long getUsed() {
        return usedCapacity;
    }

    public int getTypeCount() {
        return stored.size();
    }

    public long insert(ItemStorageKey key, long count, Action action) {
        if (count <= 0) return 0;

        // New keys are refused once the map holds typeLimit entries; keys already stored skip this
        // check.
        if (!stored.containsKey(key) && stored.size() >= typeLimit) return 0;

        long space = capacity - usedCapacity;
        // Example: capacity 64, 60 used and 10 requested gives 4; with the disk full the result is
        // 0 and nothing is recorded.
        long toInsert = Math.min(count, space);
        if (toInsert <= 0) return 0;

        if (action == Action.EXECUTE) {
            stored.merge(key, toInsert, Long::sum);
            usedCapacity += toInsert;
        }
        return toInsert;
    }

    public long extract(ItemStorageKey key, long count, Action action) {
        if (count <= 0) return 0;

        Long current = stored.get(key);
        if (current == null) return 0;

        long toExtract = Math.min(count, current);
        if (action == Action.EXECUTE) {
            // Removing the entry at zero keeps getTypeCount equal to the number of non-empty
            // types, which frees a type slot for later inserts.
            if (toExtract >= current) {
                stored.remove(key);
            } else {
                stored.put(key, current - toExtract);
            }
            usedCapacity -= toExtract;
        }
        return toExtract;
    }

    public Collection<StorageStack<ItemStorageKey>> getStored() {
        Collection<StorageStack<ItemStorageKey>> result = new ArrayList<>(stored.size());
        for (Map.Entry<ItemStorageKey, Long> entry : stored.entrySet()) {
            // The key objects are handed out directly from the map alongside their counts.
            result.add(new StorageStack<>(entry.getKey(), entry.getValue()));
        }
        return result;
    }

    public CompoundTag save(HolderLookup.Provider provider) {
        CompoundTag tag = new CompoundTag();
        // Capacity is saved as an int and counts as longs, matching the field types.
        tag.putInt("capacity", capacity);
        tag.putInt("typeLimit", typeLimit);
        ListTag itemsList = new ListTag();
        for (Map.Entry<ItemStorageKey, Long> entry : stored.entrySet()) {
            CompoundTag entryTag = new CompoundTag();
            entryTag.put("key", entry.getKey().serialize(provider));
            entryTag.putLong("count", entry.getValue());
            itemsList.add(entryTag);
        }
        tag.put("items", itemsList);
        return tag;
    }

    public static StorageDisk load(UUID id, CompoundTag tag, HolderLookup.Provider provider) {
        int capacity = tag.getInt("capacity");
        int typeLimit = tag.getInt("typeLimit");
        StorageDisk disk = new StorageDisk(id, capacity, typeLimit);
        ListTag itemsList = tag.getList("items", 10);
        for (int i = 0; i < itemsList.size(); i++) {
            CompoundTag entryTag = itemsList.getCompound(i);
            // A missing "key" compound reads as empty, which deserialize turns into null, so that
            // entry is skipped just like one with a non-positive count.
            ItemStorageKey key = ItemStorageKey.deserialize(entryTag.getCompound("key"), provider);
            long count = entryTag.getLong("count");
            if (key != null && count > 0) {
                disk.stored.put(key, count);
                disk.usedCapacity += count;
            }
        }
        return disk;
    }
}
