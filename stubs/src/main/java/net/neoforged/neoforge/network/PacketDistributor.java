// Stand-in for NeoForge's net.neoforged.neoforge.network.PacketDistributor: sends payloads within one process
// (encode with the registered codec, decode, run the handler); the host connects one server player to its client player.
package net.neoforged.neoforge.network;

import java.util.concurrent.CompletableFuture;

import io.netty.buffer.Unpooled;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

public final class PacketDistributor {
    private static ServerPlayer connectedServerPlayer;
    private static Player connectedClientPlayer;

    private PacketDistributor() {
    }

    // Host side: clientPlayer sends to the server as serverPlayer and receives what is sent to serverPlayer (null: the same object).
    public static void connect(ServerPlayer serverPlayer, Player clientPlayer) {
        connectedServerPlayer = serverPlayer;
        connectedClientPlayer = clientPlayer != null ? clientPlayer : serverPlayer;
    }

    public static void sendToServer(CustomPacketPayload payload, CustomPacketPayload... payloads) {
        if (connectedServerPlayer == null) {
            throw new IllegalStateException("No client is connected to a server");
        }
        deliver(payload, connectedServerPlayer, connectedClientPlayer);
        for (CustomPacketPayload other : payloads) {
            deliver(other, connectedServerPlayer, connectedClientPlayer);
        }
    }

    // Reaches the target only if it is the connected player; other players have no client in this process.
    public static void sendToPlayer(ServerPlayer player, CustomPacketPayload payload, CustomPacketPayload... payloads) {
        if (player == null || player != connectedServerPlayer) {
            return;
        }
        player.receivedPayloads.add(payload);
        deliver(payload, connectedClientPlayer, player);
        for (CustomPacketPayload other : payloads) {
            player.receivedPayloads.add(other);
            deliver(other, connectedClientPlayer, player);
        }
    }

    private static void deliver(CustomPacketPayload payload, Player receiver, Player sender) {
        NetworkRegistry.Entry<?> entry = NetworkRegistry.get(payload.type().id());
        handle(entry, payload, receiver, new RegistryFriendlyByteBuf(Unpooled.buffer(), sender.registryAccess()));
    }

    @SuppressWarnings("unchecked")
    private static <T extends CustomPacketPayload> void handle(NetworkRegistry.Entry<T> entry, CustomPacketPayload payload,
            Player receiver, RegistryFriendlyByteBuf buf) {
        entry.codec().encode(buf, (T) payload);
        T received = entry.codec().decode(buf);
        if (buf.readableBytes() > 0) {
            throw new IllegalStateException("Payload " + entry.type().id() + " left " + buf.readableBytes() + " bytes unread");
        }
        entry.handler().handle(received, new Context(receiver));
    }

    private record Context(Player player) implements IPayloadContext {
        @Override
        public CompletableFuture<Void> enqueueWork(Runnable work) {
            work.run();
            return CompletableFuture.completedFuture(null);
        }
    }
}
