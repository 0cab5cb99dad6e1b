/*
 * Carries a snapshot of crafting jobs to the client and shows it in the crafting monitor screen
 * when that screen is open. The record holds a list of JobEntry values. STREAM_CODEC writes a
 * VarInt count and then each entry's fields, and decode reads them back in the same order, so the
 * two methods must change together. handle defers the update to the main game thread and passes
 * the list to CraftingMonitorScreen.updateJobs.
 */
package net.solvetro.greatstorage.network.packet;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.solvetro.greatstorage.client.gui.CraftingMonitorScreen;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record CraftingMonitorUpdatePacket(List<JobEntry> jobs) implements CustomPacketPayload {
    /**
     * One job row: an id, the output stack, progress as completed out of total, and a state code
     * that is passed through unchanged.
     */
    public record JobEntry(UUID id, ItemStack output, long completed, long total, int state) {}

    public static final Type<CraftingMonitorUpdatePacket> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("great_storage", "crafting_monitor_update"));

    public static final StreamCodec<RegistryFriendlyByteBuf, CraftingMonitorUpdatePacket> STREAM_CODEC = new StreamCodec<>() {
        @Override
        public CraftingMonitorUpdatePacket decode(RegistryFriendlyByteBuf buf) {
            int size = buf.readVarInt();
            List<JobEntry> jobs = new ArrayList<>(size);
            for (int i = 0; i < size; i++) {
                // The UUID travels as two fixed 8-byte longs, most significant half first, which
                // matches the encode order.
                UUID id = new UUID(buf.readLong(), buf.readLong());
                ItemStack output = ItemStack.STREAM_CODEC.decode(buf);
                long completed = buf.readVarLong();
                long total = buf.readVarLong();
                int state = buf.readVarInt();
                jobs.add(new JobEntry(id, output, completed, total, state));
            }
            return new CraftingMonitorUpdatePacket(jobs);
        }

        @Override
        public void encode(RegistryFriendlyByteBuf buf, CraftingMonitorUpdatePacket packet) {
            buf.writeVarInt(packet.jobs.size());
            for (JobEntry job : packet.jobs) {
                buf.writeLong(job.id.getMostSignificantBits());
                buf.writeLong(job.id.getLeastSignificantBits());
                ItemStack.STREAM_CODEC.encode(buf, job.output);
                buf.writeVarLong(job.completed);
                buf.writeVarLong(job.total);
                buf.writeVarInt(job.state);
            }
        }
    };

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(final CraftingMonitorUpdatePacket packet, final IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            // If the player has closed or switched screens by the time this runs, the update is
            // dropped without any effect.
            Screen screen = Minecraft.getInstance().screen;
            if (screen instanceof CraftingMonitorScreen monitorScreen) {
                monitorScreen.updateJobs(packet.jobs);
            }
        });
    }
}
