// Stand-in for the Polymorph API: PlayerRecipesWidget, the recipe-selection widget attached to a screen's output slot.
package com.illusivesoulworks.polymorph.api.client.widgets;

import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.world.inventory.Slot;

public class PlayerRecipesWidget {

    private final AbstractContainerScreen<?> screen;
    private final Slot outputSlot;

    public PlayerRecipesWidget(AbstractContainerScreen<?> screen, Slot outputSlot) {
        this.screen = screen;
        this.outputSlot = outputSlot;
    }

    public AbstractContainerScreen<?> getScreen() {
        return screen;
    }

    public Slot getOutputSlot() {
        return outputSlot;
    }
}
