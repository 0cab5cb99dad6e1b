/*
 * Delivers a NetworkStatsSnapshot to the client's open stats menu, tagged with that menu's
 * containerId. encode writes the snapshot in fixed groups: energy values as fixed 4-byte ints,
 * storage used and capacity as fixed 8-byte longs, node and job counts as VarInts, and then a
 * length-prefixed energy history. decode reads them back in exactly that order to rebuild the
 * snapshot. handle applies the snapshot only to an open menu that implements StatsReceiver and has
 * a matching containerId.
 */
package net.solvetro.greatstorage.network.packet;

import net.solvetro.greatstorage.api.network.NetworkStatsSnapshot;
import net.minecraft.client.Minecraft;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * containerId ties the stats to one opened menu instance, so a late packet meant for a closed menu
 * is not applied to a new one.
 */
public record NetworkStatsUpdatePacket(int containerId, NetworkStatsSnapshot stats) implements CustomPacketPayload {

    public static final Type<NetworkStatsUpdatePacket> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("great_storage", "network_stats_update"));

    public static final StreamCodec<RegistryFriendlyByteBuf, NetworkStatsUpdatePacket> STREAM_CODEC = new StreamCodec<>() {
        @Override
        public NetworkStatsUpdatePacket decode(RegistryFriendlyByteBuf buf) {
            int containerId = buf.readVarInt();
            // Energy
            int energyStored = buf.readInt();
            int energyCapacity = buf.readInt();
            int energyConsumption = buf.readInt();
            int energyProduction = buf.readInt();
            // Storage
            long itemsUsed = buf.readLong();
            long itemsCapacity = buf.readLong();
            long fluidsUsed = buf.readLong();
            long fluidsCapacity = buf.readLong();
            long chemicalsUsed = buf.readLong();
            long chemicalsCapacity = buf.readLong();
            long sourceUsed = buf.readLong();
            long sourceCapacity = buf.readLong();
            // Network
            int totalNodes = buf.readVarInt();
            int cableCount = buf.readVarInt();
            int driveCount = buf.readVarInt();
            int terminalCount = buf.readVarInt();
            int cpuCount = buf.readVarInt();
            int providerCount = buf.readVarInt();
            int otherCount = buf.readVarInt();
            int activeJobs = buf.readVarInt();
            int registeredPatterns = buf.readVarInt();
            // History
            int historyLen = buf.readVarInt();
            int[] history = new int[historyLen];
            for (int i = 0; i < historyLen; i++) {
                history[i] = buf.readInt();
            }

            // The constructor arguments follow the read order. They must also match the parameter
            // order of the NetworkStatsSnapshot record, because the values are passed by position.
            return new NetworkStatsUpdatePacket(containerId, new NetworkStatsSnapshot(
                    energyStored, energyCapacity, energyConsumption, energyProduction,
                    itemsUsed, itemsCapacity, fluidsUsed, fluidsCapacity,
                    chemicalsUsed, chemicalsCapacity, sourceUsed, sourceCapacity,
                    totalNodes, cableCount, driveCount, terminalCount,
                    cpuCount, providerCount, otherCount,
                    activeJobs, registeredPatterns, history
            ));
        }

        @Override
        public void encode(RegistryFriendlyByteBuf buf, NetworkStatsUpdatePacket pkt) {
            buf.writeVarInt(pkt.containerId);
            // Each write below mirrors a read in decode. Adding or reordering a field means
            // changing both methods, or every later field is read from the wrong bytes.
            var s = pkt.stats;
            buf.writeInt(s.energyStored());
            buf.writeInt(s.energyCapacity());
            buf.writeInt(s.energyConsumption());
            buf.writeInt(s.energyProduction());
            buf.writeLong(s.itemsUsed());
            buf.writeLong(s.itemsCapacity());
            buf.writeLong(s.fluidsUsed());
            buf.writeLong(s.fluidsCapacity());
            buf.writeLong(s.chemicalsUsed());
            buf.writeLong(s.chemicalsCapacity());
            buf.writeLong(s.sourceUsed());
            buf.writeLong(s.sourceCapacity());
            buf.writeVarInt(s.totalNodes());
            buf.writeVarInt(s.cableCount());
            buf.writeVarInt(s.driveCount());
            buf.writeVarInt(s.terminalCount());
            buf.writeVarInt(s.cpuCount());
            buf.writeVarInt(s.providerCount());
            buf.writeVarInt(s.otherCount());
            buf.writeVarInt(s.activeJobs());
            buf.writeVarInt(s.registeredPatterns());
            // The history is written with its length so decode can size the array. For example, a
            // 3-value history takes one VarInt byte plus 12 bytes.
            int[] h = s.energyHistory();
            buf.writeVarInt(h.length);
            for (int v : h) buf.writeInt(v);
        }
    };

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(final NetworkStatsUpdatePacket packet, final IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            Minecraft mc = Minecraft.getInstance();
            // There is no player before a world is joined, so in that case the update is dropped.
            if (mc.player != null) {
                AbstractContainerMenu menu = mc.player.containerMenu;
                // The id check rejects packets meant for an earlier menu. For example, if the
                // player closed menu 5 and opened menu 6 of the same kind, stats tagged with 5 are
                // ignored.
                if (menu instanceof StatsReceiver receiver
                        && mc.player.containerMenu.containerId == packet.containerId) {
                    receiver.receiveStats(packet.stats);
                }
            }
        });
    }

    /**
     * Implemented by menus that accept network stats delivered by this packet.
     */
    public interface StatsReceiver {
        /**
         * Called on the main game thread with the decoded snapshot, and only after the containerId
         * check has passed.
         */
        void receiveStats(NetworkStatsSnapshot stats);
    }
}
