/*
 * Asks the server to start crafting a given item and count after the player has reviewed a plan.
 * handle runs on the main thread and walks a chain of guards: a server player, a terminal menu, an
 * active network, a non-empty item and a positive count. It then hands the request to the
 * network's crafting service and reports the outcome to the player as a coloured chat message
 * rather than a reply packet.
 */
package net.solvetro.greatstorage.network.packet;

import net.solvetro.greatstorage.api.crafting.CraftingJob;
import net.solvetro.greatstorage.api.network.INetwork;
import net.solvetro.greatstorage.world.inventory.ITerminalMenu;
import net.minecraft.ChatFormatting;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * C2S: Client confirms crafting after reviewing the craft plan.
 * Server requests the CraftingJob from the crafting service.
 */
public record ConfirmCraftPacket(ItemStack item, long count) implements CustomPacketPayload {

    public static final Type<ConfirmCraftPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("great_storage", "confirm_craft"));

    public static final StreamCodec<RegistryFriendlyByteBuf, ConfirmCraftPacket> STREAM_CODEC =
            new StreamCodec<>() {
                @Override
                public ConfirmCraftPacket decode(RegistryFriendlyByteBuf buf) {
                    // Wire order is the item stack, then a variable-length long count; encode must
                    // keep the same order.
                    ItemStack item = ItemStack.STREAM_CODEC.decode(buf);
                    long count = buf.readVarLong();
                    return new ConfirmCraftPacket(item, count);
                }

                @Override
                public void encode(RegistryFriendlyByteBuf buf, ConfirmCraftPacket packet) {
                    ItemStack.STREAM_CODEC.encode(buf, packet.item);
                    buf.writeVarLong(packet.count);
                }
            };

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(ConfirmCraftPacket packet, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            Player entity = ctx.player();
            if (!(entity instanceof ServerPlayer player)) return;

            AbstractContainerMenu container = player.containerMenu;
            if (!(container instanceof ITerminalMenu menu)) return;
            INetwork network = menu.getNetwork();
            // A menu with no network, or with an inactive one, stops the request with no feedback
            // to the player.
            if (network == null || !network.isActive()) return;

            // Empty items and counts of zero or below are rejected before they reach the crafting
            // service, also without a message.
            if (packet.item.isEmpty() || packet.count <= 0) return;

            // A null result means the crafting service declined to create a job; otherwise the
            // job's own cycle count is shown beside the requested amount.
            CraftingJob job = network.getCrafting().requestCraft(packet.item, packet.count);
            if (job != null) {
                player.sendSystemMessage(Component.literal("[GS] Crafting " + packet.count + "x " +
                        packet.item.getHoverName().getString() + " (" + job.getCraftCount() + " cycles)")
                        .withStyle(ChatFormatting.GREEN));
            } else {
                // The failure text is fixed and does not say which cause applied.
                player.sendSystemMessage(Component.literal("[GS] Cannot craft " + packet.count + "x " +
                        packet.item.getHoverName().getString() + " (missing ingredients or no CPU)")
                        .withStyle(ChatFormatting.RED));
            }
        });
    }
}
