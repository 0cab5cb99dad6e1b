// Stand-in for the JEI API: recipe types of the vanilla categories.
package mezz.jei.api.constants;

import mezz.jei.api.recipe.RecipeType;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.StonecutterRecipe;

/**
 * JEI's class also holds the other vanilla recipe types, such as smelting and fuel; only these two
 * are defined here.
 */
public final class RecipeTypes {
    public static final RecipeType<RecipeHolder<CraftingRecipe>> CRAFTING = holderType("crafting");
    public static final RecipeType<RecipeHolder<StonecutterRecipe>> STONECUTTING = holderType("stonecutting");

    private RecipeTypes() {
    }

    @SuppressWarnings("unchecked")
    private static <R> RecipeType<R> holderType(String path) {
        return RecipeType.create("minecraft", path, (Class<? extends R>) (Class<?>) RecipeHolder.class);
    }
}
