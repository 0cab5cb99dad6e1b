// Stand-in for NeoForge's net.neoforged.neoforge.network.registration.NetworkRegistry: the table of registered payload types.
package net.neoforged.neoforge.network.registration;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

public final class NetworkRegistry {
    private static final Map<ResourceLocation, Entry<?>> PAYLOADS = new LinkedHashMap<>();

    private NetworkRegistry() {
    }

    /**
     * The version is stored but never compared; NeoForge matches registrar versions between client
     * and server when they connect and keeps payloads apart by protocol and direction.
     */
    public record Entry<T extends CustomPacketPayload>(CustomPacketPayload.Type<T> type, String version,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler) {
    }

    static <T extends CustomPacketPayload> void register(Entry<T> entry) {
        ResourceLocation id = entry.type().id();
        if (PAYLOADS.containsKey(id)) {
            throw new IllegalStateException("Payload registered twice: " + id);
        }
        PAYLOADS.put(id, entry);
    }

    public static Entry<?> get(ResourceLocation id) {
        Entry<?> entry = PAYLOADS.get(id);
        if (entry == null) {
            throw new IllegalStateException("Payload not registered: " + id);
        }
        return entry;
    }

    // Host side: forget all payloads (before loading mods again).
    public static void clear() {
        PAYLOADS.clear();
    }
}
