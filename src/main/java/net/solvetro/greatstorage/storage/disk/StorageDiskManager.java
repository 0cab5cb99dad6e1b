/*
 * Holds all item disks for a level as one saved-data entry named great_storage_disks, mapping
 * UUIDs to StorageDisk objects. get(ServerLevel) loads or creates the manager, and getOrCreate and
 * remove mark it dirty only when the map actually changes. save and load round-trip each disk
 * under its UUID string. Item and fluid disks live in separate managers, so the same UUID may
 * exist in both.
 */
package net.solvetro.greatstorage.storage.disk;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

public class StorageDiskManager extends SavedData {

    private final Map<UUID, StorageDisk> disks = new HashMap<>();

    public StorageDisk getOrCreate(UUID id, int capacity, int typeLimit) {
        // Later calls with the same id ignore the passed capacity; StorageDisk.updateCapacity is
        // the way to grow an existing disk.
        return disks.computeIfAbsent(id, uuid -> {
            this.setDirty();
            return new StorageDisk(uuid, capacity, typeLimit);
        });
    }

    @Nullable
    public StorageDisk get(UUID id) {
        return disks.get(id);
    }

    public void remove(UUID id) {
        if (disks.remove(id) != null) {
            this.setDirty();
        }
    }

    @Override
    public void setDirty() {
        // SavedData 提供的公开方法
        super.setDirty();
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider provider) {
        CompoundTag disksTag = new CompoundTag();
        for (Map.Entry<UUID, StorageDisk> entry : disks.entrySet()) {
            disksTag.put(entry.getKey().toString(), entry.getValue().save(provider));
        }
        tag.put("disks", disksTag);
        return tag;
    }

    public static StorageDiskManager load(CompoundTag tag, HolderLookup.Provider provider) {
        StorageDiskManager manager = new StorageDiskManager();
        // A missing "disks" compound reads as empty, giving a manager with no disks.
        CompoundTag disksTag = tag.getCompound("disks");
        for (String key : disksTag.getAllKeys()) {
            UUID id = UUID.fromString(key);
            StorageDisk disk = StorageDisk.load(id, disksTag.getCompound(key), provider);
            manager.disks.put(id, disk);
        }
        return manager;
    }

    public static StorageDiskManager get(ServerLevel level) {
        // The null data-fix type means saved tags are loaded without any data upgrade step.
        return level.getDataStorage().computeIfAbsent(
                new SavedData.Factory<>(StorageDiskManager::new, StorageDiskManager::load, null),
                "great_storage_disks"
        );
    }
}
