/*
 * Builds the JEI page for resonance forge recipes. The constructor sets the translated title, the
 * controller item as icon, a 140 by 50 area and an animated arrow. setRecipe places one input and
 * one output slot. draw overlays the arrow, the energy rate, both phase durations and a fixed size
 * label.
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

public class ForgeRecipeCategory extends AbstractRecipeCategory<ForgeRecipe> {

    /**
     * Key shared with the plugin's recipe and catalyst registration for this category.
     */
    public static final RecipeType<ForgeRecipe> TYPE = RecipeType.create("great_storage", "resonance_forge", ForgeRecipe.class);
    private final IDrawableAnimated arrow;

    public ForgeRecipeCategory(IGuiHelper guiHelper) {
        super(TYPE,
                Component.translatable("block.great_storage.resonance_forge_controller"),
                guiHelper.createDrawableItemLike(GreatStorageModItems.RESONANCE_FORGE_CONTROLLER.get()),
                140, 50);
        IDrawableStatic arrowStatic = guiHelper.getRecipeArrowFilled();
        // Built once and shared by all draw calls; it fills from the left over a 70-tick cycle.
        this.arrow = guiHelper.createAnimatedDrawable(arrowStatic, 70, IDrawableAnimated.StartDirection.LEFT, false);
    }

    @Override
    public void setRecipe(IRecipeLayoutBuilder builder, ForgeRecipe recipe, IFocusGroup focuses) {
        // Input and output share one row, leaving the space between them for the arrow at 50,19
        // and the text above and below it.
        builder.addInputSlot(1, 17).setStandardSlotBackground().addItemStack(recipe.input());
        builder.addOutputSlot(119, 17).setOutputSlotBackground().addItemStack(recipe.output());
    }

    @Override
    public void draw(ForgeRecipe recipe, IRecipeSlotsView recipeSlotsView, GuiGraphics g, double mouseX, double mouseY) {
        this.arrow.draw(g, 50, 19);

        Font font = Minecraft.getInstance().font;

        // Energy rate at top
        String energy = recipe.energyPerTick() + " FE/t";
        // A recipe with energyPerTick 60 reads "60 FE/t".
        g.drawString(font, energy, 50, 5, 0xFFCC8844, false);

        // Phase timings at bottom
        float crystalSec = recipe.crystallizeTicks() / 20f;
        float infuseSec = recipe.infuseTicks() / 20f;
        // Each phase is rounded to whole seconds on its own: 600 and 100 ticks give "30s + 5s".
        String phases = String.format("%.0fs + %.0fs", crystalSec, infuseSec);
        g.drawString(font, phases, 40, 40, 0xFF808080, false);

        // Multiblock size indicator
        g.drawString(font, "3x3x3", 100, 40, 0xFF40CCCC, false);
    }
}
