/*
 * Crafts an upgraded storage disk from a 3x3 grid: one disk in the center slot and eight material
 * items around it. matches checks that layout, and assemble builds the new disk by copying the
 * source disk's id, used amount, types and type limit onto a fresh result stack. getIngredients
 * and getResultItem describe the same layout and a bare result item for display.
 */
package net.solvetro.greatstorage.recipe;

import java.util.UUID;

import net.solvetro.greatstorage.init.GreatStorageModRecipes;
import net.solvetro.greatstorage.item.StorageDiskItem;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingBookCategory;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.CustomRecipe;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.level.Level;

public class DiskUpgradeRecipe extends CustomRecipe {

    /**
     * Package-private so that DiskUpgradeRecipeSerializer's codecs can read source, material and
     * result directly.
     */
    final Ingredient source;
    final Ingredient material;
    final Item result;

    public DiskUpgradeRecipe(Ingredient source, Ingredient material, Item result) {
        super(CraftingBookCategory.MISC);
        this.source = source;
        this.material = material;
        this.result = result;
    }

    @Override
    public boolean matches(CraftingInput input, Level level) {
        // Only an exact 3x3 input is accepted, even though canCraftInDimensions allows larger
        // grids. Index 4 is the center of the row-major 3x3 grid.
        if (input.width() != 3 || input.height() != 3) {
            return false;
        }
        if (!source.test(input.getItem(4))) {
            return false;
        }
        // Each of the eight outer slots (indices 0 to 3 and 5 to 8) must satisfy material, and a
        // single failing slot rejects the recipe.
        for (int i = 0; i < 9; i++) {
            if (i == 4) continue;
            if (!material.test(input.getItem(i))) return false;
        }
        return true;
    }

    @Override
    public ItemStack assemble(CraftingInput input, HolderLookup.Provider provider) {
        ItemStack sourceStack = input.getItem(4);
        // Copying the disk data onto a new stack keeps the upgraded disk pointing at the same
        // stored contents. A source disk with no id produces an output with no id.
        ItemStack output = new ItemStack(result);
        // Preserve disk UUID
        UUID diskId = StorageDiskItem.getDiskId(sourceStack);
        if (diskId != null) {
            StorageDiskItem.setDiskId(output, diskId);
        }
        // Preserve current used amount
        StorageDiskItem.setDiskUsed(output, StorageDiskItem.getDiskUsed(sourceStack));
        // Preserve disk types and type limit
        StorageDiskItem.setDiskTypes(output,
                StorageDiskItem.getDiskTypes(sourceStack),
                StorageDiskItem.getDiskTypeLimit(sourceStack));
        return output;
    }

    @Override
    public NonNullList<Ingredient> getIngredients() {
        // Follows the same layout as matches: index 4 holds source and every other index holds
        // material.
        NonNullList<Ingredient> ingredients = NonNullList.withSize(9, Ingredient.EMPTY);
        for (int i = 0; i < 9; i++) {
            ingredients.set(i, i == 4 ? source : material);
        }
        return ingredients;
    }

    @Override
    public boolean canCraftInDimensions(int width, int height) {
        return width >= 3 && height >= 3;
    }

    @Override
    public boolean isSpecial() {
        return false;
    }

    @Override
    public ItemStack getResultItem(HolderLookup.Provider provider) {
        // Carries none of the copied disk data; only assemble produces the real crafted stack.
        return new ItemStack(result);
    }

    @Override
    public RecipeSerializer<?> getSerializer() {
        return GreatStorageModRecipes.DISK_UPGRADE.get();
    }
}
