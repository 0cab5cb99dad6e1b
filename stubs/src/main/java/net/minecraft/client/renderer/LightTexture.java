// Stand-in for Minecraft's net.minecraft.client.renderer.LightTexture: packed block/sky light values.
package net.minecraft.client.renderer;

public class LightTexture {
    /** Block light 15 in the low half, sky light 15 in the high half. */
    public static final int FULL_BRIGHT = 15 << 4 | 15 << 20;
}
