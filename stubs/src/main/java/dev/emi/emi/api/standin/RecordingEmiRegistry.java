// Stand-in for the EMI API (host side): registry keeping categories, workstations, recipes, handlers and exclusion areas.
package dev.emi.emi.api.standin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import dev.emi.emi.api.EmiExclusionArea;
import dev.emi.emi.api.EmiRegistry;
import dev.emi.emi.api.recipe.EmiRecipe;
import dev.emi.emi.api.recipe.EmiRecipeCategory;
import dev.emi.emi.api.recipe.handler.EmiRecipeHandler;
import dev.emi.emi.api.stack.EmiIngredient;
import dev.emi.emi.api.widget.Bounds;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;

public class RecordingEmiRegistry implements EmiRegistry {
    private final List<EmiRecipeCategory> categories = new ArrayList<>();
    private final Map<EmiRecipeCategory, List<EmiIngredient>> workstations = new LinkedHashMap<>();
    private final List<EmiRecipe> recipes = new ArrayList<>();
    private final Map<Class<?>, List<EmiExclusionArea<?>>> exclusionAreas = new LinkedHashMap<>();
    private final Map<MenuType<?>, List<EmiRecipeHandler<?>>> recipeHandlers = new LinkedHashMap<>();

    @Override
    public void addCategory(EmiRecipeCategory category) {
        categories.add(category);
    }

    @Override
    public void addWorkstation(EmiRecipeCategory category, EmiIngredient workstation) {
        workstations.computeIfAbsent(category, c -> new ArrayList<>()).add(workstation);
    }

    @Override
    public void addRecipe(EmiRecipe recipe) {
        if (recipe.getId() != null) {
            for (EmiRecipe present : recipes) {
                if (recipe.getId().equals(present.getId())) {
                    throw new IllegalArgumentException("Duplicate EMI recipe id " + recipe.getId());
                }
            }
        }
        recipes.add(recipe);
    }

    @Override
    public <T extends Screen> void addExclusionArea(Class<T> clazz, EmiExclusionArea<T> area) {
        exclusionAreas.computeIfAbsent(clazz, c -> new ArrayList<>()).add(area);
    }

    @Override
    public <T extends AbstractContainerMenu> void addRecipeHandler(MenuType<T> type, EmiRecipeHandler<T> handler) {
        recipeHandlers.computeIfAbsent(type, t -> new ArrayList<>()).add(handler);
    }

    public List<EmiRecipeCategory> getCategories() {
        return List.copyOf(categories);
    }

    public List<EmiIngredient> getWorkstations(EmiRecipeCategory category) {
        return List.copyOf(workstations.getOrDefault(category, List.of()));
    }

    public List<EmiRecipe> getRecipes() {
        return List.copyOf(recipes);
    }

    public List<EmiRecipe> getRecipes(EmiRecipeCategory category) {
        return recipes.stream().filter(r -> r.getCategory() == category).toList();
    }

    @SuppressWarnings("unchecked")
    public <T extends AbstractContainerMenu> List<EmiRecipeHandler<T>> getRecipeHandlers(MenuType<T> type) {
        List<EmiRecipeHandler<T>> found = new ArrayList<>();
        for (EmiRecipeHandler<?> handler : recipeHandlers.getOrDefault(type, List.of())) {
            found.add((EmiRecipeHandler<T>) handler);
        }
        return found;
    }

    /** Asks every exclusion area registered for the screen's class or a superclass of it. */
    public List<Bounds> getExclusionAreas(Screen screen) {
        List<Bounds> bounds = new ArrayList<>();
        for (Map.Entry<Class<?>, List<EmiExclusionArea<?>>> entry : exclusionAreas.entrySet()) {
            if (entry.getKey().isInstance(screen)) {
                for (EmiExclusionArea<?> area : entry.getValue()) {
                    collect(area, screen, bounds);
                }
            }
        }
        return bounds;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Screen> void collect(EmiExclusionArea<T> area, Screen screen, List<Bounds> out) {
        area.addExclusionArea((T) screen, out::add);
    }
}
