// Stand-in for Minecraft's net.minecraft.network.codec.ByteBufCodecs: stream codecs of basic values.
package net.minecraft.network.codec;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.resources.ResourceKey;

public final class ByteBufCodecs {
    public static final StreamCodec<FriendlyByteBuf, Boolean> BOOL = StreamCodec.of(FriendlyByteBuf::writeBoolean, FriendlyByteBuf::readBoolean);
    public static final StreamCodec<FriendlyByteBuf, Integer> INT = StreamCodec.of(FriendlyByteBuf::writeInt, FriendlyByteBuf::readInt);
    public static final StreamCodec<FriendlyByteBuf, Integer> VAR_INT = StreamCodec.of(FriendlyByteBuf::writeVarInt, FriendlyByteBuf::readVarInt);
    public static final StreamCodec<FriendlyByteBuf, Long> VAR_LONG = StreamCodec.of(FriendlyByteBuf::writeVarLong, FriendlyByteBuf::readVarLong);

    private ByteBufCodecs() {
    }

    public static <T> StreamCodec<RegistryFriendlyByteBuf, T> registry(ResourceKey<? extends Registry<T>> key) {
        Registry<T> registry = BuiltInRegistries.registry(key);
        // Values travel as resource location strings looked up in the built-in registries,
        // ignoring the buffer's registryAccess, unlike Minecraft, which writes a VarInt id from
        // the buffer's registry access.
        return StreamCodec.of((buf, value) -> buf.writeResourceLocation(registry.getKey(value)),
                buf -> registry.get(buf.readResourceLocation()));
    }
}
