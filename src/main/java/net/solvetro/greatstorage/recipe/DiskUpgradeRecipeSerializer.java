/*
 * Reads and writes DiskUpgradeRecipe in two forms. CODEC maps the source, material and result
 * fields of recipe data, and STREAM_CODEC carries the same three values over the network. Both
 * rebuild the recipe through its three-argument constructor.
 */
package net.solvetro.greatstorage.recipe;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeSerializer;

public class DiskUpgradeRecipeSerializer implements RecipeSerializer<DiskUpgradeRecipe> {
    /**
     * Single shared serializer that codec() and streamCodec() serve from.
     */
    public static final DiskUpgradeRecipeSerializer INSTANCE = new DiskUpgradeRecipeSerializer();
    /**
     * The result field is an item registry name, so a recipe naming an unregistered item fails to
     * decode.
     */
    public static final MapCodec<DiskUpgradeRecipe> CODEC = RecordCodecBuilder.mapCodec(
            instance -> instance.group(
                    Ingredient.CODEC.fieldOf("source").forGetter(r -> r.source),
                    Ingredient.CODEC.fieldOf("material").forGetter(r -> r.material),
                    BuiltInRegistries.ITEM.byNameCodec().fieldOf("result").forGetter(r -> r.result)
            ).apply(instance, DiskUpgradeRecipe::new)
    );
    /**
     * The value order here must match the constructor's parameter order (source, material,
     * result), because composite passes the decoded values positionally.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, DiskUpgradeRecipe> STREAM_CODEC = StreamCodec.composite(
            Ingredient.CONTENTS_STREAM_CODEC, r -> r.source,
            Ingredient.CONTENTS_STREAM_CODEC, r -> r.material,
            ByteBufCodecs.registry(Registries.ITEM), r -> r.result,
            DiskUpgradeRecipe::new
    );

    @Override
    public MapCodec<DiskUpgradeRecipe> codec() {
        return CODEC;
    }

    @Override
    public StreamCodec<RegistryFriendlyByteBuf, DiskUpgradeRecipe> streamCodec() {
        return STREAM_CODEC;
    }
}
