// Stand-in for the JEI API (host side): one registration object for every plugin hook, keeping what is registered.
package mezz.jei.api.standin;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import mezz.jei.api.gui.handlers.IGhostIngredientHandler;
import mezz.jei.api.gui.handlers.IGuiContainerHandler;
import mezz.jei.api.helpers.IGuiHelper;
import mezz.jei.api.helpers.IJeiHelpers;
import mezz.jei.api.recipe.RecipeType;
import mezz.jei.api.recipe.category.IRecipeCategory;
import mezz.jei.api.recipe.transfer.IRecipeTransferHandler;
import mezz.jei.api.recipe.transfer.IRecipeTransferHandlerHelper;
import mezz.jei.api.recipe.transfer.IUniversalRecipeTransferHandler;
import mezz.jei.api.registration.IGuiHandlerRegistration;
import mezz.jei.api.registration.IRecipeCatalystRegistration;
import mezz.jei.api.registration.IRecipeCategoryRegistration;
import mezz.jei.api.registration.IRecipeRegistration;
import mezz.jei.api.registration.IRecipeTransferRegistration;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;

public class RecordingRegistration implements IRecipeCategoryRegistration, IRecipeRegistration,
        IRecipeCatalystRegistration, IGuiHandlerRegistration, IRecipeTransferRegistration, IJeiHelpers {

    private final IGuiHelper guiHelper = new StandInGuiHelper();
    private final IRecipeTransferHandlerHelper transferHelper = new TransferHelper();
    private final List<IRecipeCategory<?>> categories = new ArrayList<>();
    private final Map<RecipeType<?>, List<Object>> recipes = new LinkedHashMap<>();
    private final Map<RecipeType<?>, List<ItemStack>> catalysts = new LinkedHashMap<>();
    private final Map<Class<?>, IGuiContainerHandler<?>> guiContainerHandlers = new LinkedHashMap<>();
    private final Map<Class<?>, IGhostIngredientHandler<?>> ghostHandlers = new LinkedHashMap<>();
    private final Map<RecipeType<?>, List<IRecipeTransferHandler<?, ?>>> transferHandlers = new LinkedHashMap<>();
    private final List<IUniversalRecipeTransferHandler<?>> universalTransferHandlers = new ArrayList<>();

    /**
     * JEI's helpers object has more getters, such as getStackHelper; here the registration itself
     * serves as the helpers and offers only getGuiHelper.
     */
    @Override
    public IJeiHelpers getJeiHelpers() {
        return this;
    }

    @Override
    public IGuiHelper getGuiHelper() {
        return guiHelper;
    }

    @Override
    public IRecipeTransferHandlerHelper getTransferHelper() {
        return transferHelper;
    }

    @Override
    public void addRecipeCategories(IRecipeCategory<?>... recipeCategories) {
        for (IRecipeCategory<?> category : recipeCategories) {
            for (IRecipeCategory<?> present : categories) {
                if (present.getRecipeType().equals(category.getRecipeType())) {
                    throw new IllegalArgumentException("Duplicate recipe category " + category.getRecipeType());
                }
            }
            categories.add(category);
        }
    }

    @Override
    public <T> void addRecipes(RecipeType<T> recipeType, List<T> added) {
        recipes.computeIfAbsent(recipeType, t -> new ArrayList<>()).addAll(added);
    }

    @Override
    public void addRecipeCatalyst(ItemStack ingredient, RecipeType<?>... recipeTypes) {
        for (RecipeType<?> type : recipeTypes) {
            catalysts.computeIfAbsent(type, t -> new ArrayList<>()).add(ingredient);
        }
    }

    @Override
    public <T extends AbstractContainerScreen<?>> void addGuiContainerHandler(Class<? extends T> guiClass,
                                                                             IGuiContainerHandler<T> guiHandler) {
        guiContainerHandlers.put(guiClass, guiHandler);
    }

    @Override
    public <T extends Screen> void addGhostIngredientHandler(Class<T> guiClass, IGhostIngredientHandler<T> handler) {
        ghostHandlers.put(guiClass, handler);
    }

    @Override
    public <C extends AbstractContainerMenu, R> void addRecipeTransferHandler(IRecipeTransferHandler<C, R> handler,
                                                                               RecipeType<R> recipeType) {
        transferHandlers.computeIfAbsent(recipeType, t -> new ArrayList<>()).add(handler);
    }

    @Override
    public <C extends AbstractContainerMenu> void addUniversalRecipeTransferHandler(
            IUniversalRecipeTransferHandler<C> handler) {
        universalTransferHandlers.add(handler);
    }

    public List<IRecipeCategory<?>> getCategories() {
        return List.copyOf(categories);
    }

    @SuppressWarnings("unchecked")
    public <T> IRecipeCategory<T> getCategory(RecipeType<T> recipeType) {
        for (IRecipeCategory<?> category : categories) {
            if (category.getRecipeType().equals(recipeType)) {
                return (IRecipeCategory<T>) category;
            }
        }
        return null;
    }

    @SuppressWarnings("unchecked")
    public <T> List<T> getRecipes(RecipeType<T> recipeType) {
        return List.copyOf((List<T>) (List<?>) recipes.getOrDefault(recipeType, List.of()));
    }

    public List<ItemStack> getCatalysts(RecipeType<?> recipeType) {
        return List.copyOf(catalysts.getOrDefault(recipeType, List.of()));
    }

    /** The container handler registered for the screen's class or its nearest superclass. */
    @SuppressWarnings("unchecked")
    public <T extends AbstractContainerScreen<?>> IGuiContainerHandler<T> getGuiContainerHandler(Class<T> guiClass) {
        return (IGuiContainerHandler<T>) lookup(guiContainerHandlers, guiClass);
    }

    /** The ghost ingredient handler registered for the screen's class or its nearest superclass. */
    @SuppressWarnings("unchecked")
    public <T extends Screen> IGhostIngredientHandler<T> getGhostIngredientHandler(Class<T> guiClass) {
        return (IGhostIngredientHandler<T>) lookup(ghostHandlers, guiClass);
    }

    /** Handlers for this recipe type registered for the menu's exact class and, where they name one, its menu type. */
    @SuppressWarnings("unchecked")
    public <C extends AbstractContainerMenu, R> List<IRecipeTransferHandler<C, R>> getTransferHandlers(
            C menu, RecipeType<R> recipeType) {
        List<IRecipeTransferHandler<C, R>> found = new ArrayList<>();
        for (IRecipeTransferHandler<?, ?> handler : transferHandlers.getOrDefault(recipeType, List.of())) {
            if (handler.getContainerClass() == menu.getClass() && handler.getMenuType().map(t -> t == menu.getType()).orElse(true)) {
                found.add((IRecipeTransferHandler<C, R>) handler);
            }
        }
        return found;
    }

    /** Universal handlers registered for the menu's exact class and, where they name one, its menu type. */
    @SuppressWarnings("unchecked")
    public <C extends AbstractContainerMenu> List<IUniversalRecipeTransferHandler<C>> getUniversalTransferHandlers(C menu) {
        List<IUniversalRecipeTransferHandler<C>> found = new ArrayList<>();
        for (IUniversalRecipeTransferHandler<?> handler : universalTransferHandlers) {
            if (handler.getContainerClass() == menu.getClass() && handler.getMenuType().map(t -> t == menu.getType()).orElse(true)) {
                found.add((IUniversalRecipeTransferHandler<C>) handler);
            }
        }
        return found;
    }

    private static <H> H lookup(Map<Class<?>, H> handlers, Class<?> guiClass) {
        for (Class<?> c = guiClass; c != null; c = c.getSuperclass()) {
            H handler = handlers.get(c);
            if (handler != null) {
                return handler;
            }
        }
        return null;
    }
}
