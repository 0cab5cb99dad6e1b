/*
 * Registers the mod's two custom recipe serializers under the great_storage namespace, so that
 * recipe data files can select them by id.
 */
package net.solvetro.greatstorage.init;

import net.solvetro.greatstorage.recipe.DiskUpgradeRecipeSerializer;
import net.solvetro.greatstorage.recipe.FacadeRecipeSerializer;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public class GreatStorageModRecipes {
	public static final DeferredRegister<RecipeSerializer<?>> REGISTRY = DeferredRegister.create(Registries.RECIPE_SERIALIZER, "great_storage");
	/**
	 * The supplier returns the serializer's shared INSTANCE rather than a new object, so the
	 * registered entry and INSTANCE are one serializer. A recipe file uses it by setting its type
	 * to great_storage:disk_upgrade.
	 */
	public static final DeferredHolder<RecipeSerializer<?>, DiskUpgradeRecipeSerializer> DISK_UPGRADE =
			REGISTRY.register("disk_upgrade", () -> DiskUpgradeRecipeSerializer.INSTANCE);
	public static final DeferredHolder<RecipeSerializer<?>, FacadeRecipeSerializer> FACADE =
			REGISTRY.register("facade", () -> FacadeRecipeSerializer.INSTANCE);
}
