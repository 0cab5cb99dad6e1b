/*
 * During client setup, registers a Polymorph recipe selection widget that attaches only to the
 * crafting terminal screen. Registration runs as enqueued setup work, and any exception or missing
 * class during it is swallowed.
 */
package net.solvetro.greatstorage.compat.polymorph;

import com.illusivesoulworks.polymorph.api.client.PolymorphWidgets;
import com.illusivesoulworks.polymorph.api.client.widgets.PlayerRecipesWidget;

import net.solvetro.greatstorage.client.gui.CraftingTerminalScreen;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;

/**
 * Client-side Polymorph compatibility: registers the recipe selection widget
 * for our custom CraftingTerminalScreen.
 */
public final class PolymorphClientCompat {

    private PolymorphClientCompat() {}

    public static void onClientSetup(FMLClientSetupEvent event) {
        event.enqueueWork(PolymorphClientCompat::registerWidget);
    }

    private static void registerWidget() {
        try {
            PolymorphWidgets.getInstance().registerWidget(screen -> {
                if (screen instanceof CraftingTerminalScreen) {
                    // The widget is tied to the menu's first slot; for every other screen the
                    // factory returns null.
                    return new PlayerRecipesWidget(screen, screen.getMenu().getSlot(0));
                }
                return null;
            });
        } catch (NoClassDefFoundError | Exception ignored) {}
    }

}
