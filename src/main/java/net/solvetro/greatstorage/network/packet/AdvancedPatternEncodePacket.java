/*
 * Sends an empty client-to-server request that tells the player's open Advanced Pattern Encoder
 * menu to encode a pattern. The body carries no data, so its arrival alone is the signal; handle
 * queues the menu call onto the main thread and does nothing unless that menu is still the open
 * one.
 */
package net.solvetro.greatstorage.network.packet;

import net.solvetro.greatstorage.world.inventory.AdvancedPatternEncoderMenu;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * C2S: Client requests the Advanced Pattern Encoder to encode a pattern.
 */
public record AdvancedPatternEncodePacket() implements CustomPacketPayload {

    public static final Type<AdvancedPatternEncodePacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("great_storage", "advanced_pattern_encode"));

    /**
     * Fieldless codec: encode writes nothing and decode just builds a new instance, so the body is
     * zero bytes.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, AdvancedPatternEncodePacket> STREAM_CODEC =
            new StreamCodec<>() {
                @Override
                public AdvancedPatternEncodePacket decode(RegistryFriendlyByteBuf buf) {
                    return new AdvancedPatternEncodePacket();
                }

                @Override
                public void encode(RegistryFriendlyByteBuf buf, AdvancedPatternEncodePacket packet) {
                }
            };

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(AdvancedPatternEncodePacket packet, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            AbstractContainerMenu container = ctx.player().containerMenu;
            // If the player has closed or switched menus before the queued work runs, the request
            // is dropped.
            if (container instanceof AdvancedPatternEncoderMenu menu) {
                menu.encode();
            }
        });
    }
}
