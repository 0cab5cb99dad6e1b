// Stand-in for the EMI API: a recipe as EMI shows it.
package dev.emi.emi.api.recipe;

import java.util.List;

import javax.annotation.Nullable;

import dev.emi.emi.api.stack.EmiIngredient;
import dev.emi.emi.api.stack.EmiStack;
import dev.emi.emi.api.widget.WidgetHolder;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.crafting.RecipeHolder;

/**
 * Has no catalyst list or the other default methods EMI's EmiRecipe declares.
 */
public interface EmiRecipe {
    EmiRecipeCategory getCategory();

    @Nullable
    ResourceLocation getId();

    List<EmiIngredient> getInputs();

    List<EmiStack> getOutputs();

    int getDisplayWidth();

    int getDisplayHeight();

    void addWidgets(WidgetHolder widgets);

    @Nullable
    default RecipeHolder<?> getBackingRecipe() {
        return null;
    }
}
