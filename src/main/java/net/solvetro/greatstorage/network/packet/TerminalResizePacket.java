/*
 * Handles a client request to change how many item rows a storage terminal shows. The server
 * clamps the requested count, stores it where the open terminal keeps it, and reopens the same
 * menu so the client rebuilds its screen at the new height. Wireless menus save the count on the
 * player's wireless terminal item. Block and cable-part terminals save it on their block entity or
 * part. Each branch writes the menu's extra open data in the order that the matching client menu
 * factory reads it back.
 */
package net.solvetro.greatstorage.network.packet;

import net.solvetro.greatstorage.block.entity.CableBlockEntity;
import net.solvetro.greatstorage.block.entity.CraftingTerminalBlockEntity;
import net.solvetro.greatstorage.block.entity.TerminalBlockEntity;
import net.solvetro.greatstorage.cable.part.CraftingTerminalCablePart;
import net.solvetro.greatstorage.item.UniversalWirelessTerminalItem;
import net.solvetro.greatstorage.world.inventory.CraftingTerminalMenu;
import net.solvetro.greatstorage.world.inventory.CraftingTerminalPartMenu;
import net.solvetro.greatstorage.world.inventory.TerminalMenu;
import net.solvetro.greatstorage.world.inventory.WirelessCraftingTerminalMenu;
import net.solvetro.greatstorage.world.inventory.WirelessTerminalMenu;
import net.minecraft.core.Direction;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Carries only the requested row count, which is untrusted client input and gets clamped in the
 * handler.
 */
public record TerminalResizePacket(int displayRows) implements CustomPacketPayload {

    public static final Type<TerminalResizePacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("great_storage", "terminal_resize"));

    public static final StreamCodec<RegistryFriendlyByteBuf, TerminalResizePacket> STREAM_CODEC = new StreamCodec<>() {
        @Override
        public TerminalResizePacket decode(RegistryFriendlyByteBuf buf) {
            // Reads the single var-int that encode writes, so both sides must stay in the same
            // order.
            return new TerminalResizePacket(buf.readVarInt());
        }

        @Override
        public void encode(RegistryFriendlyByteBuf buf, TerminalResizePacket packet) {
            buf.writeVarInt(packet.displayRows);
        }
    };

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    // Stores the new row count and reopens the current terminal menu so the client rebuilds it.
    public static void handle(TerminalResizePacket packet, IPayloadContext ctx) {
        // Runs on the server main thread, because the handler changes menus and world state that
        // the network thread must not touch.
        ctx.enqueueWork(() -> {
            // Drops the packet when it has no server-side player behind it.
            if (!(ctx.player() instanceof ServerPlayer player)) return;
            // Only the first matching branch runs, so the crafting variant of each pair is tested
            // before the plain one.
            if (player.containerMenu instanceof WirelessCraftingTerminalMenu wcMenu) {
                // Clamps to the 3 to 18 range: a request of 25 becomes 18, 1 becomes 3, and 10
                // stays 10.
                int rows = Math.max(3, Math.min(18, packet.displayRows));
                UniversalWirelessTerminalItem.saveStoredRows(player, rows);
                // Reopening builds a new menu from the old one's network id, transmitter position
                // and range, with the new row count.
                player.openMenu(
                    WirelessCraftingTerminalMenu.createProvider(wcMenu.getNetworkId(), wcMenu.getTransmitterPos(), wcMenu.getTransmitterRange(), rows),
                    buf -> {
                        // The extra open data goes to the client menu, so these writes must match
                        // its reader field by field.
                        buf.writeVarInt(rows);
                        buf.writeUUID(wcMenu.getNetworkId());
                        buf.writeBlockPos(wcMenu.getTransmitterPos());
                        buf.writeVarInt(wcMenu.getTransmitterRange());
                        // Sort mode travels as its enum name string here, unlike the block
                        // branches, which use writeEnum.
                        buf.writeUtf(wcMenu.getSortMode().name());
                        buf.writeBoolean(wcMenu.isSortAscending());
                    }
                );
            } else if (player.containerMenu instanceof WirelessTerminalMenu wMenu) {
                int rows = Math.max(3, Math.min(18, packet.displayRows));
                UniversalWirelessTerminalItem.saveStoredRows(player, rows);
                player.openMenu(
                    WirelessTerminalMenu.createProvider(wMenu.getNetworkId(), wMenu.getTransmitterPos(), wMenu.getTransmitterRange(), rows),
                    buf -> {
                        buf.writeVarInt(rows);
                        buf.writeUUID(wMenu.getNetworkId());
                        buf.writeBlockPos(wMenu.getTransmitterPos());
                        buf.writeVarInt(wMenu.getTransmitterRange());
                        buf.writeUtf(wMenu.getSortMode().name());
                        buf.writeBoolean(wMenu.isSortAscending());
                    }
                );
            } else if (player.containerMenu instanceof CraftingTerminalPartMenu cpMenu) {
                CraftingTerminalCablePart part = cpMenu.getPart();
                CableBlockEntity cable = cpMenu.getCableEntity();
                // If the part or its cable is gone, nothing is saved or reopened and the old
                // screen stays open.
                if (part == null || cable == null) return;
                part.setDisplayRows(Math.max(3, Math.min(18, packet.displayRows)));
                // Marks the cable block entity dirty so the part's new row count is saved with it.
                cable.setChanged();
                Direction face = cpMenu.getFace();
                player.openMenu(
                    part.createMenuProvider(cable, face),
                    buf -> {
                        buf.writeBlockPos(cable.getBlockPos());
                        buf.writeEnum(face);
                        // Reads the count back from the part, so the client gets the clamped value
                        // the part actually holds.
                        buf.writeVarInt(part.getDisplayRows());
                        buf.writeEnum(part.getSortMode());
                        buf.writeBoolean(part.isSortAscending());
                    }
                );
            } else if (player.containerMenu instanceof CraftingTerminalMenu cMenu) {
                CraftingTerminalBlockEntity terminal = cMenu.getTerminal();
                // With no terminal block entity behind the menu, the request is ignored.
                if (terminal == null) return;
                terminal.setDisplayRows(Math.max(3, Math.min(18, packet.displayRows)));
                // The block entity itself serves as the menu provider for the reopened screen.
                player.openMenu(
                    terminal,
                    buf -> {
                        buf.writeBlockPos(terminal.getBlockPos());
                        buf.writeVarInt(terminal.getDisplayRows());
                        buf.writeEnum(terminal.getSortMode());
                        buf.writeBoolean(terminal.isSortAscending());
                    }
                );
            } else if (player.containerMenu instanceof TerminalMenu tMenu) {
                // Reached only when none of the menu types above matched; any other open menu
                // ignores the packet.
                TerminalBlockEntity terminal = tMenu.getTerminal();
                if (terminal == null) return;
                terminal.setDisplayRows(Math.max(3, Math.min(18, packet.displayRows)));
                player.openMenu(
                    terminal,
                    buf -> {
                        buf.writeBlockPos(terminal.getBlockPos());
                        buf.writeVarInt(terminal.getDisplayRows());
                        buf.writeEnum(terminal.getSortMode());
                        buf.writeBoolean(terminal.isSortAscending());
                    }
                );
            }
        });
    }
}
