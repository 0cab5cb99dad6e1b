// Stand-in for the JEI API: helpers for transfer handlers (errors, crafting grid layout).
package mezz.jei.api.recipe.transfer;

import java.util.Collection;
import java.util.Map;

import mezz.jei.api.gui.ingredient.IRecipeSlotView;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeHolder;

public interface IRecipeTransferHandlerHelper {
    IRecipeTransferError createUserErrorForMissingSlots(Component message, Collection<IRecipeSlotView> missingItemSlots);

    Map<Integer, Ingredient> getGuiSlotIndexToIngredientMap(RecipeHolder<CraftingRecipe> recipe);
}
