// Stand-in for Minecraft's net.minecraft.client.renderer.texture.TextureAtlasSprite: one named texture's place in an atlas, as UV bounds.
package net.minecraft.client.renderer.texture;

import net.minecraft.resources.ResourceLocation;

/**
 * Keeps only the atlas location, name and UV bounds. Minecraft's sprite also carries its contents,
 * pixel position and animation.
 */
public class TextureAtlasSprite {
    private final ResourceLocation atlasLocation;
    private final ResourceLocation name;
    private final float u0;
    private final float u1;
    private final float v0;
    private final float v1;

    public TextureAtlasSprite(ResourceLocation atlasLocation, ResourceLocation name, int x, int y, int width, int height,
                              int atlasWidth, int atlasHeight) {
        this.atlasLocation = atlasLocation;
        this.name = name;
        this.u0 = (float) x / atlasWidth;
        this.u1 = (float) (x + width) / atlasWidth;
        this.v0 = (float) y / atlasHeight;
        this.v1 = (float) (y + height) / atlasHeight;
    }

    public ResourceLocation atlasLocation() {
        return atlasLocation;
    }

    public float getU0() {
        return u0;
    }

    public float getU1() {
        return u1;
    }

    public float getV0() {
        return v0;
    }

    public float getV1() {
        return v1;
    }
}
