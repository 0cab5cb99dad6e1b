/*
 * Keeps the set of favorited item registry ids for the terminal, read lazily from a JSON file in
 * the config directory on the first query or toggle. isFavorite and toggleFavorite both call
 * ensureLoaded first, and each toggle rewrites the whole file through save.
 */
package net.solvetro.greatstorage.client;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonSyntaxException;
import com.google.gson.reflect.TypeToken;

import java.io.IOException;
import java.lang.reflect.Type;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.neoforged.fml.loading.FMLPaths;

/**
 * Client-side favorites storage. Persisted as JSON in config directory.
 */
public class TerminalFavorites {

    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    private static final Path SAVE_PATH = FMLPaths.CONFIGDIR.get().resolve("great_storage_favorites.json");
    private static final Type SET_TYPE = new TypeToken<HashSet<String>>() {}.getType();

    /**
     * Ids stored as namespace:path strings from the item registry.
     */
    private static Set<String> favoriteIds = new HashSet<>();
    private static boolean loaded = false;

    public static boolean isFavorite(Item item) {
        ensureLoaded();
        ResourceLocation id = BuiltInRegistries.ITEM.getKey(item);
        return favoriteIds.contains(id.toString());
    }

    /**
     * Flips membership of the item's id and saves right away, so the file always matches the set
     * after a successful write.
     */
    public static void toggleFavorite(Item item) {
        ensureLoaded();
        ResourceLocation id = BuiltInRegistries.ITEM.getKey(item);
        String key = id.toString();
        if (favoriteIds.contains(key)) {
            favoriteIds.remove(key);
        } else {
            favoriteIds.add(key);
        }
        save();
    }

    private static void ensureLoaded() {
        if (loaded) return;
        // Set before reading so that a missing or corrupt file is not retried; the set then stays
        // empty.
        loaded = true;
        if (Files.exists(SAVE_PATH)) {
            try {
                String json = Files.readString(SAVE_PATH);
                Set<String> parsed = GSON.fromJson(json, SET_TYPE);
                // Gson returns null for an empty file or a literal null, in which case the
                // existing empty set is kept.
                if (parsed != null) {
                    favoriteIds = parsed;
                }
            } catch (IOException | JsonSyntaxException e) {
                // Ignore unreadable or corrupt file
            }
        }
    }

    /**
     * Write errors are swallowed, leaving the change only in memory for this session.
     */
    private static void save() {
        try {
            Files.writeString(SAVE_PATH, GSON.toJson(favoriteIds));
        } catch (IOException e) {
            // Ignore write failure
        }
    }
}
