/*
 * Carries a craft plan from the server back to the client screen that asked for it. The codec
 * writes the requested item, the requested count and the maximum craftable, then a flag saying
 * whether a plan follows. When it does, the codec writes the plan's output, count and feasibility,
 * followed by a length-prefixed list of entries. On the client, handle passes the decoded packet
 * to the current screen when that screen implements the receiver interface.
 */
package net.solvetro.greatstorage.network.packet;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.solvetro.greatstorage.api.crafting.CraftPlan;
import net.solvetro.greatstorage.api.crafting.CraftPlanEntry;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * S2C: Server sends craft plan details to client.
 * Contains max craftable count and plan entries for the requested item.
 */
public record CraftPlanResponsePacket(
        ItemStack item,
        long requestedCount,
        long maxCraftable,
        @Nullable CraftPlan plan
) implements CustomPacketPayload {

    // Interface for receivers that can handle craft plan responses
    public interface ICraftPlanReceiver {
        /**
         * Implemented by screens that want the response; handle calls it on the client's main
         * thread.
         */
        void receiveCraftPlan(CraftPlanResponsePacket packet);
    }

    public static final Type<CraftPlanResponsePacket> TYPE =
            new Type<>(ResourceLocation.fromNamespaceAndPath("great_storage", "craft_plan_response"));

    public static final StreamCodec<RegistryFriendlyByteBuf, CraftPlanResponsePacket> STREAM_CODEC =
            new StreamCodec<>() {
                @Override
                public CraftPlanResponsePacket decode(RegistryFriendlyByteBuf buf) {
                    ItemStack item = ItemStack.STREAM_CODEC.decode(buf);
                    long requestedCount = buf.readVarLong();
                    long maxCraftable = buf.readVarLong();

                    // The flag stands in for the nullable plan: false means no plan bytes follow
                    // and the plan stays null.
                    boolean hasPlan = buf.readBoolean();
                    CraftPlan plan = null;

                    if (hasPlan) {
                        ItemStack output = ItemStack.STREAM_CODEC.decode(buf);
                        long count = buf.readVarLong();
                        boolean feasible = buf.readBoolean();

                        // Entries are prefixed by their count as a variable-length int, and the
                        // list is sized to that count up front.
                        int entryCount = buf.readVarInt();
                        List<CraftPlanEntry> entries = new ArrayList<>(entryCount);

                        for (int i = 0; i < entryCount; i++) {
                            ItemStack entryItem = ItemStack.STREAM_CODEC.decode(buf);
                            long available = buf.readVarLong();
                            long toCraft = buf.readVarLong();
                            long missing = buf.readVarLong();
                            // Each entry is read as item, available, toCraft, missing, the same
                            // order encode writes them in.
                            entries.add(new CraftPlanEntry(entryItem, available, toCraft, missing));
                        }

                        // The constructor takes entries before feasible, even though feasible
                        // comes first on the wire.
                        plan = new CraftPlan(output, count, entries, feasible);
                    }

                    return new CraftPlanResponsePacket(item, requestedCount, maxCraftable, plan);
                }

                @Override
                public void encode(RegistryFriendlyByteBuf buf, CraftPlanResponsePacket packet) {
                    ItemStack.STREAM_CODEC.encode(buf, packet.item);
                    buf.writeVarLong(packet.requestedCount);
                    buf.writeVarLong(packet.maxCraftable);

                    // Example: a plan with two entries encodes as the three header fields, true,
                    // then the plan's output, count and feasible, then 2, then four fields per
                    // entry.
                    boolean hasPlan = packet.plan != null;
                    buf.writeBoolean(hasPlan);

                    if (hasPlan) {
                        ItemStack.STREAM_CODEC.encode(buf, packet.plan.output());
                        buf.writeVarLong(packet.plan.count());
                        buf.writeBoolean(packet.plan.feasible());

                        buf.writeVarInt(packet.plan.entries().size());
                        for (CraftPlanEntry entry : packet.plan.entries()) {
                            ItemStack.STREAM_CODEC.encode(buf, entry.item());
                            buf.writeVarLong(entry.available());
                            buf.writeVarLong(entry.toCraft());
                            buf.writeVarLong(entry.missing());
                        }
                    }
                }
            };

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(CraftPlanResponsePacket packet, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            // Uses the client's Minecraft instance, so this handler only works on the client side.
            Minecraft mc = Minecraft.getInstance();
            Screen screen = mc.screen;
            // If the player has closed the screen or opened one that is not a receiver, the
            // response is discarded.
            if (screen instanceof ICraftPlanReceiver receiver) {
                receiver.receiveCraftPlan(packet);
            }
        });
    }
}
