// Stand-in for Minecraft's net.minecraft.client.renderer.RenderType: a named render pass (identity only).
package net.minecraft.client.renderer;

/**
 * There are only three name-only types here; Minecraft's RenderType also carries vertex format and
 * drawing state.
 */
public class RenderType {
    private static final RenderType SOLID = new RenderType("solid");
    private static final RenderType CUTOUT = new RenderType("cutout");
    private static final RenderType LINES = new RenderType("lines");

    private final String name;

    private RenderType(String name) {
        this.name = name;
    }

    public static RenderType solid() {
        return SOLID;
    }

    public static RenderType cutout() {
        return CUTOUT;
    }

    public static RenderType lines() {
        return LINES;
    }

    @Override
    public String toString() {
        return name;
    }
}
