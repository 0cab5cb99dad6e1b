/*
 * Sets one filter slot of an IO part menu on the server from a stack chosen on the client, and can
 * also tag that stack with kisQuantity through ExporterCablePart.setKeepInStockQuantity. The codec
 * sends slot and kisQuantity as VarInts around an optional item stack, and the two-argument
 * constructor fills kisQuantity with 0. handle checks the slot index and then either clears the
 * slot or sets it.
 */
package net.solvetro.greatstorage.network.packet;

import net.solvetro.greatstorage.cable.part.ExporterCablePart;
import net.solvetro.greatstorage.world.inventory.IOPartMenu;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record IOPartSetSlotPacket(int slot, ItemStack stack, int kisQuantity) implements CustomPacketPayload {
    public static final Type<IOPartSetSlotPacket> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("great_storage", "io_part_set_slot"));

    /**
     * Passing 0 makes handle leave the stack without a kisQuantity value.
     */
    public IOPartSetSlotPacket(int slot, ItemStack stack) {
        this(slot, stack, 0);
    }

    public static final StreamCodec<RegistryFriendlyByteBuf, IOPartSetSlotPacket> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, IOPartSetSlotPacket::slot,
            ItemStack.OPTIONAL_STREAM_CODEC, IOPartSetSlotPacket::stack,
            ByteBufCodecs.VAR_INT, IOPartSetSlotPacket::kisQuantity,
            IOPartSetSlotPacket::new
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(final IOPartSetSlotPacket packet, final IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            if (ctx.player() instanceof ServerPlayer player) {
                AbstractContainerMenu menu = player.containerMenu;
                if (menu instanceof IOPartMenu ioPartMenu) {
                    int s = packet.slot();
                    // Only the 9 filter slots may be set
                    if (s >= 0 && s < 9) {
                        // An empty stack clears the slot, which is why the stack uses the optional
                        // codec.
                        if (packet.stack().isEmpty()) {
                            ioPartMenu.getSlot(s).set(ItemStack.EMPTY);
                        } else {
                            // The filter holds a single-item copy. For example, a stack of 64 is
                            // stored as a count-1 copy, and the packet's own stack is not changed.
                            ItemStack toSet = packet.stack().copyWithCount(1);
                            // A kisQuantity of zero or less skips the tagging step.
                            if (packet.kisQuantity() > 0) {
                                ExporterCablePart.setKeepInStockQuantity(toSet, packet.kisQuantity());
                            }
                            ioPartMenu.getSlot(s).set(toSet);
                        }
                    }
                }
            }
        });
    }
}
