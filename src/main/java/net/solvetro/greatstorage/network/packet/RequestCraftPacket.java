/*
 * Asks the storage network behind the player's open terminal to craft a given item in a given
 * amount, and tells the player in chat whether a job was started. The codec writes the stack with
 * ItemStack.STREAM_CODEC, the non-optional variant, then the count as a VarLong. On the server the
 * handler needs a ServerPlayer with an ITerminalMenu open, a non-null network that reports itself
 * active, a non-empty item and a positive count; only then does it call requestCraft and report
 * its result.
 */
package net.solvetro.greatstorage.network.packet;

import net.solvetro.greatstorage.api.network.INetwork;
import net.solvetro.greatstorage.world.inventory.ITerminalMenu;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record RequestCraftPacket(ItemStack item, long count) implements CustomPacketPayload {

    public static final Type<RequestCraftPacket> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("great_storage", "request_craft"));

    public static final StreamCodec<RegistryFriendlyByteBuf, RequestCraftPacket> STREAM_CODEC = new StreamCodec<>() {
        @Override
        public RequestCraftPacket decode(RegistryFriendlyByteBuf buf) {
            ItemStack item = ItemStack.STREAM_CODEC.decode(buf);
            long count = buf.readVarLong();
            return new RequestCraftPacket(item, count);
        }

        @Override
        public void encode(RegistryFriendlyByteBuf buf, RequestCraftPacket packet) {
            ItemStack.STREAM_CODEC.encode(buf, packet.item);
            // VarLong keeps small counts to a few bytes while still allowing amounts beyond the
            // int range.
            buf.writeVarLong(packet.count);
        }
    };

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(RequestCraftPacket packet, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            if (ctx.player() instanceof ServerPlayer player
                    && player.containerMenu instanceof ITerminalMenu menu) {
                INetwork network = menu.getNetwork();
                // A missing or inactive network ends the task with no chat message.
                if (network == null || !network.isActive()) return;

                // An empty item or a count of zero or below is skipped silently, so only real
                // requests reach the crafting system or produce feedback.
                if (!packet.item.isEmpty() && packet.count > 0) {
                    // A null job is treated as refusal; otherwise its craft count is shown, for
                    // example a request for 64 with a job reporting 16 gives "Crafting 64x <name>
                    // (16 cycles)".
                    net.solvetro.greatstorage.api.crafting.CraftingJob job = network.getCrafting().requestCraft(packet.item, packet.count);
                    if (job != null) {
                        player.sendSystemMessage(Component.literal("[GS] Crafting " + packet.count + "x " +
                                packet.item.getHoverName().getString() + " (" + job.getCraftCount() + " cycles)")
                                .withStyle(net.minecraft.ChatFormatting.GREEN));
                    } else {
                        // The red message names both refusal causes together, since a null job
                        // does not say which one applied.
                        player.sendSystemMessage(Component.literal("[GS] Cannot craft " + packet.count + "x " +
                                packet.item.getHoverName().getString() + " (missing ingredients or no CPU)")
                                .withStyle(net.minecraft.ChatFormatting.RED));
                    }
                }
            }
        });
    }
}
