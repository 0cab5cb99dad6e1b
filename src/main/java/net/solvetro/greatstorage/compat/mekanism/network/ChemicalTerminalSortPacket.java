/*
 * Carries the client's chosen sort mode and direction for an open chemical terminal to the server.
 * The codec sends the mode as an enum ordinal followed by a boolean, and decode must read them in
 * that same order. On the server the handler checks the player's open menu: a block terminal
 * stores the settings on its block entity, and a wireless terminal stores them in its item's
 * custom data.
 */
package net.solvetro.greatstorage.compat.mekanism.network;

import net.solvetro.greatstorage.compat.mekanism.block.ChemicalTerminalBlockEntity;
import net.solvetro.greatstorage.compat.mekanism.client.ChemicalTerminalMenu;
import net.solvetro.greatstorage.item.UniversalWirelessTerminalItem;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record ChemicalTerminalSortPacket(ChemicalTerminalMenu.SortMode sortMode, boolean ascending) implements CustomPacketPayload {

    public static final Type<ChemicalTerminalSortPacket> TYPE = new Type<>(
        ResourceLocation.fromNamespaceAndPath("great_storage", "chemical_terminal_sort")
    );

    public static final StreamCodec<RegistryFriendlyByteBuf, ChemicalTerminalSortPacket> STREAM_CODEC = new StreamCodec<>() {
        @Override
        public ChemicalTerminalSortPacket decode(RegistryFriendlyByteBuf buf) {
            // readEnum and writeEnum use the ordinal, so reordering the SortMode constants changes
            // which mode a given value means.
            return new ChemicalTerminalSortPacket(
                buf.readEnum(ChemicalTerminalMenu.SortMode.class), buf.readBoolean());
        }

        @Override
        public void encode(RegistryFriendlyByteBuf buf, ChemicalTerminalSortPacket packet) {
            buf.writeEnum(packet.sortMode);
            buf.writeBoolean(packet.ascending);
        }
    };

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(ChemicalTerminalSortPacket packet, IPayloadContext ctx) {
        // enqueueWork moves the handling onto the main thread, where it can safely touch the menu
        // and the block entity.
        ctx.enqueueWork(() -> {
            // Packets from a player who has no chemical terminal open, or who has since closed it,
            // are dropped without effect.
            if (ctx.player() instanceof ServerPlayer player && player.containerMenu instanceof ChemicalTerminalMenu menu) {
                ChemicalTerminalBlockEntity terminal = menu.getTerminal();
                if (terminal != null) {
                    // Block-based terminal
                    terminal.setSortMode(packet.sortMode);
                    terminal.setSortAscending(packet.ascending);
                } else {
                    // Wireless terminal — persist sort prefs on the item
                    saveWirelessSortPrefs(player, packet.sortMode.name(), packet.ascending);
                }
            }
        });
    }

    /**
     * The mode is saved by constant name rather than by ordinal. If no wireless terminal is found
     * for the player, the stack is empty and nothing is written.
     */
    private static void saveWirelessSortPrefs(ServerPlayer player, String sortModeName, boolean ascending) {
        ItemStack stack = UniversalWirelessTerminalItem.findWirelessTerminal(player);
        if (!stack.isEmpty()) {
            CustomData.update(DataComponents.CUSTOM_DATA, stack, tag -> {
                tag.putString("ChemicalSortMode", sortModeName);
                tag.putBoolean("ChemicalSortAscending", ascending);
            });
        }
    }
}
