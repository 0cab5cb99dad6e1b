// Stand-in for the EMI API: EMI's categories for vanilla recipes.
package dev.emi.emi.api.recipe;

import dev.emi.emi.api.stack.EmiStack;
import net.minecraft.resources.ResourceLocation;

public final class VanillaEmiRecipeCategories {
    public static final EmiRecipeCategory CRAFTING =
            new EmiRecipeCategory(ResourceLocation.fromNamespaceAndPath("minecraft", "crafting"), EmiStack.EMPTY);

    private VanillaEmiRecipeCategories() {
    }
}
