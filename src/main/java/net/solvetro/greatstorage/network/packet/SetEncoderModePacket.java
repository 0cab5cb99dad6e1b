/*
 * Sends the selected pattern encoder mode from client to server as a single int, using a composite
 * codec over the record's one field. On the server thread, the handler applies the mode only when
 * the sender is a ServerPlayer whose open menu is a PatternEncoderMenu. Otherwise the packet is
 * ignored.
 */
package net.solvetro.greatstorage.network.packet;

import net.solvetro.greatstorage.world.inventory.PatternEncoderMenu;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record SetEncoderModePacket(int mode) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<SetEncoderModePacket> TYPE = new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("great_storage", "set_encoder_mode"));

    /**
     * ByteBufCodecs.INT writes a fixed four-byte int through the mode accessor, and the record
     * constructor rebuilds the packet from it.
     */
    public static final StreamCodec<FriendlyByteBuf, SetEncoderModePacket> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.INT, SetEncoderModePacket::mode,
            SetEncoderModePacket::new
    );

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(SetEncoderModePacket packet, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            if (ctx.player() instanceof ServerPlayer player) {
                AbstractContainerMenu openMenu = player.containerMenu;
                // The mode reaches setMode exactly as decoded.
                if (openMenu instanceof PatternEncoderMenu menu) menu.setMode(packet.mode());
            }
        });
    }
}
