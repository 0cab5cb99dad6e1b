/*
 * Sets a single ghost slot in the player's open pattern encoder, carrying a slot number and a
 * stack that may be empty. On the server the handler routes the number to the grid, the result or
 * an extra output, and drops numbers that fit none of those routes. The menu's current mode gates
 * which targets are allowed, so mode must already be set before these packets arrive.
 */
package net.solvetro.greatstorage.network.packet;

import net.solvetro.greatstorage.world.inventory.PatternEncoderMenu;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record PatternEncoderSetSlotPacket(int slot, ItemStack stack) implements CustomPacketPayload {

    public static final Type<PatternEncoderSetSlotPacket> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("great_storage", "pattern_encoder_set_slot"));

    /**
     * Composite codec writes the slot as a VarInt then the stack; OPTIONAL_STREAM_CODEC lets an
     * empty stack clear a slot.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, PatternEncoderSetSlotPacket> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, PatternEncoderSetSlotPacket::slot,
            ItemStack.OPTIONAL_STREAM_CODEC, PatternEncoderSetSlotPacket::stack,
            PatternEncoderSetSlotPacket::new
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(PatternEncoderSetSlotPacket packet, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            if (ctx.player() instanceof ServerPlayer player
                    && player.containerMenu instanceof PatternEncoderMenu menu) {
                int s = packet.slot();
                ItemStack stack = packet.stack();

                // Slot 0 is the result, 1-9 the grid, 48/49 the extra outputs in mode 3
                if (s >= 1 && s <= 9) {
                    // Packet slots are one-based for the grid, so slot 5 becomes grid index 4; the
                    // craft matrix is then passed to slotsChanged so the menu can react to the
                    // edit.
                    menu.setGhostGrid(s - 1, stack);
                    menu.slotsChanged(menu.getCraftMatrix());
                } else if (s == 0 && menu.getMode() != 0) {
                    menu.setGhostResult(stack);
                } else if ((s == 48 || s == 49) && menu.getMode() == 3) {
                    // The raw slot number 48 or 49 is passed on unchanged; any other number, or
                    // these two outside mode 3, falls through and does nothing.
                    menu.setGhostOutput(s, stack);
                }
            }
        });
    }
}
