/*
 * Carries one permission change from a client's Security Manager screen to the server: a card
 * slot, a permission index and the new value. The handler runs on the server thread. It requires
 * the sender to be a ServerPlayer whose open menu is a SecurityManagerMenu backed by a block
 * entity. It then passes the three values unchanged to that block entity's togglePermission.
 */
package net.solvetro.greatstorage.network.packet;

import net.solvetro.greatstorage.block.entity.SecurityManagerBlockEntity;
import net.solvetro.greatstorage.world.inventory.SecurityManagerMenu;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * C2S packet: set a single permission of the card in {@code cardSlot} of the
 * open Security Manager.
 */
public record SecurityTogglePacket(int cardSlot, int permIndex, boolean value) implements CustomPacketPayload {

    public static final Type<SecurityTogglePacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("great_storage", "security_toggle"));

    public static final StreamCodec<RegistryFriendlyByteBuf, SecurityTogglePacket> STREAM_CODEC =
            new StreamCodec<>() {
                @Override
                public SecurityTogglePacket decode(RegistryFriendlyByteBuf buf) {
                    // Fields are read in the order encode writes them: slot, index, value.
                    // Swapping the two ints would address the wrong card or permission.
                    return new SecurityTogglePacket(buf.readInt(), buf.readInt(), buf.readBoolean());
                }

                @Override
                public void encode(RegistryFriendlyByteBuf buf, SecurityTogglePacket packet) {
                    buf.writeInt(packet.cardSlot);
                    buf.writeInt(packet.permIndex);
                    buf.writeBoolean(packet.value);
                }
            };

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(SecurityTogglePacket packet, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            // Limits handling to server players; the pattern match also supplies the player whose
            // open menu is checked next.
            if (!(ctx.player() instanceof ServerPlayer player)) return;
            AbstractContainerMenu openMenu = player.containerMenu;
            if (!(openMenu instanceof SecurityManagerMenu menu)) return;
            SecurityManagerBlockEntity be = menu.getBlockEntity();
            // With no block entity behind the menu there is nothing to change, so the packet is
            // dropped.
            if (be == null) return;
            be.togglePermission(packet.cardSlot, packet.permIndex, packet.value);
        });
    }
}
