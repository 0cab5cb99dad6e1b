// Stand-in for the JEI API (host side): a plain typed ingredient.
package mezz.jei.api.standin;

import mezz.jei.api.constants.VanillaTypes;
import mezz.jei.api.ingredients.IIngredientType;
import mezz.jei.api.ingredients.ITypedIngredient;
import net.minecraft.world.item.ItemStack;

public record TypedIngredient<T>(IIngredientType<T> type, T ingredient) implements ITypedIngredient<T> {
    public static TypedIngredient<ItemStack> item(ItemStack stack) {
        return new TypedIngredient<>(VanillaTypes.ITEM_STACK, stack);
    }

    @Override
    public IIngredientType<T> getType() {
        return type;
    }

    @Override
    public T getIngredient() {
        return ingredient;
    }
}
