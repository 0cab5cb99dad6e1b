/*
 * Lets a player open a wireless terminal worn in a Curios slot without holding it, by sending a
 * field-less payload that the server handles. The handler queues its work on the main game thread,
 * ignores any sender that is not a ServerPlayer, and searches the player's Curios inventory in a
 * fixed priority order: universal, plain, crafting, then fluid terminal. Only the first kind found
 * is opened, and nothing happens when the player has no Curios inventory or wears none of the
 * four.
 */
package net.solvetro.greatstorage.network.packet;

import java.util.Optional;

import net.solvetro.greatstorage.init.GreatStorageModItems;
import net.solvetro.greatstorage.item.UniversalWirelessTerminalItem;
import net.solvetro.greatstorage.item.WirelessCraftingTerminalItem;
import net.solvetro.greatstorage.item.WirelessFluidTerminalItem;
import net.solvetro.greatstorage.item.WirelessTerminalItem;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.SlotResult;

public record OpenWirelessTerminalFromCurioPacket() implements CustomPacketPayload {

    public static final Type<OpenWirelessTerminalFromCurioPacket> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("great_storage", "open_wireless_terminal_from_curio"));

    /**
     * The payload has no fields, so the unit codec writes no bytes and every decode yields this
     * same empty record.
     */
    public static final StreamCodec<FriendlyByteBuf, OpenWirelessTerminalFromCurioPacket> STREAM_CODEC = StreamCodec.unit(new OpenWirelessTerminalFromCurioPacket());

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(OpenWirelessTerminalFromCurioPacket packet, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            if (!(ctx.player() instanceof ServerPlayer player)) return;
            // Each branch returns once it opens a terminal, so a universal terminal always wins
            // over the others even when several are worn.
            CuriosApi.getCuriosInventory(player).ifPresent(curiosInv -> {
                Optional<SlotResult> universal = curiosInv.findFirstCurio(GreatStorageModItems.UNIVERSAL_WIRELESS_TERMINAL.get());
                if (universal.isPresent()) {
                    // The universal terminal reopens on the tab stored in its own stack, so the
                    // same stack is passed twice: once to open and once to read its last tab.
                    UniversalWirelessTerminalItem.tryOpen(player, universal.get().stack(), UniversalWirelessTerminalItem.getLastTab(universal.get().stack()));
                    return;
                }
                Optional<SlotResult> wt = curiosInv.findFirstCurio(GreatStorageModItems.WIRELESS_TERMINAL.get());
                if (wt.isPresent()) {
                    WirelessTerminalItem.tryOpen(player, wt.get().stack());
                    return;
                }
                Optional<SlotResult> wct = curiosInv.findFirstCurio(GreatStorageModItems.WIRELESS_CRAFTING_TERMINAL.get());
                if (wct.isPresent()) {
                    WirelessCraftingTerminalItem.tryOpen(player, wct.get().stack());
                    return;
                }
                Optional<SlotResult> wft = curiosInv.findFirstCurio(GreatStorageModItems.WIRELESS_FLUID_TERMINAL.get());
                // Fluid terminal is the lowest priority, so no early return is needed here.
                wft.ifPresent(r -> WirelessFluidTerminalItem.tryOpen(player, r.stack()));
            });
        });
    }
}
