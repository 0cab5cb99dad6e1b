package net.solvetro.greatstorage.client.gui;

import java.util.Optional;

import net.solvetro.greatstorage.init.GreatStorageModItems;
import net.minecraft.world.entity.player.Player;

import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.type.capability.ICuriosItemHandler;

/**
 * Helper to check whether a player has the Universal Wireless Terminal
 * equipped in a Curios slot.  This class loads the Curios API and must only be
 * invoked when Curios is loaded.
 */
public class CuriosUniversalCheck {

    public static boolean hasUniversalTerminal(Player player) {
        Optional<ICuriosItemHandler> inv = CuriosApi.getCuriosInventory(player);
        if (inv.isEmpty()) return false;
        return inv.get().findFirstCurio(GreatStorageModItems.UNIVERSAL_WIRELESS_TERMINAL.get())
                  .isPresent();
    }
}
