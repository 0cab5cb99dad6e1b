/*
 * Asks the server to run encode on the player's open pattern encoder menu, with no data in the
 * payload. The handler queues the call to the main thread and runs it only when the sender is a
 * ServerPlayer whose current container is a PatternEncoderMenu. If another menu is open, the
 * packet is ignored.
 */
package net.solvetro.greatstorage.network.packet;

import net.solvetro.greatstorage.world.inventory.PatternEncoderMenu;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record PatternEncodePacket() implements CustomPacketPayload {

    public static final Type<PatternEncodePacket> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("great_storage", "pattern_encode"));

    public static final StreamCodec<FriendlyByteBuf, PatternEncodePacket> STREAM_CODEC = StreamCodec.unit(new PatternEncodePacket());

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * All state comes from the server-side menu, so the packet carries no arguments to check.
     */
    public static void handle(PatternEncodePacket packet, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            if (ctx.player() instanceof ServerPlayer player
                    && player.containerMenu instanceof PatternEncoderMenu menu) {
                menu.encode();
            }
        });
    }
}
