/*
 * Carries a sort mode and direction from the client and stores them on the block entity behind the
 * player's open pattern encoder menu. The hand-written codec writes the enum then the boolean, and
 * decode reads them back in that order. The handler runs on the main thread and changes nothing
 * unless the sender is a ServerPlayer in a PatternEncoderMenu that returns a block entity, so the
 * setting lives on the block rather than on the menu.
 */
package net.solvetro.greatstorage.network.packet;

import net.solvetro.greatstorage.block.entity.PatternEncoderBlockEntity;
import net.solvetro.greatstorage.world.inventory.PatternEncoderMenu;
import net.solvetro.greatstorage.world.inventory.TerminalMenu;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record PatternEncoderSortPacket(TerminalMenu.SortMode sortMode, boolean ascending) implements CustomPacketPayload {

    public static final Type<PatternEncoderSortPacket> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("great_storage", "pattern_encoder_sort"));

    public static final StreamCodec<RegistryFriendlyByteBuf, PatternEncoderSortPacket> STREAM_CODEC = new StreamCodec<>() {
        @Override
        public PatternEncoderSortPacket decode(RegistryFriendlyByteBuf buf) {
            // readEnum and writeEnum send the enum's ordinal, so reordering SortMode constants
            // would change how values sent by a side with the old order are read.
            return new PatternEncoderSortPacket(buf.readEnum(TerminalMenu.SortMode.class), buf.readBoolean());
        }

        @Override
        public void encode(RegistryFriendlyByteBuf buf, PatternEncoderSortPacket packet) {
            buf.writeEnum(packet.sortMode);
            buf.writeBoolean(packet.ascending);
        }
    };

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(PatternEncoderSortPacket packet, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            if (ctx.player() instanceof ServerPlayer player
                    && player.containerMenu instanceof PatternEncoderMenu menu) {
                // The menu may have no block entity, so the null check below guards the two
                // setters; when it is null the sort choice is lost.
                PatternEncoderBlockEntity be = menu.getBlockEntity();
                if (be != null) {
                    // Mode and direction are set as two separate calls, both on the same
                    // main-thread task.
                    be.setSortMode(packet.sortMode);
                    be.setSortAscending(packet.ascending);
                }
            }
        });
    }
}
