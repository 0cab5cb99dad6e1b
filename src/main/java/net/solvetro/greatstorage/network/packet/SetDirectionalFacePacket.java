/*
 * Sends a face choice from the Advanced Pattern Encoder screen to its block entity, either for one
 * input slot or for the output. Both fields travel as single signed bytes, so only values from
 * -128 to 127 arrive intact. A slot index of -1 survives the trip and selects the output face. The
 * handler runs through enqueueWork and drops the packet unless the sender's open menu is an
 * AdvancedPatternEncoderMenu with a block entity.
 */
package net.solvetro.greatstorage.network.packet;

import net.solvetro.greatstorage.block.entity.AdvancedPatternEncoderBlockEntity;
import net.solvetro.greatstorage.world.inventory.AdvancedPatternEncoderMenu;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record SetDirectionalFacePacket(int slotIndex, int faceOrdinal) implements CustomPacketPayload {
    public static final CustomPacketPayload.Type<SetDirectionalFacePacket> TYPE =
            new CustomPacketPayload.Type<>(ResourceLocation.fromNamespaceAndPath("great_storage", "set_directional_face"));

    public static final StreamCodec<RegistryFriendlyByteBuf, SetDirectionalFacePacket> STREAM_CODEC =
            new StreamCodec<>() {
                @Override
                public SetDirectionalFacePacket decode(RegistryFriendlyByteBuf buf) {
                    // readByte sign-extends: a slot index of -1 written as the byte 0xFF is read
                    // back as -1, which is what the handler checks for.
                    return new SetDirectionalFacePacket(buf.readByte(), buf.readByte());
                }
                @Override
                public void encode(RegistryFriendlyByteBuf buf, SetDirectionalFacePacket packet) {
                    // writeByte keeps only the low eight bits of each int, so the sender must stay
                    // within the byte range.
                    buf.writeByte(packet.slotIndex());
                    buf.writeByte(packet.faceOrdinal());
                }
            };

    @Override
    public CustomPacketPayload.Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(SetDirectionalFacePacket packet, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            AbstractContainerMenu openMenu = ctx.player().containerMenu;
            if (!(openMenu instanceof AdvancedPatternEncoderMenu menu)) return;
            AdvancedPatternEncoderBlockEntity be = menu.getBlockEntity();
            if (be == null) return;

            // Slot index -1 addresses the output face
            if (packet.slotIndex() == -1) {
                be.setOutputFace(packet.faceOrdinal());
            } else {
                // Every slot index other than -1 is handed to setInputFace as received.
                be.setInputFace(packet.slotIndex(), packet.faceOrdinal());
            }
        });
    }
}
