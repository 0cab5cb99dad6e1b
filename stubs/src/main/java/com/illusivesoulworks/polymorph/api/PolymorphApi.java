// Stand-in for the Polymorph API: PolymorphApi, giving access to the player recipe manager.
package com.illusivesoulworks.polymorph.api;

import java.util.Optional;

import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeInput;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.Level;

public final class PolymorphApi {

    private static final PolymorphApi INSTANCE = new PolymorphApi();

    private final RecipeManager recipeManager = new RecipeManager();

    private PolymorphApi() {
    }

    public static PolymorphApi getInstance() {
        return INSTANCE;
    }

    public RecipeManager getRecipeManager() {
        return recipeManager;
    }

    public static final class RecipeManager {

        // Answers from the level's recipe manager: the recipe of that type matching the input.
        public <I extends RecipeInput, R extends Recipe<I>> Optional<RecipeHolder<R>> getPlayerRecipe(
                AbstractContainerMenu menu, RecipeType<R> type, I input, Level level, Player player) {
            return level.getRecipeManager().getRecipeFor(type, input, level);
        }
    }
}
