// Stand-in for Minecraft's net.minecraft.core.registries.BuiltInRegistries: the game's registries, one per key.
package net.minecraft.core.registries;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ArmorMaterial;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.material.Fluid;

public final class BuiltInRegistries {
    private static final Map<ResourceKey<?>, Registry<?>> REGISTRIES = new ConcurrentHashMap<>();

    public static final Registry<Item> ITEM = defaulted(Registries.ITEM, "air");
    public static final Registry<Block> BLOCK = defaulted(Registries.BLOCK, "air");
    public static final Registry<Fluid> FLUID = defaulted(Registries.FLUID, "empty");
    public static final Registry<BlockEntityType<?>> BLOCK_ENTITY_TYPE = registry(Registries.BLOCK_ENTITY_TYPE);
    public static final Registry<MenuType<?>> MENU = registry(Registries.MENU);
    public static final Registry<CreativeModeTab> CREATIVE_MODE_TAB = registry(Registries.CREATIVE_MODE_TAB);
    public static final Registry<RecipeSerializer<?>> RECIPE_SERIALIZER = registry(Registries.RECIPE_SERIALIZER);
    public static final Registry<RecipeType<?>> RECIPE_TYPE = registry(Registries.RECIPE_TYPE);
    public static final Registry<ArmorMaterial> ARMOR_MATERIAL = registry(Registries.ARMOR_MATERIAL);

    private BuiltInRegistries() {
    }

    private static <T> Registry<T> defaulted(ResourceKey<Registry<T>> key, String defaultId) {
        Registry<T> registry = new Registry<>(key, ResourceLocation.withDefaultNamespace(defaultId));
        REGISTRIES.put(key, registry);
        return registry;
    }

    /** The registry of the given key; a registry another mod adds (Mekanism's chemicals) is made on first use. */
    @SuppressWarnings("unchecked")
    public static <T> Registry<T> registry(ResourceKey<? extends Registry<T>> key) {
        // An unknown key gets a new empty registry with no default, where Minecraft's root
        // registry has no entry for a key it does not know.
        return (Registry<T>) REGISTRIES.computeIfAbsent(key, k -> new Registry<>(key, null));
    }
}
