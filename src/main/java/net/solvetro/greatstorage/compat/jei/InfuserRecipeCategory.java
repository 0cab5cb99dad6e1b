/*
 * Lays out Network Infuser recipes for JEI in a 120 by 50 area. The input slot sits at the left
 * and the output at the right. Between them an arrow fills from the left, with the FE rate written
 * above it and the duration below.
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
 * JEI category for the Network Infuser: one crystal in, one core out,
 * an animated arrow with the energy rate above and the time below.
 */
public class InfuserRecipeCategory extends AbstractRecipeCategory<InfuserRecipe> {

    public static final RecipeType<InfuserRecipe> TYPE = RecipeType.create("great_storage", "network_infuser", InfuserRecipe.class);
    private final IDrawableAnimated arrow;

    public InfuserRecipeCategory(IGuiHelper guiHelper) {
        super(TYPE,
                Component.translatable("block.great_storage.network_infuser"),
                guiHelper.createDrawableItemLike(GreatStorageModItems.NETWORK_INFUSER.get()),
                120, 50);
        IDrawableStatic arrowStatic = guiHelper.getRecipeArrowFilled();
        // The arrow fills over 50 ticks and then restarts; it runs at the same speed for every
        // recipe, not at the recipe's real duration.
        this.arrow = guiHelper.createAnimatedDrawable(arrowStatic, 50, IDrawableAnimated.StartDirection.LEFT, false);
    }

    @Override
    public void setRecipe(IRecipeLayoutBuilder builder, InfuserRecipe recipe, IFocusGroup focuses) {
        // Both slots share y 17, so the input, the arrow at y 19 and the output sit in one row.
        builder.addInputSlot(1, 17).setStandardSlotBackground().addItemStack(recipe.input());
        builder.addOutputSlot(99, 17).setOutputSlotBackground().addItemStack(recipe.output());
    }

    @Override
    public void draw(InfuserRecipe recipe, IRecipeSlotsView recipeSlotsView, GuiGraphics g, double mouseX, double mouseY) {
        this.arrow.draw(g, 40, 19);

        Font font = Minecraft.getInstance().font;
        g.drawString(font, recipe.fePerTick() + " FE/t", 40, 5, 0xFFCC8844, false);
        // Converts ticks to whole seconds at 20 ticks each, rounding half up: 200 ticks gives 10s,
        // and 30 ticks (1.5) gives 2s.
        String time = String.format("%.0fs", recipe.ticks() / 20f);
        g.drawString(font, time, 44, 40, 0xFF808080, false);
    }
}
