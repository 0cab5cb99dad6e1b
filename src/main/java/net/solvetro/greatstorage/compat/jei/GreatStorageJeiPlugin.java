/*
 * Connects the mod to JEI, which finds the class through its annotation and calls the register
 * methods while loading. Categories are registered first, so the recipe lists, catalysts and
 * transfer handlers registered later can refer to their TYPE keys. The recipes shown are built
 * here from fixed values and, for the synthesizer, from config, not read from the game's recipe
 * data. The GUI handlers give the storage screens exclusion zones, hover lookup and drag targets.
 * onRuntimeAvailable removes the two pattern items from the ingredient list once JEI is running.
 */
package net.solvetro.greatstorage.compat.jei;

import java.util.List;
import java.util.Optional;

import javax.annotation.Nonnull;

import mezz.jei.api.IModPlugin;
import mezz.jei.api.JeiPlugin;
import mezz.jei.api.constants.RecipeTypes;
import mezz.jei.api.constants.VanillaTypes;
import mezz.jei.api.gui.builder.IClickableIngredientFactory;
import mezz.jei.api.gui.handlers.IGuiContainerHandler;
import mezz.jei.api.helpers.IGuiHelper;
import mezz.jei.api.helpers.IJeiHelpers;
import mezz.jei.api.registration.IGuiHandlerRegistration;
import mezz.jei.api.registration.IRecipeCatalystRegistration;
import mezz.jei.api.registration.IRecipeCategoryRegistration;
import mezz.jei.api.registration.IRecipeRegistration;
import mezz.jei.api.registration.IRecipeTransferRegistration;
import mezz.jei.api.runtime.IClickableIngredient;
import mezz.jei.api.runtime.IIngredientManager;
import mezz.jei.api.runtime.IJeiRuntime;

import net.solvetro.greatstorage.client.gui.CraftingTerminalScreen;
import net.solvetro.greatstorage.client.gui.IOPartScreen;
import net.solvetro.greatstorage.client.gui.PatternEncoderScreen;
import net.solvetro.greatstorage.client.gui.TerminalScreen;
import net.solvetro.greatstorage.config.GreatStorageConfig;
import net.solvetro.greatstorage.init.GreatStorageModItems;
import net.solvetro.greatstorage.init.GreatStorageModMenus;
import net.solvetro.greatstorage.world.inventory.CraftingTerminalMenu;
import net.solvetro.greatstorage.world.inventory.CraftingTerminalPartMenu;
import net.solvetro.greatstorage.world.inventory.WirelessCraftingTerminalMenu;
import net.minecraft.client.renderer.Rect2i;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

@JeiPlugin
public class GreatStorageJeiPlugin implements IModPlugin {

    @Override
    public ResourceLocation getPluginUid() {
        // Id JEI uses to tell this plugin apart from others; it has to stay unique.
        return ResourceLocation.fromNamespaceAndPath("great_storage", "jei_plugin");
    }

    @Override
    public void onRuntimeAvailable(@Nonnull IJeiRuntime jeiRuntime) {
        // Hide pattern items from the JEI item list
        IIngredientManager ingredientManager = jeiRuntime.getIngredientManager();
        // Only these two default stacks are removed, and the removal runs each time the runtime
        // becomes available.
        ingredientManager.removeIngredientsAtRuntime(VanillaTypes.ITEM_STACK,
                List.of(
                        new ItemStack(GreatStorageModItems.CRAFTING_PATTERN.get()),
                        new ItemStack(GreatStorageModItems.PROCESS_PATTERN.get())
                ));
    }

    @Override
    public void registerCategories(@Nonnull IRecipeCategoryRegistration registration) {
        IJeiHelpers helpers = registration.getJeiHelpers();
        IGuiHelper guiHelper = helpers.getGuiHelper();

        // These four categories supply the TYPE keys that registerRecipes and
        // registerRecipeCatalysts use below.
        registration.addRecipeCategories(
                new BasinRecipeCategory(guiHelper),
                new InfuserRecipeCategory(guiHelper),
                new ForgeRecipeCategory(guiHelper),
                new SynthesizerRecipeCategory(guiHelper)
        );
    }

    @Override
    public void registerRecipes(@Nonnull IRecipeRegistration registration) {
        // Crystal Growth Basin — 3 crystal types grown from resonite with different catalysts
        registration.addRecipes(BasinRecipeCategory.TYPE, List.of(
                new BasinRecipe(new ItemStack(GreatStorageModItems.RESONITE_CRYSTAL.get()),
                        new ItemStack(Items.LAVA_BUCKET),
                        new ItemStack(GreatStorageModItems.IGNE_CRYSTAL.get()), 1200),
                new BasinRecipe(new ItemStack(GreatStorageModItems.RESONITE_CRYSTAL.get()),
                        new ItemStack(Items.ICE),
                        new ItemStack(GreatStorageModItems.GLACIAL_CRYSTAL.get()), 1200),
                new BasinRecipe(new ItemStack(GreatStorageModItems.RESONITE_CRYSTAL.get()),
                        new ItemStack(Items.AMETHYST_BLOCK),
                        new ItemStack(GreatStorageModItems.RESONANT_CRYSTAL.get()), 1200)
        ));

        // Network Infuser
        registration.addRecipes(InfuserRecipeCategory.TYPE, List.of(
                new InfuserRecipe(new ItemStack(GreatStorageModItems.IGNE_CRYSTAL.get()),
                        new ItemStack(GreatStorageModItems.ENERGY_CORE.get()), 40, 200),
                new InfuserRecipe(new ItemStack(GreatStorageModItems.GLACIAL_CRYSTAL.get()),
                        new ItemStack(GreatStorageModItems.STORAGE_CORE.get()), 40, 200),
                new InfuserRecipe(new ItemStack(GreatStorageModItems.RESONANT_CRYSTAL.get()),
                        new ItemStack(GreatStorageModItems.NETWORK_CORE.get()), 40, 200)
        ));

        // Resonance Forge
        registration.addRecipes(ForgeRecipeCategory.TYPE, List.of(
                new ForgeRecipe(new ItemStack(GreatStorageModItems.RESONITE_CRYSTAL.get()),
                        new ItemStack(GreatStorageModItems.ENERGY_CORE.get()), 600, 100, 60),
                new ForgeRecipe(new ItemStack(GreatStorageModItems.RESONITE_CRYSTAL.get()),
                        new ItemStack(GreatStorageModItems.STORAGE_CORE.get()), 600, 100, 60),
                new ForgeRecipe(new ItemStack(GreatStorageModItems.RESONITE_CRYSTAL.get()),
                        new ItemStack(GreatStorageModItems.NETWORK_CORE.get()), 600, 100, 60)
        ));

        // Resonite Synthesizer — synthesize raw synthetic resonite
        int synthMult = GreatStorageConfig.synthesizerOutputMultiplier.get();
        // Config values are read once per registration, so the shown cost and time match the
        // config when JEI loads recipes and do not follow later changes until JEI registers again.
        int synthFe = GreatStorageConfig.synthesizerFePerTick.get();
        int synthTicks = GreatStorageConfig.synthesizerCycleTicks.get();
        // The multiplier becomes the output stack's count, so a multiplier of 4 shows four raw
        // synthetic resonite; the seed and deepslate inputs are fixed.
        registration.addRecipes(SynthesizerRecipeCategory.TYPE, List.of(
                new SynthesizerRecipe(new ItemStack(GreatStorageModItems.RESONITE_SEED.get()),
                        new ItemStack(Items.DEEPSLATE),
                        new ItemStack(GreatStorageModItems.RAW_SYNTHETIC_RESONITE.get(), synthMult),
                        synthFe, synthTicks)
        ));
    }

    /**
     * Each machine item is tied to its category, so looking up that item's uses in JEI lists the
     * category's recipes; the forge is linked through its controller block item only.
     */
    @Override
    public void registerRecipeCatalysts(@Nonnull IRecipeCatalystRegistration registration) {
        // Crystal Growth Basin
        registration.addRecipeCatalyst(
                new ItemStack(GreatStorageModItems.CRYSTAL_GROWTH_BASIN.get()),
                BasinRecipeCategory.TYPE);

        // Network Infuser
        registration.addRecipeCatalyst(
                new ItemStack(GreatStorageModItems.NETWORK_INFUSER.get()),
                InfuserRecipeCategory.TYPE);

        // Resonance Forge — register by controller block
        registration.addRecipeCatalyst(
                new ItemStack(GreatStorageModItems.RESONANCE_FORGE_CONTROLLER.get()),
                ForgeRecipeCategory.TYPE);

        // Resonite Synthesizer
        registration.addRecipeCatalyst(
                new ItemStack(GreatStorageModItems.RESONITE_SYNTHESIZER.get()),
                SynthesizerRecipeCategory.TYPE);
    }

    /**
     * Three container handlers follow one pattern. Exclusion areas come from the screen so JEI's
     * overlay stays off its extra widgets. The hovered stack is wrapped as a clickable ingredient,
     * so recipe and usage lookups work over these screens.
     */
    @Override
    public void registerGuiHandlers(@Nonnull IGuiHandlerRegistration registration) {
        // Register JEI exclusion zones and click-to-preview for terminal screen
        registration.addGuiContainerHandler(TerminalScreen.class, new IGuiContainerHandler<>() {
            @Override
            public List<Rect2i> getGuiExtraAreas(@Nonnull TerminalScreen screen) {
                return screen.getJeiExclusionAreas();
            }

            @Override
            public Optional<? extends IClickableIngredient<?>> getClickableIngredientUnderMouse(
                    @Nonnull IClickableIngredientFactory factory,
                    @Nonnull TerminalScreen screen, double mouseX, double mouseY) {
                ItemStack stack = screen.getItemStackUnderMouse(mouseX, mouseY);
                // With no stack under the cursor, Optional.empty tells JEI there is no ingredient
                // at this position.
                if (stack.isEmpty()) return Optional.empty();
                // The slot rectangle is passed along with the stack, so JEI's highlight and lookup
                // target the hovered slot area.
                Rect2i area = screen.getSlotAreaUnderMouse(mouseX, mouseY);
                return factory.createBuilder(stack).buildWithArea(area);
            }
        });

        // Register JEI exclusion zones and click-to-preview for crafting terminal screen
        registration.addGuiContainerHandler(CraftingTerminalScreen.class, new IGuiContainerHandler<>() {
            @Override
            public List<Rect2i> getGuiExtraAreas(@Nonnull CraftingTerminalScreen screen) {
                return screen.getJeiExclusionAreas();
            }

            @Override
            public Optional<? extends IClickableIngredient<?>> getClickableIngredientUnderMouse(
                    @Nonnull IClickableIngredientFactory factory,
                    @Nonnull CraftingTerminalScreen screen, double mouseX, double mouseY) {
                ItemStack stack = screen.getItemStackUnderMouse(mouseX, mouseY);
                if (stack.isEmpty()) return Optional.empty();
                Rect2i area = screen.getSlotAreaUnderMouse(mouseX, mouseY);
                return factory.createBuilder(stack).buildWithArea(area);
            }
        });

        // Pattern Encoder click-to-preview
        registration.addGuiContainerHandler(PatternEncoderScreen.class, new IGuiContainerHandler<>() {
            @Override
            public List<Rect2i> getGuiExtraAreas(@Nonnull PatternEncoderScreen screen) {
                return screen.getJeiExclusionAreas();
            }

            @Override
            public Optional<? extends IClickableIngredient<?>> getClickableIngredientUnderMouse(
                    @Nonnull IClickableIngredientFactory factory,
                    @Nonnull PatternEncoderScreen screen, double mouseX, double mouseY) {
                ItemStack stack = screen.getItemStackUnderMouse(mouseX, mouseY);
                if (stack.isEmpty()) return Optional.empty();
                Rect2i area = screen.getSlotAreaUnderMouse(mouseX, mouseY);
                // Same lookup as the terminal handlers, applied to pattern encoder slots.
                return factory.createBuilder(stack).buildWithArea(area);
            }
        });

        // Ghost ingredient handlers — JEI drag-to-place
        registration.addGhostIngredientHandler(PatternEncoderScreen.class, new PatternEncoderGhostIngredientHandler());
        // IO part screens also accept ingredients dragged from the JEI list, through their own
        // handler.
        registration.addGhostIngredientHandler(IOPartScreen.class, new IOPartGhostIngredientHandler());
    }

    /**
     * The same generic crafting handler is registered three times, once per terminal menu class
     * and menu type, since JEI matches a handler to the open menu by those two values. The pattern
     * encoder handlers cover crafting and stonecutting, and the universal one is not tied to any
     * single recipe type.
     */
    @Override
    public void registerRecipeTransferHandlers(@Nonnull IRecipeTransferRegistration registration) {
        // Crafting terminal: block, cable part and wireless
        registration.addRecipeTransferHandler(new CraftingTerminalRecipeTransferHandler<>(registration.getTransferHelper(),
                CraftingTerminalMenu.class, GreatStorageModMenus.CRAFTING_TERMINAL.get()), RecipeTypes.CRAFTING);
        registration.addRecipeTransferHandler(new CraftingTerminalRecipeTransferHandler<>(registration.getTransferHelper(),
                CraftingTerminalPartMenu.class, GreatStorageModMenus.CRAFTING_TERMINAL_PART.get()), RecipeTypes.CRAFTING);
        // The wireless variant reuses the same handler; only the menu class and menu type differ.
        registration.addRecipeTransferHandler(new CraftingTerminalRecipeTransferHandler<>(registration.getTransferHelper(),
                WirelessCraftingTerminalMenu.class, GreatStorageModMenus.WIRELESS_CRAFTING_TERMINAL.get()), RecipeTypes.CRAFTING);

        // Pattern encoder — crafting recipe
        registration.addRecipeTransferHandler(
                new PatternEncoderCraftingTransferHandler(registration.getTransferHelper()),
                RecipeTypes.CRAFTING);

        // Pattern encoder — stonecutting recipe
        registration.addRecipeTransferHandler(
                new PatternEncoderStonecutterTransferHandler(registration.getTransferHelper()),
                RecipeTypes.STONECUTTING);

        // Pattern encoder process patterns — universal handler
        registration.addUniversalRecipeTransferHandler(
                new PatternEncoderProcessTransferHandler(registration.getTransferHelper()));
    }
}
