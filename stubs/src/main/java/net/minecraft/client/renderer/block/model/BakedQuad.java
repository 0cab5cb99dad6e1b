// Stand-in for Minecraft's net.minecraft.client.renderer.block.model.BakedQuad: one textured face of a baked model.
package net.minecraft.client.renderer.block.model;

import javax.annotation.Nullable;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.Direction;

public class BakedQuad {
    private final int[] vertices;
    private final int tintIndex;
    @Nullable
    private final Direction direction;
    private final TextureAtlasSprite sprite;
    private final boolean shade;

    public BakedQuad(int[] vertices, int tintIndex, @Nullable Direction direction, TextureAtlasSprite sprite, boolean shade) {
        this.vertices = vertices;
        this.tintIndex = tintIndex;
        this.direction = direction;
        this.sprite = sprite;
        this.shade = shade;
    }

    /**
     * Only the sprite is readable; Minecraft's also exposes vertices, tint, direction, shade.
     */
    public TextureAtlasSprite getSprite() {
        return sprite;
    }
}
