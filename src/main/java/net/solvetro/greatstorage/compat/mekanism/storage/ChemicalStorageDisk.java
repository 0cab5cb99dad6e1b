/*
 * Keeps the chemicals on one storage disk as a map from chemical key to amount, limited by a total
 * capacity and by a maximum number of distinct chemicals. insert and extract check those limits,
 * and they change the map and the used total only when the action is EXECUTE; any other action
 * only reports how much would move. Every path that changes the map also updates usedCapacity to
 * match the sum of the map values, including load, which rebuilds it from the saved amounts. save
 * and load write and read the capacity, the type limit and each entry through NBT.
 */
package net.solvetro.greatstorage.compat.mekanism.storage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import mekanism.api.chemical.ChemicalStack;

import net.solvetro.greatstorage.api.storage.Action;
import net.solvetro.greatstorage.api.storage.StorageStack;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;

/**
 * Logical storage disk for Mekanism chemicals.
 */
public class ChemicalStorageDisk {

    private final UUID id;
    /**
     * This field is not final because updateCapacity can raise it, though it never lowers it.
     */
    private long capacity;
    private final int typeLimit;
    private final Map<ChemicalStorageKey, Long> stored = new HashMap<>();
    /**
     * Holds the sum of all amounts in stored and is updated together with the map, so free space
     * is capacity minus this value.
     */
    private long usedCapacity;

    public ChemicalStorageDisk(UUID id, long capacity, int typeLimit) {
        this.id = id;
        this.capacity = capacity;
        this.typeLimit = typeLimit;
    }

    public UUID getId() { return this.id; }
    public long getCapacity() { return this.capacity; }
    public int getTypeLimit() { return this.typeLimit; }
    public long getUsed() { return this.usedCapacity; }
    public int getTypeCount() { return this.stored.size(); }

    /**
     * Returns true only when the new value is strictly larger; an equal or smaller value leaves
     * capacity unchanged.
     */
    public boolean updateCapacity(long newCapacity) {
        if (newCapacity > this.capacity) {
            this.capacity = newCapacity;
            return true;
        }
        return false;
    }

    public long insert(ChemicalStack chemical, long amount, Action action) {
        if (amount <= 0) return 0;
        ChemicalStorageKey key = ChemicalStorageKey.of(chemical);
        // A chemical that is not yet on the disk is refused once the number of distinct chemicals
        // reaches typeLimit; chemicals already stored skip this check.
        if (!this.stored.containsKey(key) && this.stored.size() >= this.typeLimit) {
            return 0;
        }
        long space = this.capacity - this.usedCapacity;
        // Example: with capacity 1000, used 900 and amount 250, space is 100 and 100 is inserted;
        // on a full disk the result is 0.
        long toInsert = Math.min(amount, space);
        if (toInsert <= 0) return 0;
        if (action == Action.EXECUTE) {
            this.stored.merge(key, toInsert, Long::sum);
            this.usedCapacity += toInsert;
        }
        return toInsert;
    }

    public long extract(ChemicalStack chemical, long amount, Action action) {
        if (amount <= 0) return 0;
        ChemicalStorageKey key = ChemicalStorageKey.of(chemical);
        Long current = this.stored.get(key);
        if (current == null) return 0;
        long toExtract = Math.min(amount, current);
        if (action == Action.EXECUTE) {
            // Taking all of a chemical removes its entry, which frees a type slot. For example,
            // with 50 stored and 80 requested, 50 is extracted and the key is dropped.
            if (toExtract >= current) {
                this.stored.remove(key);
            } else {
                this.stored.put(key, current - toExtract);
            }
            this.usedCapacity -= toExtract;
        }
        return toExtract;
    }

    public Collection<StorageStack<ChemicalStack>> getStored() {
        Collection<StorageStack<ChemicalStack>> result = new ArrayList<>(this.stored.size());
        for (Map.Entry<ChemicalStorageKey, Long> entry : this.stored.entrySet()) {
            // Each entry becomes an amount-1 stack that names the chemical, and StorageStack
            // carries the stored amount separately.
            result.add(new StorageStack<>(entry.getKey().toStack(1), entry.getValue()));
        }
        return result;
    }

    public static ChemicalStack toIdentity(ChemicalStack stack) {
        // Returns the same stack when its amount is already 1; otherwise it returns a copy with
        // amount 1.
        if (stack.getAmount() == 1) return stack;
        return stack.copyWithAmount(1);
    }

    public CompoundTag save(HolderLookup.Provider provider) {
        CompoundTag tag = new CompoundTag();
        tag.putLong("capacity", this.capacity);
        tag.putInt("typeLimit", this.typeLimit);
        ListTag list = new ListTag();
        for (Map.Entry<ChemicalStorageKey, Long> entry : this.stored.entrySet()) {
            CompoundTag entryTag = new CompoundTag();
            Tag keyTag = ChemicalStack.CODEC.encodeStart(
                    provider.createSerializationContext(NbtOps.INSTANCE),
                    entry.getKey().toStack(1)
            ).getOrThrow();
            entryTag.put("key", keyTag);
            entryTag.putLong("amount", entry.getValue());
            list.add(entryTag);
        }
        tag.put("chemicals", list);
        return tag;
    }

    public static ChemicalStorageDisk load(UUID id, CompoundTag tag, HolderLookup.Provider provider) {
        long capacity = tag.getLong("capacity");
        int typeLimit = tag.getInt("typeLimit");
        ChemicalStorageDisk disk = new ChemicalStorageDisk(id, capacity, typeLimit);
        // Type 10 is the NBT compound type, so the list is read as compound entries.
        ListTag list = tag.getList("chemicals", 10); // CompoundTag
        for (int i = 0; i < list.size(); i++) {
            CompoundTag entryTag = list.getCompound(i);
            Tag rawKey = entryTag.get("key");
            if (rawKey == null) continue;
            ChemicalStack key = ChemicalStack.CODEC.parse(
                    provider.createSerializationContext(NbtOps.INSTANCE),
                    rawKey
            ).result().orElse(null);
            long amount = entryTag.getLong("amount");
            // Entries whose key fails to parse, is empty, or has no positive amount are dropped,
            // and only the kept entries count toward usedCapacity.
            if (key != null && !key.isEmpty() && amount > 0) {
                disk.stored.put(ChemicalStorageKey.of(key), amount);
                disk.usedCapacity += amount;
            }
        }
        return disk;
    }

}
