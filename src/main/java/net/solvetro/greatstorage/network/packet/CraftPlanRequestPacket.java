/*
 * Requests a craft plan for an item and count, and answers with a CraftPlanResponsePacket. On the
 * server's main thread, handle applies the same guards as crafting confirmation: a server player,
 * a terminal menu, an active network, a non-empty item and a positive count. If any guard fails,
 * nothing is sent back, so the client gets no reply at all.
 */
package net.solvetro.greatstorage.network.packet;

import net.solvetro.greatstorage.api.crafting.CraftPlan;
import net.solvetro.greatstorage.api.network.INetwork;
import net.solvetro.greatstorage.world.inventory.ITerminalMenu;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * C2S: Client requests a craft plan for an item.
 * Server responds with CraftPlanResponsePacket.
 */
public record CraftPlanRequestPacket(ItemStack item, long count) implements CustomPacketPayload {

    public static final Type<CraftPlanRequestPacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("great_storage", "craft_plan_request"));

    public static final StreamCodec<RegistryFriendlyByteBuf, CraftPlanRequestPacket> STREAM_CODEC =
            new StreamCodec<>() {
                @Override
                public CraftPlanRequestPacket decode(RegistryFriendlyByteBuf buf) {
                    ItemStack item = ItemStack.STREAM_CODEC.decode(buf);
                    long count = buf.readVarLong();
                    return new CraftPlanRequestPacket(item, count);
                }

                @Override
                public void encode(RegistryFriendlyByteBuf buf, CraftPlanRequestPacket packet) {
                    ItemStack.STREAM_CODEC.encode(buf, packet.item);
                    buf.writeVarLong(packet.count);
                }
            };

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(CraftPlanRequestPacket packet, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            Player entity = ctx.player();
            if (!(entity instanceof ServerPlayer player)) return;

            AbstractContainerMenu container = player.containerMenu;
            if (!(container instanceof ITerminalMenu menu)) return;
            INetwork network = menu.getNetwork();
            if (network == null || !network.isActive()) return;

            // Empty items and non-positive counts stop here, also without a reply.
            if (packet.item.isEmpty() || packet.count <= 0) return;

            // Generate craft plan
            CraftPlan plan = network.getCrafting().planCraft(packet.item, packet.count);
            // The maximum craftable amount depends only on the item, not on the requested count,
            // so it is computed separately and sent alongside the plan.
            long maxCraftable = network.getCrafting().calculateMaxCraftable(packet.item);

            // Send response to client
            PacketDistributor.sendToPlayer(player, new CraftPlanResponsePacket(
                    packet.item, packet.count, maxCraftable, plan));
        });
    }
}
