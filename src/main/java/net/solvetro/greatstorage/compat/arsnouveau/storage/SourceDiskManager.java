/*
 * Keeps every source disk record by UUID in saved data on a server level. get(ServerLevel) returns
 * the one instance stored under a fixed name, loading it when saved data exists and creating it
 * otherwise. Adding or removing a record marks the data dirty so it is written out. save stores
 * each disk's compound under its UUID string, and load rebuilds the map from those keys.
 */
package net.solvetro.greatstorage.compat.arsnouveau.storage;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Server-level manager for all Source storage disks across all drives.
 * Persisted as level saved data.
 */
public class SourceDiskManager extends SavedData {

	private final Map<UUID, SourceStorageDisk> disks = new HashMap<>();

	public SourceStorageDisk getOrCreate(UUID id, long capacity) {
		// setDirty runs only when a record is created. An existing record is returned unchanged,
		// even if the capacity passed in differs.
		return disks.computeIfAbsent(id, uuid -> {
			setDirty();
			return new SourceStorageDisk(uuid, capacity);
		});
	}

	@Nullable
	public SourceStorageDisk get(UUID id) {
		return disks.get(id);
	}

	public void remove(UUID id) {
		// Removing an unknown id does nothing and leaves the data clean.
		if (disks.remove(id) != null) {
			setDirty();
		}
	}

	@Override
	public CompoundTag save(CompoundTag tag, HolderLookup.Provider provider) {
		CompoundTag disksTag = new CompoundTag();
		for (Map.Entry<UUID, SourceStorageDisk> entry : disks.entrySet()) {
			disksTag.put(entry.getKey().toString(), entry.getValue().save());
		}
		tag.put("disks", disksTag);
		return tag;
	}

	public static SourceDiskManager load(CompoundTag tag, HolderLookup.Provider provider) {
		SourceDiskManager mgr = new SourceDiskManager();
		CompoundTag disksTag = tag.getCompound("disks");
		for (String key : disksTag.getAllKeys()) {
			// Keys are expected to be UUID strings as written by save, since UUID.fromString
			// throws on anything else.
			UUID id = UUID.fromString(key);
			SourceStorageDisk disk = SourceStorageDisk.load(id, disksTag.getCompound(key));
			mgr.disks.put(id, disk);
		}
		return mgr;
	}

	public static SourceDiskManager get(ServerLevel level) {
		return level.getDataStorage().computeIfAbsent(
				new SavedData.Factory<>(
						SourceDiskManager::new,
						SourceDiskManager::load,
						null
				),
				"great_storage_source_disks"
		);
	}
}
