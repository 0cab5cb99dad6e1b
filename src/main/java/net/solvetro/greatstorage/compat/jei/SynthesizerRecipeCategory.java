/*
 * Tells JEI how a SynthesizerRecipe is shown in a 120 by 50 panel. setRecipe places the seed and
 * deepslate input slots on the left and the output slot on the right. draw then paints an animated
 * arrow between them, with the energy cost above it and the duration below.
 */
package net.solvetro.greatstorage.compat.jei;

import mezz.jei.api.gui.builder.IRecipeLayoutBuilder;
import mezz.jei.api.gui.drawable.IDrawableAnimated;
import mezz.jei.api.gui.drawable.IDrawableStatic;
import mezz.jei.api.gui.ingredient.IRecipeSlotsView;
import mezz.jei.api.helpers.IGuiHelper;
import mezz.jei.api.recipe.IFocusGroup;
import mezz.jei.api.recipe.RecipeType;
import mezz.jei.api.recipe.category.AbstractRecipeCategory;

import net.solvetro.greatstorage.init.GreatStorageModItems;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;

/**
 * JEI category for the Resonite Synthesizer. One layout slot for the seed,
 * one for the deepslate input, one output slot, an animated arrow, and
 * energy/time info above and below the arrow.
 */
public class SynthesizerRecipeCategory extends AbstractRecipeCategory<SynthesizerRecipe> {

    /**
     * Recipe type with the id great_storage:resonite_synthesizer; recipes must be registered under
     * this same type to appear in this category.
     */
    public static final RecipeType<SynthesizerRecipe> TYPE =
            RecipeType.create("great_storage", "resonite_synthesizer", SynthesizerRecipe.class);

    private final IDrawableAnimated arrow;

    public SynthesizerRecipeCategory(IGuiHelper guiHelper) {
        super(
                TYPE,
                Component.translatable("block.great_storage.resonite_synthesizer"),
                guiHelper.createDrawableItemLike(GreatStorageModItems.RESONITE_SYNTHESIZER.get()),
                120,
                50
        );
        IDrawableStatic arrowStatic = guiHelper.getRecipeArrowFilled();
        // The filled arrow is revealed from the left over a 40-tick cycle and then restarts.
        this.arrow = guiHelper.createAnimatedDrawable(arrowStatic, 40, IDrawableAnimated.StartDirection.LEFT, false);
    }

    @Override
    public void setRecipe(IRecipeLayoutBuilder builder, SynthesizerRecipe recipe, IFocusGroup focuses) {
        builder.addInputSlot(1, 8)
                .setStandardSlotBackground()
                .addItemStack(recipe.seed());
        builder.addInputSlot(1, 28)
                .setStandardSlotBackground()
                .addItemStack(recipe.deepslate());
        builder.addOutputSlot(99, 17)
                .setOutputSlotBackground()
                .addItemStack(recipe.output());
    }

    @Override
    public void draw(SynthesizerRecipe recipe, IRecipeSlotsView recipeSlotsView,
                     GuiGraphics g, double mouseX, double mouseY) {
        // Drawn at x 40, between the inputs at x 1 and the output at x 99; both texts below use
        // the same x.
        arrow.draw(g, 40, 19);

        Font font = Minecraft.getInstance().font;
        String energy = recipe.energyPerTick() + " FE/t";
        g.drawString(font, energy, 40, 5, 0xFFCC8844, false);

        // Converts ticks to seconds at 20 ticks per second with one decimal, so 200 ticks shows as
        // 10.0s and 30 ticks as 1.5s.
        String time = String.format("%.1fs", recipe.ticks() / 20.0f);
        g.drawString(font, time, 40, 40, 0xFF808080, false);
    }
}
