// Stand-in for Minecraft's net.minecraft.client.multiplayer.MultiPlayerGameMode: forwards the client's slot clicks to the open menu.
package net.minecraft.client.multiplayer;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;

public class MultiPlayerGameMode {
    /** Applies the click to the player's open menu if it is the menu the click was made in. */
    public void handleInventoryMouseClick(int containerId, int slotId, int mouseButton, ClickType clickType, Player player) {
        AbstractContainerMenu menu = player.containerMenu;
        if (menu == null || menu.containerId != containerId) {
            return;
        }
        menu.clicked(slotId, mouseButton, clickType, player);
    }
}
