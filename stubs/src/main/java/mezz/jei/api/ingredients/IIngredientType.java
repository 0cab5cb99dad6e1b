// Stand-in for the JEI API: a kind of ingredient (item stacks, fluids, chemicals...) identified by its class.
package mezz.jei.api.ingredients;

import java.util.Optional;

public interface IIngredientType<T> {
    Class<? extends T> getIngredientClass();

    default Optional<T> castIngredient(Object ingredient) {
        Class<? extends T> cls = getIngredientClass();
        return cls.isInstance(ingredient) ? Optional.of(cls.cast(ingredient)) : Optional.empty();
    }
}
