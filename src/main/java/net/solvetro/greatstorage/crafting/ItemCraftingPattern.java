/*
 * Represents a crafting-table pattern made of the nine grid stacks, one Ingredient per grid slot,
 * and the single expected output. fromItem decodes the pattern item, and resolveIngredients then
 * tries three sources in order. When a Level is given, it first tries the recipe stored under the
 * pattern's id, then a recipe lookup on the grid contents. Otherwise, or if neither works, it
 * builds exact-item ingredients from the stacks. mapRecipeToGrid lays a recipe's ingredient list
 * onto the 3x3 grid so that each slot's Ingredient sits where that slot's stack is. matches and
 * craftCountFor let a requester check the output item and work out how many crafts cover an
 * amount.
 */
package net.solvetro.greatstorage.crafting;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import javax.annotation.Nullable;

import net.solvetro.greatstorage.api.crafting.ICraftingPattern;
import net.solvetro.greatstorage.api.crafting.ICraftingPatternSource;
import net.solvetro.greatstorage.item.CraftingPatternItem;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.ShapedRecipe;
import net.minecraft.world.level.Level;

/**
 * 物品合成样板 —— 数据容器，包含输入、配方 ingredient、和预期输出。
 */
public class ItemCraftingPattern implements ICraftingPattern {

    private final NonNullList<ItemStack> inputs;
    /**
     * When built through fromItem, holds nine entries aligned with the grid slots, with
     * Ingredient.EMPTY marking an unused slot.
     */
    private final List<Ingredient> ingredients;
    private final ItemStack output;

    @Nullable
    private final ICraftingPatternSource source;

    public ItemCraftingPattern(NonNullList<ItemStack> inputs, List<Ingredient> ingredients,
                                ItemStack output, @Nullable ICraftingPatternSource source) {
        this.inputs = inputs;
        this.ingredients = ingredients;
        this.output = output;
        this.source = source;
    }

    @Nullable
    public static ItemCraftingPattern fromItem(ItemStack patternStack, HolderLookup.Provider registries,
                                                @Nullable ICraftingPatternSource source,
                                                @Nullable Level level) {
        if (!CraftingPatternItem.isEncoded(patternStack)) {
            return null;
        }

        NonNullList<ItemStack> inputs = CraftingPatternItem.getInputs(patternStack, registries);
        ItemStack output = CraftingPatternItem.getOutput(patternStack, registries);

        // An empty output means the pattern has no result to offer, so no pattern is produced.
        if (output.isEmpty()) {
            return null;
        }

        List<Ingredient> ingredients = resolveIngredients(patternStack, inputs, level);

        return new ItemCraftingPattern(inputs, ingredients, output, source);
    }

    private static List<Ingredient> resolveIngredients(ItemStack patternStack, NonNullList<ItemStack> inputs,
                                                        @Nullable Level level) {
        if (level != null) {
            ResourceLocation recipeId = CraftingPatternItem.getRecipeId(patternStack);
            if (recipeId != null) {
                // The stored recipe id is tried first. Only a crafting recipe is accepted, so an
                // id that points at another recipe type falls through to the grid lookup.
                Optional<RecipeHolder<?>> recipeOpt = level.getRecipeManager().byKey(recipeId);
                if (recipeOpt.isPresent() && recipeOpt.get().value() instanceof CraftingRecipe recipe) {
                    List<Ingredient> resolved = mapRecipeToGrid(recipe, inputs);
                    if (resolved != null) {
                        return resolved;
                    }
                }
            }

            // Without a usable stored id, the recipe manager searches for a crafting recipe that
            // matches the grid as a 3x3 input.
            CraftingInput craftInput = makeCraftInput(inputs);
            Optional<RecipeHolder<CraftingRecipe>> found = level.getRecipeManager()
                    .getRecipeFor(RecipeType.CRAFTING, craftInput, level);
            if (found.isPresent()) {
                List<Ingredient> resolved = mapRecipeToGrid(found.get().value(), inputs);
                if (resolved != null) {
                    return resolved;
                }
            }
        }

        // With no level or no matching recipe, each non-empty slot gets an Ingredient of exactly
        // its stack and empty slots stay EMPTY. Indices 0 to 8 are read here, so inputs must hold
        // at least nine stacks.
        List<Ingredient> fallback = new ArrayList<>(Collections.nCopies(9, Ingredient.EMPTY));
        for (int i = 0; i < 9; i++) {
            if (!inputs.get(i).isEmpty()) {
                fallback.set(i, Ingredient.of(inputs.get(i)));
            }
        }
        return fallback;
    }

    @Nullable
    private static List<Ingredient> mapRecipeToGrid(CraftingRecipe recipe, NonNullList<ItemStack> inputs) {
        NonNullList<Ingredient> recipeIngredients = recipe.getIngredients();
        List<Ingredient> gridIngredients = new ArrayList<>(Collections.nCopies(9, Ingredient.EMPTY));

        if (recipe instanceof ShapedRecipe shaped) {
            int w = shaped.getWidth();
            int h = shaped.getHeight();
            // The shape sits where the filled cells of the grid begin
            int top = 3 - h, left = 3 - w;
            // The offsets start at the farthest position that still fits the shape, then shrink to
            // the topmost row and leftmost column holding a stack. For example, a 2x2 shape with
            // stacks in slots 4, 5, 7 and 8 gets top 1 and left 1, so recipe index 0 lands on grid
            // slot 4. An empty grid leaves the shape at the bottom-right.
            for (int i = 0; i < inputs.size(); i++) {
                if (!inputs.get(i).isEmpty()) { top = Math.min(top, i / 3); left = Math.min(left, i % 3); }
            }
            for (int row = 0; row < h; row++) {
                for (int col = 0; col < w; col++) {
                    int recipeIdx = row * w + col;
                    int gridIdx = (row + top) * 3 + col + left;
                    if (recipeIdx < recipeIngredients.size()) {
                        gridIngredients.set(gridIdx, recipeIngredients.get(recipeIdx));
                    }
                }
            }
        } else {
            // Shapeless recipes are matched greedily. Each filled slot, in grid order, takes the
            // first not-yet-used recipe ingredient that accepts its stack, and a slot that nothing
            // accepts stays EMPTY.
            boolean[] used = new boolean[recipeIngredients.size()];
            for (int gridIdx = 0; gridIdx < 9; gridIdx++) {
                ItemStack inSlot = inputs.get(gridIdx);
                if (!inSlot.isEmpty()) {
                    for (int ingIdx = 0; ingIdx < recipeIngredients.size(); ingIdx++) {
                        if (!used[ingIdx] && recipeIngredients.get(ingIdx).test(inSlot)) {
                            gridIngredients.set(gridIdx, recipeIngredients.get(ingIdx));
                            used[ingIdx] = true;
                            break;
                        }
                    }
                }
            }
        }

        return gridIngredients;
    }

    private static CraftingInput makeCraftInput(NonNullList<ItemStack> inputs) {
        return CraftingInput.of(3, 3, inputs);
    }

    /**
     * Resolves grid ingredients for stacks that have no pattern item behind them, so it skips the
     * stored-id step. Its fallback reads at most nine entries, which means shorter lists are
     * accepted.
     */
    public static List<Ingredient> resolveIngredientsFromInputs(NonNullList<ItemStack> inputs,
                                                                  @Nullable Level level) {
        if (level != null) {
            CraftingInput craftInput = makeCraftInput(inputs);
            Optional<RecipeHolder<CraftingRecipe>> found = level.getRecipeManager()
                    .getRecipeFor(RecipeType.CRAFTING, craftInput, level);
            if (found.isPresent()) {
                List<Ingredient> resolved = mapRecipeToGrid(found.get().value(), inputs);
                if (resolved != null) {
                    return resolved;
                }
            }
        }
        List<Ingredient> fallback = new ArrayList<>(Collections.nCopies(9, Ingredient.EMPTY));
        for (int i = 0; i < Math.min(inputs.size(), 9); i++) {
            if (!inputs.get(i).isEmpty()) {
                fallback.set(i, Ingredient.of(inputs.get(i)));
            }
        }
        return fallback;
    }

    @Override
    public NonNullList<ItemStack> getInputs() {
        return inputs;
    }

    public List<Ingredient> getIngredients() {
        return ingredients;
    }

    @Override
    public ItemStack getOutput() {
        return output;
    }

    @Override
    public ICraftingPatternSource getSource() {
        return source;
    }

    public boolean matches(ItemStack request) {
        if (request.isEmpty() || output.isEmpty()) {
            return false;
        }
        // A request matches only the same item with the same components; stack counts are not
        // compared.
        return ItemStack.isSameItemSameComponents(output, request);
    }

    public long craftCountFor(long needed) {
        int perCraft = output.getCount();
        // Rounds up so that enough crafts are made: needing 10 with 4 per craft gives (10 + 3) / 4
        // = 3 crafts.
        return (needed + perCraft - 1) / perCraft;
    }
}
