// Stand-in for the JEI API (host side): transfer helper that maps crafting recipes onto a 3x3 grid.
package mezz.jei.api.standin;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mezz.jei.api.gui.ingredient.IRecipeSlotView;
import mezz.jei.api.recipe.transfer.IRecipeTransferError;
import mezz.jei.api.recipe.transfer.IRecipeTransferHandlerHelper;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.ShapedRecipe;

public class TransferHelper implements IRecipeTransferHandlerHelper {
    @Override
    public IRecipeTransferError createUserErrorForMissingSlots(Component message,
                                                               Collection<IRecipeSlotView> missingItemSlots) {
        return new TransferError(IRecipeTransferError.Type.USER_FACING, message, List.copyOf(missingItemSlots));
    }

    @Override
    public Map<Integer, Ingredient> getGuiSlotIndexToIngredientMap(RecipeHolder<CraftingRecipe> recipe) {
        CraftingRecipe crafting = recipe.value();
        List<Ingredient> ingredients = crafting.getIngredients();
        int width = crafting instanceof ShapedRecipe shaped ? shaped.getWidth() : 3;
        Map<Integer, Ingredient> map = new HashMap<>();
        for (int i = 0; i < ingredients.size(); i++) {
            int row = i / width;
            int col = i % width;
            if (row < 3 && col < 3) {
                map.put(row * 3 + col, ingredients.get(i));
            }
        }
        return map;
    }
}
