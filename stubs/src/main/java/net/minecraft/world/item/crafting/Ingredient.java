// Stand-in for Minecraft's net.minecraft.world.item.crafting.Ingredient: accepts stacks of listed items or of an item tag.
package net.minecraft.world.item.crafting;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import javax.annotation.Nullable;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

public final class Ingredient implements Predicate<ItemStack> {
    public static final Ingredient EMPTY = new Ingredient(List.of(), List.of());
    public static final Codec<Ingredient> CODEC = codec(true);
    public static final Codec<Ingredient> CODEC_NONEMPTY = codec(false);
    public static final StreamCodec<RegistryFriendlyByteBuf, Ingredient> CONTENTS_STREAM_CODEC = StreamCodec.of(
            (buf, ingredient) -> {
                ItemStack[] items = ingredient.getItems();
                buf.writeVarInt(items.length);
                for (ItemStack stack : items) ItemStack.STREAM_CODEC.encode(buf, stack);
            }, buf -> {
                int n = buf.readVarInt();
                List<ItemStack> stacks = new ArrayList<>(n);
                for (int i = 0; i < n; i++) stacks.add(ItemStack.STREAM_CODEC.decode(buf));
                return n == 0 ? EMPTY : new Ingredient(stacks, List.of());
            });

    private final List<ItemStack> stacks;
    private final List<TagKey<Item>> tags;

    private Ingredient(List<ItemStack> stacks, List<TagKey<Item>> tags) {
        this.stacks = stacks;
        this.tags = tags;
    }

    public static Ingredient of() {
        return EMPTY;
    }

    public static Ingredient of(ItemLike... items) {
        List<ItemStack> stacks = new ArrayList<>();
        for (ItemLike item : items) stacks.add(new ItemStack(item));
        return of(stacks.toArray(new ItemStack[0]));
    }

    public static Ingredient of(ItemStack... stacks) {
        List<ItemStack> list = new ArrayList<>();
        for (ItemStack stack : stacks) {
            if (!stack.isEmpty()) list.add(stack);
        }
        return list.isEmpty() ? EMPTY : new Ingredient(list, List.of());
    }

    public static Ingredient of(TagKey<Item> tag) {
        return new Ingredient(List.of(), List.of(tag));
    }

    /** The stacks this ingredient accepts; tag members are looked up now, as the host may bind tags late. */
    public ItemStack[] getItems() {
        // Minecraft's Ingredient computes this array once and caches it; this stub rebuilds it
        // from the registry on every call.
        List<ItemStack> out = new ArrayList<>(stacks);
        for (TagKey<Item> tag : tags) {
            for (Item item : BuiltInRegistries.ITEM) {
                if (tag.contains(item)) out.add(new ItemStack(item));
            }
        }
        return out.toArray(new ItemStack[0]);
    }

    @Override
    public boolean test(@Nullable ItemStack stack) {
        if (stack == null) return false;
        if (isEmpty()) return stack.isEmpty();
        for (ItemStack accepted : stacks) {
            if (stack.is(accepted.getItem())) return true;
        }
        for (TagKey<Item> tag : tags) {
            if (stack.is(tag)) return true;
        }
        return false;
    }

    public boolean isEmpty() {
        return stacks.isEmpty() && tags.isEmpty();
    }

    private static Codec<Ingredient> codec(boolean allowEmpty) {
        return Codec.of(ingredient -> {
            List<Object> values = new ArrayList<>();
            for (ItemStack stack : ingredient.stacks) {
                values.add(Map.of("item", BuiltInRegistries.ITEM.getKey(stack.getItem()).toString()));
            }
            for (TagKey<Item> tag : ingredient.tags) values.add(Map.of("tag", tag.location().toString()));
            if (values.isEmpty() && !allowEmpty) return DataResult.error(() -> "Item array cannot be empty");
            return DataResult.success(values.size() == 1 ? values.get(0) : values);
        }, in -> {
            List<ItemStack> stacks = new ArrayList<>();
            List<TagKey<Item>> tags = new ArrayList<>();
            for (Object value : in instanceof List<?> list ? list : List.of(in)) {
                Map<String, Object> map = Codec.asMap(value);
                if (map != null && map.get("item") instanceof String id) {
                    ResourceLocation location = ResourceLocation.tryParse(id);
                    if (location == null || !BuiltInRegistries.ITEM.containsKey(location)) {
                        return DataResult.error(() -> "Unknown item: " + id);
                    }
                    stacks.add(new ItemStack(BuiltInRegistries.ITEM.get(location)));
                } else if (map != null && map.get("tag") instanceof String id && ResourceLocation.tryParse(id) != null) {
                    tags.add(TagKey.create(Registries.ITEM, ResourceLocation.parse(id)));
                } else {
                    return DataResult.error(() -> "Not an item or tag ingredient: " + value);
                }
            }
            if (stacks.isEmpty() && tags.isEmpty()) {
                return allowEmpty ? DataResult.success(EMPTY) : DataResult.error(() -> "Item array cannot be empty");
            }
            return DataResult.success(new Ingredient(stacks, tags));
        });
    }
}
