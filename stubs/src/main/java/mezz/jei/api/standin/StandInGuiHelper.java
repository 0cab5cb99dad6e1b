// Stand-in for the JEI API (host side): gui helper making size-only drawables.
package mezz.jei.api.standin;

import mezz.jei.api.gui.drawable.IDrawable;
import mezz.jei.api.gui.drawable.IDrawableAnimated;
import mezz.jei.api.gui.drawable.IDrawableStatic;
import mezz.jei.api.helpers.IGuiHelper;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;

public class StandInGuiHelper implements IGuiHelper {
    @Override
    public IDrawable createDrawableItemLike(ItemLike itemLike) {
        // The drawable draws nothing, whereas JEI's helper returns one that renders the item.
        return new StandInDrawable(new ItemStack(itemLike), 16, 16);
    }

    @Override
    public IDrawableStatic getRecipeArrowFilled() {
        return new StandInDrawable("recipe_arrow_filled", 24, 17);
    }

    @Override
    public IDrawableAnimated createAnimatedDrawable(IDrawableStatic drawable, int ticksPerCycle,
                                                    IDrawableAnimated.StartDirection startDirection, boolean inverted) {
        return new StandInAnimatedDrawable(drawable, ticksPerCycle, startDirection, inverted);
    }
}
