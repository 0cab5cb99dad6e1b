// Stand-in for the EMI API: one or more alternative stacks filling a recipe slot.
package dev.emi.emi.api.stack;

import java.util.List;

import dev.emi.emi.api.render.EmiRenderable;
import net.minecraft.client.gui.GuiGraphics;

public interface EmiIngredient extends EmiRenderable {
    List<EmiStack> getEmiStacks();

    long getAmount();

    default boolean isEmpty() {
        return getEmiStacks().stream().allMatch(EmiStack::isEmpty);
    }

    @Override
    default void render(GuiGraphics draw, int x, int y, float delta) {
    }
}
