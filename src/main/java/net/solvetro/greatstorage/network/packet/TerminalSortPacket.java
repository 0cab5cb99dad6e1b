/*
 * Applies a sort mode and direction that the client picked in a terminal screen. The server looks
 * at the player's open menu and writes the setting to the cable part or block entity behind it.
 * When a terminal menu has no block entity, the setting goes onto the player's wireless terminal
 * item as custom data. Unlike the resize packet, nothing is reopened, because only stored state
 * changes.
 */
package net.solvetro.greatstorage.network.packet;

import net.solvetro.greatstorage.block.entity.CraftingTerminalBlockEntity;
import net.solvetro.greatstorage.block.entity.TerminalBlockEntity;
import net.solvetro.greatstorage.cable.part.CraftingTerminalCablePart;
import net.solvetro.greatstorage.cable.part.TerminalCablePart;
import net.solvetro.greatstorage.item.UniversalWirelessTerminalItem;
import net.solvetro.greatstorage.world.inventory.CraftingTerminalMenu;
import net.solvetro.greatstorage.world.inventory.CraftingTerminalPartMenu;
import net.solvetro.greatstorage.world.inventory.TerminalMenu;
import net.solvetro.greatstorage.world.inventory.TerminalPartMenu;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Holds the chosen sort mode and whether sorting runs ascending.
 */
public record TerminalSortPacket(TerminalMenu.SortMode sortMode, boolean ascending) implements CustomPacketPayload {

    public static final Type<TerminalSortPacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("great_storage", "terminal_sort"));

    public static final StreamCodec<RegistryFriendlyByteBuf, TerminalSortPacket> STREAM_CODEC = new StreamCodec<>() {
        @Override
        public TerminalSortPacket decode(RegistryFriendlyByteBuf buf) {
            // Decoding reads the enum, then the flag, the same order encode writes them.
            TerminalMenu.SortMode mode = buf.readEnum(TerminalMenu.SortMode.class);
            boolean asc = buf.readBoolean();
            return new TerminalSortPacket(mode, asc);
        }

        @Override
        public void encode(RegistryFriendlyByteBuf buf, TerminalSortPacket packet) {
            buf.writeEnum(packet.sortMode);
            buf.writeBoolean(packet.ascending);
        }
    };

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(TerminalSortPacket packet, IPayloadContext ctx) {
        // The state changes run on the server main thread, not the network thread.
        ctx.enqueueWork(() -> {
            if (!(ctx.player() instanceof ServerPlayer player)) return;
            // The cable-part menus are tested first. Only the first matching type is handled, and
            // any other open menu ignores the packet.
            if (player.containerMenu instanceof CraftingTerminalPartMenu cpMenu) {
                CraftingTerminalCablePart part = cpMenu.getPart();
                if (part != null) {
                    part.setSortMode(packet.sortMode);
                    part.setSortAscending(packet.ascending);
                    // Marks the cable entity dirty so the part's new sort settings are saved; this
                    // step is skipped when the menu no longer has a cable entity.
                    if (cpMenu.getCableEntity() != null) cpMenu.getCableEntity().setChanged();
                }
            } else if (player.containerMenu instanceof TerminalPartMenu tpMenu) {
                TerminalCablePart part = tpMenu.getPart();
                if (part != null) {
                    part.setSortMode(packet.sortMode);
                    part.setSortAscending(packet.ascending);
                    if (tpMenu.getCableEntity() != null) tpMenu.getCableEntity().setChanged();
                }
            } else if (player.containerMenu instanceof TerminalMenu menu) {
                TerminalBlockEntity terminal = menu.getTerminal();
                // A terminal menu with no block entity is treated as wireless, so the preference
                // is kept on the item instead.
                if (terminal != null) {
                    terminal.setSortMode(packet.sortMode);
                    terminal.setSortAscending(packet.ascending);
                } else {
                    saveWirelessSortPrefs(player, packet.sortMode.name(), packet.ascending);
                }
            } else if (player.containerMenu instanceof CraftingTerminalMenu cMenu) {
                CraftingTerminalBlockEntity terminal = cMenu.getTerminal();
                if (terminal != null) {
                    terminal.setSortMode(packet.sortMode);
                    terminal.setSortAscending(packet.ascending);
                } else {
                    saveWirelessSortPrefs(player, packet.sortMode.name(), packet.ascending);
                }
            }
        });
    }

    /**
     * Writes the sort mode's enum name and direction into the custom data of the wireless terminal
     * found on the player, under the keys SortMode and SortAscending.
     */
    private static void saveWirelessSortPrefs(ServerPlayer player, String sortModeName, boolean ascending) {
        ItemStack stack = UniversalWirelessTerminalItem.findWirelessTerminal(player);
        // An empty stack means no wireless terminal was found, so nothing is written and the
        // choice is lost.
        if (!stack.isEmpty()) {
            // CustomData.update edits the tag and stores the result back on the stack's custom
            // data component.
            CustomData.update(DataComponents.CUSTOM_DATA, stack, tag -> {
                tag.putString("SortMode", sortModeName);
                tag.putBoolean("SortAscending", ascending);
            });
        }
    }

}
