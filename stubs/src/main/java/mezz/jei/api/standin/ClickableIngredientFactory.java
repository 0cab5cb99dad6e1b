// Stand-in for the JEI API (host side): builds clickable item ingredients with their screen area.
package mezz.jei.api.standin;

import java.util.Optional;

import mezz.jei.api.gui.builder.IClickableIngredientFactory;
import mezz.jei.api.ingredients.ITypedIngredient;
import mezz.jei.api.runtime.IClickableIngredient;
import net.minecraft.client.renderer.Rect2i;
import net.minecraft.world.item.ItemStack;

public class ClickableIngredientFactory implements IClickableIngredientFactory {
    @Override
    public IBuilder<ItemStack> createBuilder(ItemStack itemStack) {
        return area -> itemStack.isEmpty()
                ? Optional.empty()
                : Optional.of(new ClickableIngredient<>(TypedIngredient.item(itemStack), area));
    }

    public record ClickableIngredient<T>(ITypedIngredient<T> typedIngredient, Rect2i area)
            implements IClickableIngredient<T> {
        @Override
        public ITypedIngredient<T> getTypedIngredient() {
            return typedIngredient;
        }

        @Override
        public Rect2i getArea() {
            return area;
        }
    }
}
