// Stand-in for the EMI API: a recipe display slot showing an ingredient.
package dev.emi.emi.api.widget;

import dev.emi.emi.api.recipe.EmiRecipe;
import dev.emi.emi.api.stack.EmiIngredient;

public class SlotWidget extends Widget {
    private final EmiIngredient stack;
    private final int x;
    private final int y;
    private boolean drawBack = true;
    private EmiRecipe recipe;

    public SlotWidget(EmiIngredient stack, int x, int y) {
        this.stack = stack;
        this.x = x;
        this.y = y;
    }

    public SlotWidget drawBack(boolean drawBack) {
        this.drawBack = drawBack;
        return this;
    }

    public SlotWidget recipeContext(EmiRecipe recipe) {
        this.recipe = recipe;
        return this;
    }

    public EmiIngredient getStack() {
        return stack;
    }

    /**
     * Always 18 by 18, because this stub lacks the large-slot option of EMI's SlotWidget, which
     * gives a bigger box.
     */
    public Bounds getBounds() {
        return new Bounds(x, y, 18, 18);
    }
}
