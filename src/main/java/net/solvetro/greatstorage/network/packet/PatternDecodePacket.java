/*
 * Asks the server to run decode on the player's open pattern encoder menu, with no data in the
 * payload. Work is queued to the main thread, and the call happens only when the sender is a
 * ServerPlayer whose current container is a PatternEncoderMenu. Any other open menu makes the
 * packet a no-op.
 */
package net.solvetro.greatstorage.network.packet;

import net.solvetro.greatstorage.world.inventory.PatternEncoderMenu;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record PatternDecodePacket() implements CustomPacketPayload {

    public static final Type<PatternDecodePacket> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("great_storage", "pattern_decode"));

    public static final StreamCodec<FriendlyByteBuf, PatternDecodePacket> STREAM_CODEC = StreamCodec.unit(new PatternDecodePacket());

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * Nothing is read from the packet itself; the menu the player has open decides what decode
     * acts on.
     */
    public static void handle(PatternDecodePacket packet, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            if (ctx.player() instanceof ServerPlayer player
                    && player.containerMenu instanceof PatternEncoderMenu menu) {
                menu.decode();
            }
        });
    }
}
