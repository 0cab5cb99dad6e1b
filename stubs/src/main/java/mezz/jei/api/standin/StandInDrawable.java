// Stand-in for the JEI API (host side): a drawable that only knows what it shows and its size.
package mezz.jei.api.standin;

import mezz.jei.api.gui.drawable.IDrawableStatic;
import net.minecraft.client.gui.GuiGraphics;

public record StandInDrawable(Object subject, int width, int height) implements IDrawableStatic {
    @Override
    public int getWidth() {
        return width;
    }

    @Override
    public int getHeight() {
        return height;
    }

    @Override
    public void draw(GuiGraphics guiGraphics, int xOffset, int yOffset) {
    }
}
