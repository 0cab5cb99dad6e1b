/*
 * Flips the round-robin setting on the cable part being edited in an IO part menu. The packet has
 * no fields, so its codec is a unit codec that writes nothing and always yields the same instance.
 * handle finds the cable and the face from the open IOPartMenu and toggles the part if it is an
 * exporter or an importer.
 */
package net.solvetro.greatstorage.network.packet;

import net.solvetro.greatstorage.api.cable.ICablePart;
import net.solvetro.greatstorage.block.entity.CableBlockEntity;
import net.solvetro.greatstorage.cable.part.ExporterCablePart;
import net.solvetro.greatstorage.cable.part.ImporterCablePart;
import net.solvetro.greatstorage.world.inventory.IOPartMenu;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record IOPartToggleRoundRobinPacket() implements CustomPacketPayload {
    public static final Type<IOPartToggleRoundRobinPacket> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("great_storage", "io_part_toggle_rr"));

    public static final StreamCodec<FriendlyByteBuf, IOPartToggleRoundRobinPacket> STREAM_CODEC =
            StreamCodec.unit(new IOPartToggleRoundRobinPacket());

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(final IOPartToggleRoundRobinPacket packet, final IPayloadContext context) {
        context.enqueueWork(() -> {
            AbstractContainerMenu container = context.player().containerMenu;
            if (container instanceof IOPartMenu menu) {
                CableBlockEntity cable = menu.getCable();
                // When the menu has no cable block entity behind it, there is nothing to toggle.
                if (cable == null) return;

                // The part on the menu's face is looked up each time the packet is handled. Any
                // part type other than exporter or importer is left alone.
                ICablePart part = cable.getPart(menu.getFace());
                if (part instanceof ExporterCablePart exporter) {
                    exporter.toggleRoundRobin();
                    // setChanged marks the block entity for saving. sendBlockUpdated with flag 2
                    // sends the new state to clients without neighbour updates, so the toggle is
                    // both saved and shown on the client.
                    cable.setChanged();
                    cable.getLevel().sendBlockUpdated(
                            cable.getBlockPos(),
                            cable.getBlockState(),
                            cable.getBlockState(),
                            2);
                } else if (part instanceof ImporterCablePart importer) {
                    importer.toggleRoundRobin();
                    cable.setChanged();
                    cable.getLevel().sendBlockUpdated(
                            cable.getBlockPos(),
                            cable.getBlockState(),
                            cable.getBlockState(),
                            2);
                }
            }
        });
    }
}
