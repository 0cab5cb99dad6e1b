// Stand-in for Minecraft's net.minecraft.world.item.crafting.RecipeType: the kind of a recipe (crafting, stonecutting, ...).
package net.minecraft.world.item.crafting;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

public interface RecipeType<T extends Recipe<?>> {
    /**
     * Only three types exist here; Minecraft also has smelting, blasting, smoking and campfire
     * cooking.
     */
    RecipeType<CraftingRecipe> CRAFTING = register("crafting");
    RecipeType<StonecutterRecipe> STONECUTTING = register("stonecutting");
    RecipeType<SmithingRecipe> SMITHING = register("smithing");

    static <T extends Recipe<?>> RecipeType<T> register(String name) {
        ResourceLocation id = ResourceLocation.withDefaultNamespace(name);
        return BuiltInRegistries.RECIPE_TYPE.register(id, simple(id));
    }

    static <T extends Recipe<?>> RecipeType<T> simple(ResourceLocation id) {
        return new RecipeType<>() {
            @Override
            public String toString() {
                return id.toString();
            }
        };
    }
}
