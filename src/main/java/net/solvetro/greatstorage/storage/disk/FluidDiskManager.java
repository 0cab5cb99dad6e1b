/*
 * Keeps every fluid disk of a level in one saved-data object, mapping disk UUIDs to
 * FluidStorageDisk instances. Callers obtain the manager through get(ServerLevel), then fetch or
 * create disks by id. save writes each disk under its UUID string inside a "disks" compound, and
 * load rebuilds the map from it. Changes inside a disk do not mark the manager dirty, so whoever
 * changes a disk must call setDirty for the change to be written.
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

public class FluidDiskManager extends SavedData {

    private final Map<UUID, FluidStorageDisk> disks = new HashMap<>();

    public FluidStorageDisk getOrCreate(UUID id, long capacity, int typeLimit) {
        // setDirty runs only when a new disk is created; for an existing id the disk is returned
        // unchanged and the capacity and type limit arguments are ignored.
        return disks.computeIfAbsent(id, uuid -> {
            this.setDirty();
            return new FluidStorageDisk(uuid, capacity, typeLimit);
        });
    }

    @Nullable
    public FluidStorageDisk get(UUID id) {
        return disks.get(id);
    }

    public void remove(UUID id) {
        if (disks.remove(id) != null) {
            this.setDirty();
        }
    }

    @Override
    public void setDirty() {
        super.setDirty();
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider provider) {
        CompoundTag disksTag = new CompoundTag();
        for (Map.Entry<UUID, FluidStorageDisk> entry : disks.entrySet()) {
            disksTag.put(entry.getKey().toString(), entry.getValue().save(provider));
        }
        tag.put("disks", disksTag);
        return tag;
    }

    public static FluidDiskManager load(CompoundTag tag, HolderLookup.Provider provider) {
        FluidDiskManager manager = new FluidDiskManager();
        CompoundTag disksTag = tag.getCompound("disks");
        for (String key : disksTag.getAllKeys()) {
            // A key that is not a valid UUID string makes fromString throw, and the exception
            // leaves load.
            UUID id = UUID.fromString(key);
            FluidStorageDisk disk = FluidStorageDisk.load(id, disksTag.getCompound(key), provider);
            manager.disks.put(id, disk);
        }
        return manager;
    }

    public static FluidDiskManager get(ServerLevel level) {
        return level.getDataStorage().computeIfAbsent(
                new SavedData.Factory<>(FluidDiskManager::new, FluidDiskManager::load, null),
                "great_storage_fluid_disks"
        );
    }
}
