/*
 * Switches a wireless terminal to another tab on the server. It reads the network id, transmitter
 * position and range from whichever wireless menu is open, closes that menu, records the chosen
 * tab on the terminal item, and opens the new tab with the same context through
 * UniversalWirelessTerminalItem.openTab. Four menu types are matched directly. The Mekanism
 * chemical terminal is reached through its own method inside a NoClassDefFoundError catch, so the
 * switch still works when that class cannot be loaded. Saving the tab tries the held terminals
 * first and then Curios, which is guarded by a ModList check and the same kind of catch.
 */
package net.solvetro.greatstorage.network.packet;

import java.util.UUID;

import net.solvetro.greatstorage.compat.curios.CuriosSaveHelper;
import net.solvetro.greatstorage.compat.mekanism.client.WirelessChemicalTerminalMenu;
import net.solvetro.greatstorage.item.UniversalWirelessTerminalItem;
import net.solvetro.greatstorage.world.inventory.WirelessCraftingTerminalMenu;
import net.solvetro.greatstorage.world.inventory.WirelessFluidTerminalMenu;
import net.solvetro.greatstorage.world.inventory.WirelessStatsMenu;
import net.solvetro.greatstorage.world.inventory.WirelessTerminalMenu;
import net.minecraft.core.BlockPos;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * C2S packet sent when the player clicks a tab icon in any wireless terminal screen.
 * Closes the current menu and opens the tab indicated by {@code tab}.
 */
public record SwitchWirelessTabPacket(int tab) implements CustomPacketPayload {

    public static final Type<SwitchWirelessTabPacket> TYPE = new Type<>(
            ResourceLocation.fromNamespaceAndPath("great_storage", "switch_wireless_tab"));

    /**
     * VAR_INT encodes small tab numbers in a single byte on the wire.
     */
    public static final StreamCodec<FriendlyByteBuf, SwitchWirelessTabPacket> STREAM_CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.VAR_INT, SwitchWirelessTabPacket::tab,
                    SwitchWirelessTabPacket::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(SwitchWirelessTabPacket packet, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            if (!(ctx.player() instanceof ServerPlayer player)) return;

            // Read the current menu's wireless context (UUID, pos, range) before closing it.
            UUID networkId = null;
            BlockPos txPos = null;
            // The range starts at 0 but is only used once a network id and transmitter position
            // have both been found.
            int range = 0;

            AbstractContainerMenu menu = player.containerMenu;
            // Each branch reads the same three values; the overloads below exist only so each call
            // matches the menu's concrete type.
            if (menu instanceof WirelessTerminalMenu wt) {
                networkId = extractNetworkId(wt);
                txPos = extractTxPos(wt);
                range = extractRange(wt);
            } else if (menu instanceof WirelessCraftingTerminalMenu wct) {
                networkId = extractNetworkId(wct);
                txPos = extractTxPos(wct);
                range = extractRange(wct);
            } else if (menu instanceof WirelessFluidTerminalMenu wft) {
                networkId = extractNetworkId(wft);
                txPos = extractTxPos(wft);
                range = extractRange(wft);
            } else if (menu instanceof WirelessStatsMenu wsm) {
                networkId = wsm.getNetworkId();
                txPos = wsm.getTransmitterPos();
                range = wsm.getTransmitterRange();
            } else {
                // Try Mekanism chemical terminal (lives in compat.mekanism.client)
                try {
                    // The chemical menu class is referenced only inside extractFromChemical. If it
                    // fails to load with NoClassDefFoundError, the catch leaves all three values
                    // unset.
                    Object[] result = extractFromChemical(menu);
                    if (result != null) {
                        networkId = (UUID) result[0];
                        txPos = (BlockPos) result[1];
                        // Unboxes the range; the array order is id, position, range, as built in
                        // extractFromChemical.
                        range = (Integer) result[2];
                    }
                } catch (NoClassDefFoundError ignored) {}
            }

            // Without a network id and transmitter position no tab can be opened, so the current
            // menu is left open and nothing is saved.
            if (networkId == null || txPos == null) return;
            // Closing replaces player.containerMenu, which is why the context was captured above
            // before this call.
            player.closeContainer();

            // Persist the active tab on the terminal before opening the new tab.
            if (packet.tab != UniversalWirelessTerminalItem.TAB_STATS) saveLastTab(player, packet.tab);

            // Reopens with the captured id, position and range. The stats tab is the only one that
            // was not recorded as the last tab.
            UniversalWirelessTerminalItem.openTab(player, packet.tab, networkId, txPos, range);
        });
    }

    /**
     * Store the tab on the first universal wireless terminal held in either hand;
     * if none is held, fall back to the Curios slots.
     */
    private static void saveLastTab(ServerPlayer player, int tab) {
        // InteractionHand.values() yields the main hand before the off hand. If both hands hold a
        // terminal, only the main-hand one is updated.
        for (InteractionHand hand : InteractionHand.values()) {
            ItemStack held = player.getItemInHand(hand);
            if (held.getItem() instanceof UniversalWirelessTerminalItem) {
                UniversalWirelessTerminalItem.setLastTab(held, tab);
                return;
            }
        }
        // Reached only when neither hand holds a terminal. NoClassDefFoundError is caught in case
        // the Curios helper cannot be loaded at runtime.
        try {
            saveToCurios(player, tab);
        } catch (NoClassDefFoundError ignored) {}
    }

    /**
     * Hand the tab to the Curios helper. No-ops if Curios is not installed.
     */
    private static void saveToCurios(ServerPlayer player, int tab) {
        // The ModList check runs before any Curios helper call, so the line below is reached only
        // with Curios loaded.
        if (!ModList.get().isLoaded("curios")) return;
        CuriosSaveHelper.saveLastTab(player, tab);
    }

    private static UUID extractNetworkId(WirelessTerminalMenu m) { return m.getNetworkId(); }
    private static BlockPos extractTxPos(WirelessTerminalMenu m) { return m.getTransmitterPos(); }
    private static int extractRange(WirelessTerminalMenu m) { return m.getTransmitterRange(); }

    private static UUID extractNetworkId(WirelessCraftingTerminalMenu m) { return m.getNetworkId(); }
    private static BlockPos extractTxPos(WirelessCraftingTerminalMenu m) { return m.getTransmitterPos(); }
    private static int extractRange(WirelessCraftingTerminalMenu m) { return m.getTransmitterRange(); }

    private static UUID extractNetworkId(WirelessFluidTerminalMenu m) { return m.getNetworkId(); }
    private static BlockPos extractTxPos(WirelessFluidTerminalMenu m) { return m.getTransmitterPos(); }
    private static int extractRange(WirelessFluidTerminalMenu m) { return m.getTransmitterRange(); }

    /**
     * Returns null for any other menu. The caller's values then stay unset and the handler returns
     * without closing anything.
     */
    private static Object[] extractFromChemical(AbstractContainerMenu menu) {
        if (menu instanceof WirelessChemicalTerminalMenu wcm) {
            return new Object[]{wcm.getNetworkId(), wcm.getTransmitterPos(), wcm.getTransmitterRange()};
        }
        return null;
    }
}
