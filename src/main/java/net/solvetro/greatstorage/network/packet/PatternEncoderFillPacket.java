/*
 * Fills a pattern encoder in one step with a mode, a 3x3 ghost grid and an optional ghost result.
 * The custom codec always puts exactly nine grid stacks on the wire, so both sides agree on the
 * layout whatever list size the sender built. On the server the handler switches the menu's mode
 * if needed, overwrites all nine ghost grid slots, then either sets the given result or hands the
 * craft matrix to slotsChanged.
 */
package net.solvetro.greatstorage.network.packet;

import java.util.ArrayList;
import java.util.List;

import net.solvetro.greatstorage.world.inventory.PatternEncoderMenu;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record PatternEncoderFillPacket(int mode, List<ItemStack> grid, ItemStack result) implements CustomPacketPayload {

    public static final Type<PatternEncoderFillPacket> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("great_storage", "pattern_encoder_fill"));

    public static final StreamCodec<RegistryFriendlyByteBuf, PatternEncoderFillPacket> STREAM_CODEC = new StreamCodec<>() {
        @Override
        public PatternEncoderFillPacket decode(RegistryFriendlyByteBuf buf) {
            // Read order must mirror encode: mode, nine grid stacks, then the result.
            int mode = buf.readVarInt();
            List<ItemStack> grid = new ArrayList<>(9);
            for (int i = 0; i < 9; i++) {
                // OPTIONAL_STREAM_CODEC accepts empty stacks, which stand for blank grid cells.
                grid.add(ItemStack.OPTIONAL_STREAM_CODEC.decode(buf));
            }
            ItemStack result = ItemStack.OPTIONAL_STREAM_CODEC.decode(buf);
            return new PatternEncoderFillPacket(mode, grid, result);
        }

        @Override
        public void encode(RegistryFriendlyByteBuf buf, PatternEncoderFillPacket packet) {
            buf.writeVarInt(packet.mode());
            for (int i = 0; i < 9; i++) {
                // A short list is padded with EMPTY and entries past index 8 are dropped; for
                // example a four-item list sends those four, then five empty stacks.
                ItemStack s = i < packet.grid().size() ? packet.grid().get(i) : ItemStack.EMPTY;
                ItemStack.OPTIONAL_STREAM_CODEC.encode(buf, s);
            }
            ItemStack.OPTIONAL_STREAM_CODEC.encode(buf, packet.result());
        }
    };

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(PatternEncoderFillPacket packet, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            if (!(ctx.player() instanceof ServerPlayer player)) return;
            if (!(player.containerMenu instanceof PatternEncoderMenu menu)) return;

            // Mode is set only when it differs, so a matching mode does not re-trigger whatever
            // setMode does.
            if (packet.mode() != menu.getMode()) {
                menu.setMode(packet.mode());
            }
            for (int i = 0; i < 9; i++) {
                // Every slot is written, so cells the packet leaves empty are cleared rather than
                // kept from before.
                menu.setGhostGrid(i, i < packet.grid().size() ? packet.grid().get(i) : ItemStack.EMPTY);
            }
            // An empty result means the sender gave none, so the menu gets slotsChanged on its
            // craft matrix instead of a ghost result.
            if (!packet.result().isEmpty()) {
                menu.setGhostResult(packet.result());
            } else {
                menu.slotsChanged(menu.getCraftMatrix());
            }
        });
    }
}
