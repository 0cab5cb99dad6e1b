/*
 * Tracks a capacity and a stored amount as longs. insert never pushes stored past capacity and
 * extract never takes it below zero. Capacity can only grow, through updateCapacity. save and load
 * round-trip both values, while the id is kept outside the tag as the manager's map key.
 */
package net.solvetro.greatstorage.compat.arsnouveau.storage;

import java.util.UUID;

import net.minecraft.nbt.CompoundTag;

/**
 * A single Source storage disk, identified by UUID.
 */
public class SourceStorageDisk {

	private final UUID id;
	private long capacity;
	private long stored;

	public SourceStorageDisk(UUID id, long capacity) {
		this.id = id;
		this.capacity = capacity;
		this.stored = 0;
	}

	public UUID getId() { return id; }

	public long getCapacity() { return capacity; }

	public long getStored() { return stored; }

	public boolean updateCapacity(long newCapacity) {
		if (newCapacity > capacity) {
			this.capacity = newCapacity;
			return true;
		}
		return false;
	}

	public long insert(long amount) {
		// Zero or negative amounts move nothing, so insert cannot be used to lower stored.
		if (amount <= 0) return 0;
		long space = capacity - stored;
		long toInsert = Math.min(amount, space);
		// Covers a full disk, where space is zero or less, so stored is left untouched.
		if (toInsert <= 0) return 0;
		stored += toInsert;
		return toInsert;
	}

	public long extract(long amount) {
		if (amount <= 0) return 0;
		long toExtract = Math.min(amount, stored);
		stored -= toExtract;
		return toExtract;
	}

	public CompoundTag save() {
		CompoundTag tag = new CompoundTag();
		tag.putLong("capacity", capacity);
		tag.putLong("stored", stored);
		return tag;
	}

	public static SourceStorageDisk load(UUID id, CompoundTag tag) {
		long capacity = tag.getLong("capacity");
		SourceStorageDisk disk = new SourceStorageDisk(id, capacity);
		// Set directly after construction, since the constructor always starts stored at 0.
		disk.stored = tag.getLong("stored");
		return disk;
	}
}
