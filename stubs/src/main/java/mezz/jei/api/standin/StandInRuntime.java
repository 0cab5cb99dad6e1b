// Stand-in for the JEI API (host side): runtime whose ingredient list the host fills and plugins can trim.
package mezz.jei.api.standin;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import mezz.jei.api.ingredients.IIngredientType;
import mezz.jei.api.runtime.IIngredientManager;
import mezz.jei.api.runtime.IJeiRuntime;
import net.minecraft.world.item.ItemStack;

public class StandInRuntime implements IJeiRuntime, IIngredientManager {
    private final Map<IIngredientType<?>, List<Object>> ingredients = new HashMap<>();

    @Override
    public IIngredientManager getIngredientManager() {
        // One object serves as both the runtime and the ingredient manager, whereas JEI's runtime
        // hands out a separate manager object.
        return this;
    }

    public <V> void addIngredients(IIngredientType<V> type, Collection<V> added) {
        ingredients.computeIfAbsent(type, t -> new ArrayList<>()).addAll(added);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <V> Collection<V> getAllIngredients(IIngredientType<V> type) {
        return List.copyOf((List<V>) (List<?>) ingredients.getOrDefault(type, List.of()));
    }

    @Override
    public <V> void removeIngredientsAtRuntime(IIngredientType<V> type, Collection<V> removed) {
        List<Object> list = ingredients.get(type);
        if (list == null) {
            return;
        }
        list.removeIf(present -> removed.stream().anyMatch(r -> same(present, r)));
    }

    private static boolean same(Object a, Object b) {
        if (a instanceof ItemStack x && b instanceof ItemStack y) {
            return ItemStack.isSameItemSameComponents(x, y);
        }
        return a.equals(b);
    }
}
