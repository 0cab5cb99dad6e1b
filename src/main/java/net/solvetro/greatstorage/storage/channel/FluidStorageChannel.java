/*
 * Adapts fluids to the generic storage channel contract through one shared instance with a fixed
 * channel id. It sets no per-fluid stack cap and converts FluidStack values to and from compound
 * tags with the registry-aware codec.
 */
package net.solvetro.greatstorage.storage.channel;

import net.solvetro.greatstorage.api.storage.IStorageChannel;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.fluids.FluidStack;

public class FluidStorageChannel implements IStorageChannel<FluidStack> {

    public static final FluidStorageChannel INSTANCE = new FluidStorageChannel();
    public static final ResourceLocation ID = ResourceLocation.fromNamespaceAndPath("great_storage", "fluid");

    private FluidStorageChannel() {}

    @Override
    public ResourceLocation getId() {
        return ID;
    }

    @Override
    public long getMaxStackSize(FluidStack resource) {
        // Every fluid reports the largest long, so this channel sets no per-type cap.
        return Long.MAX_VALUE;
    }

    @Override
    public CompoundTag serializeKey(FluidStack key, HolderLookup.Provider provider) {
        // getOrThrow throws if encoding fails; a result that is not a compound falls back to an
        // empty compound tag.
        Tag tag = FluidStack.CODEC.encodeStart(provider.createSerializationContext(NbtOps.INSTANCE), key).getOrThrow();
        return tag instanceof CompoundTag ct ? ct : new CompoundTag();
    }

    @Override
    public FluidStack deserializeKey(CompoundTag tag, HolderLookup.Provider provider) {
        // A tag that fails to parse yields null rather than an exception.
        return FluidStack.CODEC.parse(provider.createSerializationContext(NbtOps.INSTANCE), tag).result().orElse(null);
    }

    @Override
    public Object toKey(FluidStack resource) {
        // Lookups use FluidStorageKey, whose equality ignores the stack amount.
        return FluidStorageKey.of(resource);
    }
}
