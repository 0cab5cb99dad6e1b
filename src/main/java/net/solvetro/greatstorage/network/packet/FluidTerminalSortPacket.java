/*
 * Applies a fluid terminal sort choice, made of a mode and a direction, on the server. handle
 * checks that the sender is a ServerPlayer with a FluidTerminalMenu open. If that menu has a
 * FluidTerminalBlockEntity, the choice is stored on the block entity. Otherwise
 * saveWirelessSortPrefs writes it into the wireless terminal item the player carries.
 */
package net.solvetro.greatstorage.network.packet;

import net.solvetro.greatstorage.block.entity.FluidTerminalBlockEntity;
import net.solvetro.greatstorage.item.UniversalWirelessTerminalItem;
import net.solvetro.greatstorage.world.inventory.FluidTerminalMenu;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record FluidTerminalSortPacket(FluidTerminalMenu.SortMode sortMode, boolean ascending) implements CustomPacketPayload {
    public static final Type<FluidTerminalSortPacket> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("great_storage", "fluid_terminal_sort"));

    public static final StreamCodec<RegistryFriendlyByteBuf, FluidTerminalSortPacket> STREAM_CODEC = new StreamCodec<>() {
        @Override
        public FluidTerminalSortPacket decode(RegistryFriendlyByteBuf buf) {
            // readEnum and writeEnum carry the enum's ordinal, so SortMode must have the same
            // constant order on both sides. The boolean is read after the mode, matching the write
            // order.
            return new FluidTerminalSortPacket(buf.readEnum(FluidTerminalMenu.SortMode.class), buf.readBoolean());
        }

        @Override
        public void encode(RegistryFriendlyByteBuf buf, FluidTerminalSortPacket packet) {
            buf.writeEnum(packet.sortMode);
            buf.writeBoolean(packet.ascending);
        }
    };

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(final FluidTerminalSortPacket packet, final IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            if (ctx.player() instanceof ServerPlayer serverPlayer) {
                AbstractContainerMenu menu = serverPlayer.containerMenu;
                if (menu instanceof FluidTerminalMenu terminalMenu) {
                    FluidTerminalBlockEntity terminal = terminalMenu.getTerminal();
                    if (terminal != null) {
                        terminal.setSortMode(packet.sortMode);
                        terminal.setSortAscending(packet.ascending);
                    } else {
                        // No terminal block: save sort prefs to the wireless terminal item
                        saveWirelessSortPrefs(serverPlayer, packet.sortMode.name(), packet.ascending);
                    }
                }
            }
        });
    }

    /**
     * Stores the mode by its name rather than its ordinal, so the saved value does not depend on
     * the constant order. If findWirelessTerminal returns an empty stack, nothing is saved and the
     * choice is not kept.
     */
    private static void saveWirelessSortPrefs(ServerPlayer serverPlayer, String sortModeName, boolean ascending) {
        ItemStack stack = UniversalWirelessTerminalItem.findWirelessTerminal(serverPlayer);
        if (!stack.isEmpty()) {
            // CustomData.update copies the existing tag, applies this edit and sets the result
            // back as the stack's CUSTOM_DATA component, so any other keys already there are kept.
            CustomData.update(DataComponents.CUSTOM_DATA, stack, tag -> {
                tag.putString("FluidSortMode", sortModeName);
                tag.putBoolean("FluidSortAscending", ascending);
            });
        }
    }
}
