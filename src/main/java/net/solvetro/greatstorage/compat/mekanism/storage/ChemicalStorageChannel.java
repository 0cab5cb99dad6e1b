/*
 * Describes how Mekanism chemical stacks are identified, sized and saved for the storage system,
 * through one shared instance. Keys are written to and read from NBT with the chemical stack
 * codec, using registry access from the provider. toKey reduces a stack to a key that holds only
 * its chemical, so stacks that differ only in amount group together.
 */
package net.solvetro.greatstorage.compat.mekanism.storage;

import mekanism.api.chemical.ChemicalStack;

import net.solvetro.greatstorage.api.storage.IStorageChannel;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;

/**
 * Storage channel for Mekanism chemicals.
 */
public class ChemicalStorageChannel implements IStorageChannel<ChemicalStack> {

    public static final ChemicalStorageChannel INSTANCE = new ChemicalStorageChannel();

    public static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath("great_storage", "chemical");

    private ChemicalStorageChannel() {
    }

    @Override
    public ResourceLocation getId() {
        return ID;
    }

    @Override
    public long getMaxStackSize(ChemicalStack resource) {
        // Every chemical reports the largest long as its stack limit, so this channel sets no
        // per-stack cap.
        return Long.MAX_VALUE;
    }

    @Override
    public CompoundTag serializeKey(ChemicalStack key, HolderLookup.Provider provider) {
        Tag tag = ChemicalStack.CODEC.encodeStart(
                provider.createSerializationContext(NbtOps.INSTANCE), key
        ).getOrThrow();
        // If the codec encodes to a tag that is not a compound, an empty compound is returned
        // instead.
        return tag instanceof CompoundTag ct ? ct : new CompoundTag();
    }

    @Override
    public ChemicalStack deserializeKey(CompoundTag tag, HolderLookup.Provider provider) {
        // A tag the codec cannot parse gives null instead of throwing.
        return ChemicalStack.CODEC.parse(
                provider.createSerializationContext(NbtOps.INSTANCE), tag
        ).result().orElse(null);
    }

    @Override
    public Object toKey(ChemicalStack resource) {
        return ChemicalStorageKey.of(resource);
    }

}
