// Stand-in for Minecraft's net.minecraft.client.renderer.texture.TextureAtlas: packs sprites into a grid of 16x16 cells as they are asked for.
package net.minecraft.client.renderer.texture;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

public class TextureAtlas {
    public static final ResourceLocation LOCATION_BLOCKS = ResourceLocation.withDefaultNamespace("textures/atlas/blocks.png");

    private static final int CELL = 16;
    private static final int SIZE = 1024;

    private final ResourceLocation location;
    private final Map<ResourceLocation, TextureAtlasSprite> sprites = new LinkedHashMap<>();

    public TextureAtlas(ResourceLocation location) {
        this.location = location;
    }

    /** The sprite for a texture name; a texture seen for the first time gets the next free cell. */
    public TextureAtlasSprite getSprite(ResourceLocation name) {
        return sprites.computeIfAbsent(name, n -> {
            int index = sprites.size();
            int perRow = SIZE / CELL;
            int x = index % perRow * CELL;
            int y = index / perRow * CELL;
            return new TextureAtlasSprite(location, n, x, y, CELL, CELL, SIZE, SIZE);
        });
    }
}
