/*
 * A custom crafting recipe that matches a grid holding exactly one facade cutter and one block
 * item. It crafts a cable facade of that block and hands the cutter back. findBlock decides the
 * match and runs again in assemble, while getRemainingItems returns the cutter to its slot.
 */
package net.solvetro.greatstorage.recipe;

import javax.annotation.Nullable;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingBookCategory;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CustomRecipe;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.solvetro.greatstorage.init.GreatStorageModRecipes;
import net.solvetro.greatstorage.item.CableFacadeItem;
import net.solvetro.greatstorage.item.FacadeCutterItem;

/**
 * Facade cutter + one block in the crafting grid gives a cable facade of that block; the cutter stays.
 */
public class FacadeRecipe extends CustomRecipe {

    public FacadeRecipe(CraftingBookCategory category) {
        super(category);
    }

    @Nullable
    private static Block findBlock(CraftingInput input) {
        // Any stack beyond the first cutter and the first block item rejects the grid. Cutter plus
        // stone gives stone, cutter plus stone plus dirt gives null, and stone alone gives null
        // because no cutter was seen.
        Block block = null;
        boolean cutter = false;
        for (int i = 0; i < input.size(); i++) {
            ItemStack stack = input.getItem(i);
            if (stack.isEmpty()) continue;
            if (stack.getItem() instanceof FacadeCutterItem && !cutter) {
                cutter = true;
            } else if (stack.getItem() instanceof BlockItem blockItem && block == null) {
                block = blockItem.getBlock();
            } else {
                return null;
            }
        }
        return cutter ? block : null;
    }

    @Override
    public boolean matches(CraftingInput input, Level level) {
        return findBlock(input) != null;
    }

    @Override
    public ItemStack assemble(CraftingInput input, HolderLookup.Provider provider) {
        Block block = findBlock(input);
        // Empty when called on a grid that does not match.
        return block == null ? ItemStack.EMPTY : CableFacadeItem.of(block);
    }

    @Override
    public NonNullList<ItemStack> getRemainingItems(CraftingInput input) {
        NonNullList<ItemStack> remaining = NonNullList.withSize(input.size(), ItemStack.EMPTY);
        for (int i = 0; i < input.size(); i++) {
            if (input.getItem(i).getItem() instanceof FacadeCutterItem) {
                // Each cutter slot keeps one cutter, so the block is the only item used up.
                remaining.set(i, input.getItem(i).copyWithCount(1));
            }
        }
        return remaining;
    }

    @Override
    public boolean canCraftInDimensions(int width, int height) {
        // Two cells are the fewest that hold a cutter and a block, so a 1x1 grid is rejected.
        return width * height >= 2;
    }

    @Override
    public RecipeSerializer<?> getSerializer() {
        return GreatStorageModRecipes.FACADE.get();
    }
}
