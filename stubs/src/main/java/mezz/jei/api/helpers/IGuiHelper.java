// Stand-in for the JEI API: factory of the drawables recipe categories use.
package mezz.jei.api.helpers;

import mezz.jei.api.gui.drawable.IDrawable;
import mezz.jei.api.gui.drawable.IDrawableAnimated;
import mezz.jei.api.gui.drawable.IDrawableStatic;
import net.minecraft.world.level.ItemLike;

public interface IGuiHelper {
    IDrawable createDrawableItemLike(ItemLike itemLike);

    IDrawableStatic getRecipeArrowFilled();

    IDrawableAnimated createAnimatedDrawable(IDrawableStatic drawable, int ticksPerCycle,
                                             IDrawableAnimated.StartDirection startDirection, boolean inverted);
}
