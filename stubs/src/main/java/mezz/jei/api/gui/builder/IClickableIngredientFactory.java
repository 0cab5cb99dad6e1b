// Stand-in for the JEI API: makes clickable ingredients for gui handlers.
package mezz.jei.api.gui.builder;

import java.util.Optional;

import mezz.jei.api.runtime.IClickableIngredient;
import net.minecraft.client.renderer.Rect2i;
import net.minecraft.world.item.ItemStack;

public interface IClickableIngredientFactory {
    IBuilder<ItemStack> createBuilder(ItemStack itemStack);

    interface IBuilder<T> {
        Optional<IClickableIngredient<T>> buildWithArea(Rect2i area);
    }
}
