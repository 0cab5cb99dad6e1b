// Stand-in for the JEI API (host side): an animated drawable keeping its source and timing.
package mezz.jei.api.standin;

import mezz.jei.api.gui.drawable.IDrawableAnimated;
import mezz.jei.api.gui.drawable.IDrawableStatic;
import net.minecraft.client.gui.GuiGraphics;

public record StandInAnimatedDrawable(IDrawableStatic source, int ticksPerCycle, StartDirection startDirection,
                                      boolean inverted) implements IDrawableAnimated {
    @Override
    public int getWidth() {
        return source.getWidth();
    }

    @Override
    public int getHeight() {
        return source.getHeight();
    }

    @Override
    public void draw(GuiGraphics guiGraphics, int xOffset, int yOffset) {
    }
}
