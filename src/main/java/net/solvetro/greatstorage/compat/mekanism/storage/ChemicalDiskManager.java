/*
 * Keeps every chemical disk's contents for one level in world saved data, keyed by the UUID stored
 * on each disk item. Storage code looks disks up by id and creates them on first use. The manager
 * marks itself dirty so the game writes it back through save, which stores one sub-compound per
 * disk under "disks" keyed by the UUID string. load rebuilds the map from that same layout.
 */
package net.solvetro.greatstorage.compat.mekanism.storage;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * SavedData that owns all ChemicalStorageDisk instances in a world.
 * Keyed by the diskId UUID stored in each ChemicalDiskItem's custom data.
 */
public class ChemicalDiskManager extends SavedData {

    private final Map<UUID, ChemicalStorageDisk> disks = new HashMap<>();

    public ChemicalStorageDisk getOrCreate(UUID id, long capacity, int typeLimit) {
        // setDirty runs only inside the creation lambda, so looking up an existing disk never
        // forces a save.
        return disks.computeIfAbsent(id, uuid -> {
            setDirty();
            return new ChemicalStorageDisk(uuid, capacity, typeLimit);
        });
    }

    @Nullable
    public ChemicalStorageDisk get(UUID id) {
        return disks.get(id);
    }

    public void remove(UUID id) {
        // Removing an unknown id changes nothing and does not mark the data dirty.
        if (disks.remove(id) != null) setDirty();
    }

    /**
     * Public so that providers can flag a save after changing a disk's contents directly.
     */
    @Override
    public void setDirty() {
        super.setDirty();
    }

    public CompoundTag save(CompoundTag tag, HolderLookup.Provider provider) {
        CompoundTag disksTag = new CompoundTag();
        for (Map.Entry<UUID, ChemicalStorageDisk> entry : disks.entrySet()) {
            disksTag.put(entry.getKey().toString(), entry.getValue().save(provider));
        }
        tag.put("disks", disksTag);
        return tag;
    }

    public static ChemicalDiskManager load(CompoundTag tag, HolderLookup.Provider provider) {
        ChemicalDiskManager manager = new ChemicalDiskManager();
        CompoundTag disksTag = tag.getCompound("disks");
        for (String key : disksTag.getAllKeys()) {
            // Keys must be UUID strings as written by save, because UUID.fromString throws on any
            // other format.
            UUID id = UUID.fromString(key);
            ChemicalStorageDisk disk = ChemicalStorageDisk.load(id, disksTag.getCompound(key), provider);
            manager.disks.put(id, disk);
        }
        return manager;
    }

    /**
     * The storage is per level, so each dimension has its own manager under this file name, and a
     * disk id from one level is unknown to another level's manager.
     */
    public static ChemicalDiskManager get(ServerLevel level) {
        return level.getDataStorage().computeIfAbsent(
            new SavedData.Factory<>(ChemicalDiskManager::new, ChemicalDiskManager::load, null),
            "great_storage_chemical_disks"
        );
    }
}
