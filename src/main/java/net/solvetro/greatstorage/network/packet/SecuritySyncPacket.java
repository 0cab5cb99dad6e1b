/*
 * Carries a Security Manager's default permission mask and its card entries from server to client,
 * then rebuilds them inside the client's open menu. The entries travel as five parallel arrays
 * that share one index, so cardSlots, uuidsMost, uuidsLeast, names and permMasks must all have the
 * same length. encode writes cardSlots.length as the count and reads the other arrays at the same
 * index. handle runs on the client thread through enqueueWork and turns each mask into
 * SecurityPermissions. It then passes the default policy and the entry list to the menu's
 * applySync.
 */
package net.solvetro.greatstorage.network.packet;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.solvetro.greatstorage.api.security.SecurityPermissions;
import net.solvetro.greatstorage.block.entity.SecurityManagerBlockEntity;
import net.solvetro.greatstorage.world.inventory.SecurityManagerMenu;
import net.minecraft.client.Minecraft;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * S2C packet that sends the Security Manager BE's card list and default policy
 * to the client's open Security Manager menu.
 */
public record SecuritySyncPacket(
        int containerId,
        int defaultPolicyMask,
        int[] cardSlots,
        long[] uuidsMost,
        long[] uuidsLeast,
        String[] names,
        int[] permMasks
) implements CustomPacketPayload {

    /**
     * Registered channel id that pairs this payload with its codec and handler.
     */
    public static final Type<SecuritySyncPacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("great_storage", "security_sync"));

    public static final StreamCodec<RegistryFriendlyByteBuf, SecuritySyncPacket> STREAM_CODEC =
            new StreamCodec<>() {
                @Override
                public SecuritySyncPacket decode(RegistryFriendlyByteBuf buf) {
                    int containerId = buf.readInt();
                    int defaultMask = buf.readInt();
                    // The entry count sizes all five arrays. Each entry is then read as five
                    // fields in exactly the order encode wrote them: slot, high UUID half, low
                    // UUID half, name, mask.
                    int count = buf.readInt();
                    int[] slots = new int[count];
                    long[] most = new long[count];
                    long[] least = new long[count];
                    String[] names = new String[count];
                    int[] masks = new int[count];
                    for (int i = 0; i < count; i++) {
                        slots[i] = buf.readInt();
                        // The card UUID is split into its most and least significant longs; handle
                        // joins them again with new UUID(most, least).
                        most[i] = buf.readLong();
                        least[i] = buf.readLong();
                        // Names are read with the same 64-character cap that encode writes with,
                        // so both sides agree on the limit.
                        names[i] = buf.readUtf(64);
                        masks[i] = buf.readInt();
                    }
                    return new SecuritySyncPacket(containerId, defaultMask, slots, most, least, names, masks);
                }

                @Override
                public void encode(RegistryFriendlyByteBuf buf, SecuritySyncPacket packet) {
                    buf.writeInt(packet.containerId);
                    buf.writeInt(packet.defaultPolicyMask);
                    buf.writeInt(packet.cardSlots.length);
                    for (int i = 0; i < packet.cardSlots.length; i++) {
                        buf.writeInt(packet.cardSlots[i]);
                        buf.writeLong(packet.uuidsMost[i]);
                        buf.writeLong(packet.uuidsLeast[i]);
                        buf.writeUtf(packet.names[i], 64);
                        buf.writeInt(packet.permMasks[i]);
                    }
                }
            };

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(SecuritySyncPacket packet, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            Minecraft mc = Minecraft.getInstance();
            if (mc.player == null) return;
            AbstractContainerMenu openMenu = mc.player.containerMenu;
            if (!(openMenu instanceof SecurityManagerMenu menu)) return;
            // A packet built for a different menu instance is dropped, so data meant for a screen
            // that has since closed does not land in a newly opened one.
            if (menu.containerId != packet.containerId) return;

            SecurityPermissions defPolicy = SecurityPermissions.fromBitmask(packet.defaultPolicyMask);
            List<SecurityManagerBlockEntity.CardEntry> entries = new ArrayList<>();
            for (int i = 0; i < packet.cardSlots.length; i++) {
                // Reassembles the card owner's UUID from the two halves at the same index.
                UUID uuid = new UUID(packet.uuidsMost[i], packet.uuidsLeast[i]);
                SecurityPermissions perms = SecurityPermissions.fromBitmask(packet.permMasks[i]);
                entries.add(new SecurityManagerBlockEntity.CardEntry(packet.cardSlots[i], uuid, packet.names[i], perms));
            }
            // The menu receives the whole rebuilt list in one call rather than entry by entry.
            menu.applySync(defPolicy, entries);
        });
    }
}
