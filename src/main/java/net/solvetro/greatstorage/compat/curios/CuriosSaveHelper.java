/*
 * On the server, stores a tab index on the universal wireless terminal found in the player's
 * Curios slots. Nothing happens if the player has no Curios inventory or no universal terminal.
 */
package net.solvetro.greatstorage.compat.curios;

import java.util.Optional;

import net.solvetro.greatstorage.init.GreatStorageModItems;
import net.solvetro.greatstorage.item.UniversalWirelessTerminalItem;
import net.minecraft.server.level.ServerPlayer;

import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.SlotResult;

/**
 * 儲存 Curios 飾品欄中通用無線終端最後開啟的分頁。
 */
public class CuriosSaveHelper {

    public static void saveLastTab(ServerPlayer player, int tab) {
        CuriosApi.getCuriosInventory(player).ifPresent(handler -> {
            Optional<SlotResult> result = handler.findFirstCurio(
                GreatStorageModItems.UNIVERSAL_WIRELESS_TERMINAL.get()
            );
            // Only the first matching curio is updated.
            result.ifPresent(r -> UniversalWirelessTerminalItem.setLastTab(r.stack(), tab));
        });
    }
}
