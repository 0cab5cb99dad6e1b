/*
 * Serializes FacadeRecipe, whose only stored setting is its crafting book category. The map codec
 * reads an optional "category" field, and the stream codec sends the category over the network.
 */
package net.solvetro.greatstorage.recipe;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.item.crafting.CraftingBookCategory;
import net.minecraft.world.item.crafting.CustomRecipe;
import net.minecraft.world.item.crafting.RecipeSerializer;

public class FacadeRecipeSerializer implements RecipeSerializer<FacadeRecipe> {

    public static final FacadeRecipeSerializer INSTANCE = new FacadeRecipeSerializer();
    /**
     * When "category" is absent from the recipe data, the recipe is built with MISC.
     */
    private static final MapCodec<FacadeRecipe> CODEC = RecordCodecBuilder.mapCodec(
            instance -> instance.group(
                            CraftingBookCategory.CODEC.fieldOf("category").orElse(CraftingBookCategory.MISC).forGetter(CustomRecipe::category)
                    )
                    .apply(instance, FacadeRecipe::new)
    );
    /**
     * Unlike the map codec, this always writes and reads the category, so both sides agree on it.
     */
    private static final StreamCodec<RegistryFriendlyByteBuf, FacadeRecipe> STREAM_CODEC = StreamCodec.composite(
            CraftingBookCategory.STREAM_CODEC,
            CustomRecipe::category,
            FacadeRecipe::new
    );

    @Override
    public MapCodec<FacadeRecipe> codec() {
        return CODEC;
    }

    @Override
    public StreamCodec<RegistryFriendlyByteBuf, FacadeRecipe> streamCodec() {
        return STREAM_CODEC;
    }
}
