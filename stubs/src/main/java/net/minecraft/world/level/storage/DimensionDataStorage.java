// Stand-in for Minecraft's net.minecraft.world.level.storage.DimensionDataStorage: a level's saved data by name, saved to and loaded from NBT.
package net.minecraft.world.level.storage;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.saveddata.SavedData;
import org.jetbrains.annotations.Nullable;

public class DimensionDataStorage {
    private final Map<String, SavedData> cache = new LinkedHashMap<>();
    /** Saved tags not read yet: each is read the first time its data is asked for, as the game reads its files. */
    private final Map<String, CompoundTag> stored = new HashMap<>();
    private final HolderLookup.Provider registries;

    public DimensionDataStorage(HolderLookup.Provider registries) {
        this.registries = registries;
    }

    public <T extends SavedData> T computeIfAbsent(SavedData.Factory<T> factory, String name) {
        T data = get(factory, name);
        if (data == null) {
            data = factory.constructor().get();
            set(name, data);
        }
        return data;
    }

    @Nullable
    @SuppressWarnings("unchecked")
    public <T extends SavedData> T get(SavedData.Factory<T> factory, String name) {
        SavedData data = cache.get(name);
        if (data == null) {
            CompoundTag tag = stored.remove(name);
            if (tag != null) {
                data = factory.deserializer().apply(tag.getCompound("data"), registries);
                cache.put(name, data);
            }
        }
        return (T) data;
    }

    public void set(String name, SavedData data) {
        cache.put(name, data);
        stored.remove(name);
    }

    /** Saves every data (as the game's save does) into one tag, name to {"data": ...}, and clears their dirty flags. */
    public CompoundTag saveAll() {
        CompoundTag all = new CompoundTag();
        for (Map.Entry<String, CompoundTag> entry : stored.entrySet()) {
            all.put(entry.getKey(), entry.getValue().copy());
        }
        for (Map.Entry<String, SavedData> entry : cache.entrySet()) {
            CompoundTag file = new CompoundTag();
            file.put("data", entry.getValue().save(new CompoundTag(), registries));
            all.put(entry.getKey(), file);
            entry.getValue().setDirty(false);
        }
        return all;
    }

    /** Loads a tag made by {@link #saveAll()}: the data objects are made again when the mod asks for them. */
    public void loadAll(CompoundTag all) {
        cache.clear();
        stored.clear();
        for (String name : all.getAllKeys()) {
            stored.put(name, all.getCompound(name).copy());
        }
    }
}
