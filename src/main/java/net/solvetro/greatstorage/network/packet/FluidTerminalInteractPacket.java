/*
 * Carries the fluid the player targeted in the fluid terminal to that player's open
 * FluidTerminalMenu. The codec wraps FluidStack.OPTIONAL_STREAM_CODEC. handle runs on the main
 * thread and passes the fluid and the player to FluidTerminalMenu.handleInteract.
 */
package net.solvetro.greatstorage.network.packet;

import net.solvetro.greatstorage.world.inventory.FluidTerminalMenu;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record FluidTerminalInteractPacket(FluidStack targetFluid) implements CustomPacketPayload {
    public static final Type<FluidTerminalInteractPacket> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("great_storage", "fluid_terminal_interact"));

    public static final StreamCodec<RegistryFriendlyByteBuf, FluidTerminalInteractPacket> STREAM_CODEC = new StreamCodec<>() {
        @Override
        public FluidTerminalInteractPacket decode(RegistryFriendlyByteBuf buf) {
            // The optional codec accepts an empty FluidStack, so a request with no target fluid
            // still decodes instead of failing.
            FluidStack fluid = FluidStack.OPTIONAL_STREAM_CODEC.decode(buf);
            return new FluidTerminalInteractPacket(fluid);
        }

        @Override
        public void encode(RegistryFriendlyByteBuf buf, FluidTerminalInteractPacket packet) {
            FluidStack.OPTIONAL_STREAM_CODEC.encode(buf, packet.targetFluid);
        }
    };

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(final FluidTerminalInteractPacket packet, final IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            AbstractContainerMenu menu = ctx.player().containerMenu;
            // The packet is ignored unless the player's open menu is still a fluid terminal menu,
            // so a packet that arrives after the menu closed does nothing.
            if (menu instanceof FluidTerminalMenu terminalMenu) {
                terminalMenu.handleInteract(packet.targetFluid(), ctx.player());
            }
        });
    }
}
