/*
 * Carries a crafting job's UUID from client to server so the open Crafting Monitor menu can cancel
 * that job. The codec sends the UUID as two raw longs, and handle runs on the main thread,
 * checking that the sender is a server player with that menu open before passing the id on.
 */
package net.solvetro.greatstorage.network.packet;

import java.util.UUID;

import net.solvetro.greatstorage.world.inventory.CraftingMonitorMenu;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * C2S: Client requests to cancel a specific crafting job.
 */
public record CancelCraftJobPacket(UUID jobId) implements CustomPacketPayload {

    public static final Type<CancelCraftJobPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("great_storage", "cancel_craft_job"));

    public static final StreamCodec<RegistryFriendlyByteBuf, CancelCraftJobPacket> STREAM_CODEC =
            new StreamCodec<>() {
                @Override
                public CancelCraftJobPacket decode(RegistryFriendlyByteBuf buf) {
                    // Java evaluates arguments left to right, so the first long read becomes the
                    // most significant half, matching the order encode writes them.
                    return new CancelCraftJobPacket(new UUID(buf.readLong(), buf.readLong()));
                }

                @Override
                public void encode(RegistryFriendlyByteBuf buf, CancelCraftJobPacket packet) {
                    buf.writeLong(packet.jobId.getMostSignificantBits());
                    buf.writeLong(packet.jobId.getLeastSignificantBits());
                }
            };

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(CancelCraftJobPacket packet, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            Player entity = ctx.player();
            // The cancel is only honoured for a server-side player; anything else ends the work
            // silently.
            if (!(entity instanceof ServerPlayer player)) return;

            AbstractContainerMenu container = player.containerMenu;
            // Requests from players with any other menu open are ignored.
            if (container instanceof CraftingMonitorMenu menu) {
                menu.cancelJob(packet.jobId);
            }
        });
    }
}
