/*
 * Pushes the values for the Resonite armor HUD overlay: current energy, maximum energy and a total
 * item count. The composite codec fixes the wire order as two VarInts followed by a VarLong. The
 * handler queues the update to the main thread and passes the three numbers to
 * ResoniteArmorOverlay.updateHudData without checking sender or range.
 */
package net.solvetro.greatstorage.network.packet;

import net.solvetro.greatstorage.client.ResoniteArmorOverlay;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record ResoniteHudSyncPacket(int energy, int maxEnergy, long totalItems) implements CustomPacketPayload {

    public static final Type<ResoniteHudSyncPacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("great_storage", "resonite_hud_sync"));

    /**
     * Field order in this composite must match the constructor's parameter order, since the last
     * argument builds the record from the decoded values in sequence.
     */
    public static final StreamCodec<FriendlyByteBuf, ResoniteHudSyncPacket> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, ResoniteHudSyncPacket::energy,
            ByteBufCodecs.VAR_INT, ResoniteHudSyncPacket::maxEnergy,
            ByteBufCodecs.VAR_LONG, ResoniteHudSyncPacket::totalItems,
            ResoniteHudSyncPacket::new
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    /**
     * Unlike the other packets here, no player check is made before the data reaches the overlay.
     */
    public static void handle(final ResoniteHudSyncPacket packet, final IPayloadContext context) {
        context.enqueueWork(() ->
                ResoniteArmorOverlay.updateHudData(packet.energy(), packet.maxEnergy(), packet.totalItems())
        );
    }
}
