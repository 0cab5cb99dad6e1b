// Stand-in for Minecraft's net.minecraft.world.item.crafting.ShapedRecipePattern: the shape and key of a shaped recipe.
package net.minecraft.world.item.crafting;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.core.NonNullList;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.item.ItemStack;

public final class ShapedRecipePattern {
    private static final Codec<Map<String, Ingredient>> KEY_CODEC = Codec.of(key -> {
        Map<String, Object> out = new LinkedHashMap<>();
        for (Map.Entry<String, Ingredient> e : key.entrySet()) {
            DataResult<Object> r = Ingredient.CODEC_NONEMPTY.encodeJava(e.getValue());
            if (!r.isSuccess()) return r;
            out.put(e.getKey(), r.getOrThrow());
        }
        return DataResult.success(out);
    }, in -> {
        Map<String, Object> map = Codec.asMap(in);
        if (map == null) return DataResult.error(() -> "Not a map: " + in);
        Map<String, Ingredient> key = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : map.entrySet()) {
            if (e.getKey().length() != 1 || e.getKey().equals(" ")) {
                return DataResult.error(() -> "Invalid key entry: '" + e.getKey() + "'");
            }
            DataResult<Ingredient> r = Ingredient.CODEC_NONEMPTY.decodeJava(e.getValue());
            if (!r.isSuccess()) return DataResult.error(() -> r.errorMessage().orElse(""));
            key.put(e.getKey(), r.getOrThrow());
        }
        return DataResult.success(key);
    });

    public static final MapCodec<ShapedRecipePattern> MAP_CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
            KEY_CODEC.fieldOf("key").forGetter(p -> p.key),
            Codec.STRING.listOf().fieldOf("pattern").forGetter(p -> p.rows)
    ).apply(instance, ShapedRecipePattern::fromKey));

    public static final StreamCodec<RegistryFriendlyByteBuf, ShapedRecipePattern> STREAM_CODEC = StreamCodec.of(
            (buf, p) -> {
                buf.writeVarInt(p.width);
                buf.writeVarInt(p.height);
                for (Ingredient ingredient : p.ingredients) Ingredient.CONTENTS_STREAM_CODEC.encode(buf, ingredient);
            }, buf -> {
                int width = buf.readVarInt();
                int height = buf.readVarInt();
                NonNullList<Ingredient> ingredients = NonNullList.withSize(width * height, Ingredient.EMPTY);
                for (int i = 0; i < ingredients.size(); i++) ingredients.set(i, Ingredient.CONTENTS_STREAM_CODEC.decode(buf));
                return new ShapedRecipePattern(width, height, ingredients, Map.of(), List.of());
            });

    private final int width;
    private final int height;
    private final NonNullList<Ingredient> ingredients;
    private final Map<String, Ingredient> key;
    private final List<String> rows;

    private ShapedRecipePattern(int width, int height, NonNullList<Ingredient> ingredients,
                                Map<String, Ingredient> key, List<String> rows) {
        this.width = width;
        this.height = height;
        this.ingredients = ingredients;
        this.key = key;
        this.rows = rows;
    }

    public static ShapedRecipePattern of(Map<Character, Ingredient> key, String... pattern) {
        Map<String, Ingredient> byString = new LinkedHashMap<>();
        key.forEach((c, ingredient) -> byString.put(String.valueOf(c), ingredient));
        return fromKey(byString, List.of(pattern));
    }

    /** Builds the pattern from symbol rows, dropping blank border rows and columns. */
    private static ShapedRecipePattern fromKey(Map<String, Ingredient> key, List<String> rows) {
        int minX = Integer.MAX_VALUE, maxX = -1, minY = Integer.MAX_VALUE, maxY = -1;
        for (int y = 0; y < rows.size(); y++) {
            String row = rows.get(y);
            for (int x = 0; x < row.length(); x++) {
                if (row.charAt(x) != ' ') {
                    minX = Math.min(minX, x);
                    maxX = Math.max(maxX, x);
                    minY = Math.min(minY, y);
                    maxY = Math.max(maxY, y);
                }
            }
        }
        if (maxX < 0) throw new IllegalArgumentException("Empty shaped recipe pattern");
        int width = maxX - minX + 1;
        int height = maxY - minY + 1;
        NonNullList<Ingredient> ingredients = NonNullList.withSize(width * height, Ingredient.EMPTY);
        for (int y = 0; y < height; y++) {
            String row = rows.get(y + minY);
            for (int x = 0; x < width; x++) {
                // Short rows are padded with blanks here, and no row count or width is capped,
                // while Minecraft's pattern codec rejects rows of unequal width and more than
                // three rows or columns.
                char c = x + minX < row.length() ? row.charAt(x + minX) : ' ';
                if (c == ' ') continue;
                Ingredient ingredient = key.get(String.valueOf(c));
                // An undefined symbol throws here, from inside the codec; Minecraft reports it as
                // a codec error instead, and also rejects key symbols the pattern never uses,
                // which this stub accepts.
                if (ingredient == null) throw new IllegalArgumentException("Pattern references undefined symbol '" + c + "'");
                ingredients.set(x + y * width, ingredient);
            }
        }
        return new ShapedRecipePattern(width, height, ingredients, key, rows);
    }

    public boolean matches(CraftingInput input) {
        if (input.width() != width || input.height() != height) return false;
        return matches(input, false) || matches(input, true);
    }

    private boolean matches(CraftingInput input, boolean mirrored) {
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                Ingredient ingredient = ingredients.get((mirrored ? width - 1 - x : x) + y * width);
                ItemStack stack = input.getItem(x, y);
                if (!ingredient.test(stack)) return false;
            }
        }
        return true;
    }

    public int width() {
        return width;
    }

    public int height() {
        return height;
    }

    public NonNullList<Ingredient> ingredients() {
        return ingredients;
    }
}
