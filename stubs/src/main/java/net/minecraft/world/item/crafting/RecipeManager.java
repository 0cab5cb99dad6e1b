// Stand-in for Minecraft's net.minecraft.world.item.crafting.RecipeManager: the loaded recipes, looked up by type, input or id.
package net.minecraft.world.item.crafting;

import com.google.gson.JsonObject;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.JsonOps;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.Level;

public class RecipeManager {
    private final Map<ResourceLocation, RecipeHolder<?>> byId = new LinkedHashMap<>();

    /** Host side: adds (or replaces) a recipe. */
    public void addRecipe(RecipeHolder<?> holder) {
        byId.put(holder.id(), holder);
    }

    /** Host side: reads a recipe JSON through the codec of the serializer its "type" names. */
    public static RecipeHolder<?> fromJson(ResourceLocation id, JsonObject json, HolderLookup.Provider registries) {
        RecipeSerializer<?> vanilla = RecipeSerializer.SHAPED_RECIPE; // reading it registers the vanilla serializers
        Map<String, Object> fields = Codec.asMap(JsonOps.INSTANCE.toJava(json));
        ResourceLocation type = fields.get("type") instanceof String s ? ResourceLocation.tryParse(s) : null;
        RecipeSerializer<?> serializer = type == null ? null : BuiltInRegistries.RECIPE_SERIALIZER.get(type);
        // An unknown or missing type, or a field that fails to decode, throws
        // IllegalArgumentException in this stub, whereas Minecraft's fromJson throws
        // JsonParseException from its codec's getOrThrow.
        if (serializer == null) throw new IllegalArgumentException("Unknown recipe type " + fields.get("type") + " in " + id);
        DataResult<? extends Recipe<?>> result = serializer.codec().decodeFields(fields);
        Recipe<?> recipe = result.result().orElseThrow(
                () -> new IllegalArgumentException("Bad recipe " + id + ": " + result.errorMessage().orElse("")));
        return new RecipeHolder<>(id, recipe);
    }

    public <I extends RecipeInput, T extends Recipe<I>> Optional<RecipeHolder<T>> getRecipeFor(RecipeType<T> type, I input, Level level) {
        if (input.isEmpty()) return Optional.empty();
        for (RecipeHolder<T> holder : getAllRecipesFor(type)) {
            if (holder.value().matches(input, level)) return Optional.of(holder);
        }
        return Optional.empty();
    }

    @SuppressWarnings("unchecked")
    public <I extends RecipeInput, T extends Recipe<I>> List<RecipeHolder<T>> getAllRecipesFor(RecipeType<T> type) {
        List<RecipeHolder<T>> out = new ArrayList<>();
        for (RecipeHolder<?> holder : byId.values()) {
            if (holder.value().getType() == type) out.add((RecipeHolder<T>) holder);
        }
        return out;
    }

    public Optional<RecipeHolder<?>> byKey(ResourceLocation id) {
        return Optional.ofNullable(byId.get(id));
    }

    public Collection<RecipeHolder<?>> getRecipes() {
        return Collections.unmodifiableCollection(byId.values());
    }
}
