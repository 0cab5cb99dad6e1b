package net.solvetro.greatstorage.api.storage;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;

/**
 * Defines a type of storable resource in the network (e.g. items, fluids, chemicals).
 */
public interface IStorageChannel<T> {

    /** Unique identifier for this channel */
    ResourceLocation getId();

    /** Maximum stack size for one key */
    long getMaxStackSize(T key);

    /** Serialize a key to NBT */
    CompoundTag serializeKey(T key, HolderLookup.Provider registries);

    /** Deserialize a key from NBT */
    T deserializeKey(CompoundTag tag, HolderLookup.Provider registries);

    /** Convert a typed key to a representation suitable for HashMap keys. By default the key itself. */
    default Object toKey(T key) {
        return key;
    }
}
