/*
 * Binds the chemical terminal screen to both chemical terminal menu types when the client screen
 * registration event fires.
 */
package net.solvetro.greatstorage.compat.mekanism;

import net.solvetro.greatstorage.compat.mekanism.client.ChemicalTerminalMenu;
import net.solvetro.greatstorage.compat.mekanism.client.ChemicalTerminalScreen;
import net.minecraft.world.inventory.MenuType;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;

/**
 * Client-side registration for Mekanism integration screens.
 */
public class MekanismClientCompat {

    @SuppressWarnings("unchecked")
    public static void onRegisterMenuScreens(RegisterMenuScreensEvent event) {
        // The second registration casts through MenuType<?> so that the wireless menu type fits
        // the screen factory typed for ChemicalTerminalMenu. The cast is unchecked and performs no
        // check at runtime, and the annotation silences its warning.
        event.<ChemicalTerminalMenu, ChemicalTerminalScreen>register(MekanismCompat.CHEMICAL_TERMINAL_MENU.get(),
                (menu, inventory, title) -> new ChemicalTerminalScreen(menu, inventory, title));
        // The wireless terminal reuses the chemical terminal screen
        event.<ChemicalTerminalMenu, ChemicalTerminalScreen>register(
                (MenuType<ChemicalTerminalMenu>) (MenuType<?>) MekanismCompat.WIRELESS_CHEMICAL_TERMINAL_MENU.get(),
                (menu, inventory, title) -> new ChemicalTerminalScreen(menu, inventory, title));
    }
}
