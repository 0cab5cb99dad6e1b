// Stand-in for the JEI API: read-only view of one recipe slot and its ingredients.
package mezz.jei.api.gui.ingredient;

import java.util.Optional;
import java.util.stream.Stream;

import mezz.jei.api.ingredients.ITypedIngredient;
import mezz.jei.api.recipe.RecipeIngredientRole;
import net.minecraft.world.item.ItemStack;

public interface IRecipeSlotView {
    Stream<ITypedIngredient<?>> getAllIngredients();

    Optional<ITypedIngredient<?>> getDisplayedIngredient();

    RecipeIngredientRole getRole();

    default Stream<ItemStack> getItemStacks() {
        return getAllIngredients().map(ITypedIngredient::getItemStack).flatMap(Optional::stream);
    }
}
