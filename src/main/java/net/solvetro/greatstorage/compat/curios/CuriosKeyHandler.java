/*
 * On each client tick, checks the wireless terminal key, and when a terminal sits in the player's
 * Curios slots, asks the server to open one. The lookup tries the universal, item, crafting and
 * fluid terminals in that order, and stops at the first hit.
 */
package net.solvetro.greatstorage.compat.curios;

import java.util.Optional;

import net.solvetro.greatstorage.client.input.GreatStorageKeyBindings;
import net.solvetro.greatstorage.init.GreatStorageModItems;
import net.solvetro.greatstorage.network.packet.OpenWirelessTerminalFromCurioPacket;
import net.minecraft.client.Minecraft;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.network.PacketDistributor;

import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.SlotResult;

/**
 * 當鍵被按下時，透過 Curios API 尋找飾品欄中任一無線終端，
 * 若有則請求伺服器開啟它。
 */
public class CuriosKeyHandler {

    public static void onClientTick(ClientTickEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        // Nothing happens while there is no player or while any screen is open.
        if (mc.player == null || mc.screen != null) return;

        // consumeClick takes one queued press each tick it is called.
        if (GreatStorageKeyBindings.OPEN_WIRELESS_TERMINAL.consumeClick()) {
            // 尋找飾品欄中任一無線終端；若任一存在則開啟。
            CuriosApi.getCuriosInventory(mc.player).ifPresent(handler -> {
                // 依優先序尋找第一個可用的無線終端（通用 -> 物品 -> 合成 -> 液體）。
                Optional<SlotResult> result = handler.findFirstCurio(GreatStorageModItems.UNIVERSAL_WIRELESS_TERMINAL.get())
                    .or(() -> handler.findFirstCurio(GreatStorageModItems.WIRELESS_TERMINAL.get()))
                    .or(() -> handler.findFirstCurio(GreatStorageModItems.WIRELESS_CRAFTING_TERMINAL.get()))
                    .or(() -> handler.findFirstCurio(GreatStorageModItems.WIRELESS_FLUID_TERMINAL.get()));
                // The packet carries no data, so the found slot is not sent. The lookup only
                // decides whether a request goes out at all.
                result.ifPresent(slotResult -> PacketDistributor.sendToServer(new OpenWirelessTerminalFromCurioPacket()));
            });
        }
    }
}
