// Stand-in for the JEI API (host side): records the slots a category lays out and serves them as a slots view.
package mezz.jei.api.standin;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

import mezz.jei.api.gui.builder.IRecipeLayoutBuilder;
import mezz.jei.api.gui.builder.IRecipeSlotBuilder;
import mezz.jei.api.gui.ingredient.IRecipeSlotView;
import mezz.jei.api.gui.ingredient.IRecipeSlotsView;
import mezz.jei.api.ingredients.ITypedIngredient;
import mezz.jei.api.recipe.RecipeIngredientRole;
import net.minecraft.world.item.ItemStack;

public class RecipeLayout implements IRecipeLayoutBuilder, IRecipeSlotsView {
    private final List<Slot> slots = new ArrayList<>();

    @Override
    public Slot addSlot(RecipeIngredientRole role, int x, int y) {
        Slot slot = new Slot(role, x, y);
        slots.add(slot);
        return slot;
    }

    public List<Slot> getSlots() {
        return List.copyOf(slots);
    }

    @Override
    public List<IRecipeSlotView> getSlotViews() {
        return List.copyOf(slots);
    }

    public enum Background {
        NONE, STANDARD, OUTPUT
    }

    public static class Slot implements IRecipeSlotBuilder, IRecipeSlotView {
        private final RecipeIngredientRole role;
        private final int x;
        private final int y;
        private final List<ITypedIngredient<?>> ingredients = new ArrayList<>();
        private Background background = Background.NONE;

        public Slot(RecipeIngredientRole role, int x, int y) {
            this.role = role;
            this.x = x;
            this.y = y;
        }

        public Slot add(ITypedIngredient<?> ingredient) {
            ingredients.add(ingredient);
            return this;
        }

        @Override
        public Slot addItemStack(ItemStack itemStack) {
            return add(TypedIngredient.item(itemStack));
        }

        @Override
        public Slot setStandardSlotBackground() {
            background = Background.STANDARD;
            return this;
        }

        @Override
        public Slot setOutputSlotBackground() {
            background = Background.OUTPUT;
            return this;
        }

        @Override
        public Stream<ITypedIngredient<?>> getAllIngredients() {
            return ingredients.stream();
        }

        /**
         * JEI shows a slot's ingredients in turn and can pick one by focus; here the first
         * ingredient added is always the displayed one, and a slot with none gives empty.
         */
        @Override
        public Optional<ITypedIngredient<?>> getDisplayedIngredient() {
            return ingredients.stream().findFirst();
        }

        @Override
        public RecipeIngredientRole getRole() {
            return role;
        }

        public int getX() {
            return x;
        }

        public int getY() {
            return y;
        }

    }
}
