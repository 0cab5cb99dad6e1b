/*
 * Tells the server which mode the player picked in the resonance forge menu. The mode travels as a
 * fixed 4-byte int through ByteBufCodecs.INT. handle forwards it unchanged to
 * ResonanceForgeMenu.setSelectedMode, but only when the sender is a ServerPlayer whose open menu
 * is that forge menu.
 */
package net.solvetro.greatstorage.network.packet;

import net.solvetro.greatstorage.world.inventory.ResonanceForgeMenu;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record ForgeModeSwitchPacket(int mode) implements CustomPacketPayload {
    public static final Type<ForgeModeSwitchPacket> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("great_storage", "forge_mode_switch"));

    public static final StreamCodec<FriendlyByteBuf, ForgeModeSwitchPacket> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.INT, ForgeModeSwitchPacket::mode,
            ForgeModeSwitchPacket::new
    );

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(final ForgeModeSwitchPacket packet, final IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            // Because of the ServerPlayer check, the packet does nothing when it is handled on a
            // client.
            if (ctx.player() instanceof ServerPlayer player) {
                AbstractContainerMenu menu = player.containerMenu;
                // A packet that arrives after the forge menu has closed is dropped by this check.
                if (menu instanceof ResonanceForgeMenu forgeMenu) {
                    forgeMenu.setSelectedMode(packet.mode());
                }
            }
        });
    }
}
