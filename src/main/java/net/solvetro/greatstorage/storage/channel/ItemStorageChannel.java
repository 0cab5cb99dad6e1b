/*
 * Adapts items to the storage channel contract through one shared instance keyed by
 * ItemStorageKey. Tag conversion is handed to the key's own serialize and deserialize methods.
 */
package net.solvetro.greatstorage.storage.channel;

import net.solvetro.greatstorage.api.storage.IStorageChannel;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.ResourceLocation;

public class ItemStorageChannel implements IStorageChannel<ItemStorageKey> {

    public static final ItemStorageChannel INSTANCE = new ItemStorageChannel();
    public static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath("great_storage", "item");

    private ItemStorageChannel() {}

    @Override
    public ResourceLocation getId() {
        return ID;
    }

    @Override
    public long getMaxStackSize(ItemStorageKey resource) {
        // Uses the item's default maximum, so a changed stack-size component on the key has no
        // effect here.
        return resource.item().getDefaultMaxStackSize();
    }

    @Override
    public CompoundTag serializeKey(ItemStorageKey key, HolderLookup.Provider provider) {
        return key.serialize(provider);
    }

    @Override
    public ItemStorageKey deserializeKey(CompoundTag tag, HolderLookup.Provider provider) {
        // Returns null when the tag holds no parsable, non-empty item.
        return ItemStorageKey.deserialize(tag, provider);
    }
}
