/*
 * Builds the JEI page for crystal growth basin recipes. The constructor sets the translated title,
 * the basin item as icon, a 130 by 58 area and an animated arrow. setRecipe lays out four item
 * slots from a BasinRecipe. draw then paints the arrow, the duration in seconds and a water hint
 * over that layout.
 */
package net.solvetro.greatstorage.compat.jei;

import mezz.jei.api.gui.builder.IRecipeLayoutBuilder;
import mezz.jei.api.gui.drawable.IDrawableAnimated;
import mezz.jei.api.gui.drawable.IDrawableStatic;
import mezz.jei.api.gui.ingredient.IRecipeSlotsView;
import mezz.jei.api.helpers.IGuiHelper;
import mezz.jei.api.recipe.IFocusGroup;
import mezz.jei.api.recipe.RecipeIngredientRole;
import mezz.jei.api.recipe.RecipeType;
import mezz.jei.api.recipe.category.AbstractRecipeCategory;

import net.solvetro.greatstorage.init.GreatStorageModItems;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public class BasinRecipeCategory extends AbstractRecipeCategory<BasinRecipe> {

    /**
     * Key the plugin uses both to register these recipes and to attach the basin item as their
     * catalyst.
     */
    public static final RecipeType<BasinRecipe> TYPE = RecipeType.create("great_storage", "crystal_growth_basin", BasinRecipe.class);
    private final IDrawableAnimated arrow;

    public BasinRecipeCategory(IGuiHelper guiHelper) {
        super(TYPE,
                Component.translatable("block.great_storage.crystal_growth_basin"),
                guiHelper.createDrawableItemLike(GreatStorageModItems.CRYSTAL_GROWTH_BASIN.get()),
                130, 58);
        IDrawableStatic arrowStatic = guiHelper.getRecipeArrowFilled();
        // Built once in the constructor and reused by every draw call; it fills from the left over
        // a 60-tick cycle.
        this.arrow = guiHelper.createAnimatedDrawable(arrowStatic, 60, IDrawableAnimated.StartDirection.LEFT, false);
    }

    @Override
    public void setRecipe(IRecipeLayoutBuilder builder, BasinRecipe recipe, IFocusGroup focuses) {
        // Input and catalyst sit on the top row with the output at the far right, leaving room for
        // the arrow drawn at 72,7 between them.
        builder.addInputSlot(1, 5).setStandardSlotBackground().addItemStack(recipe.input());
        builder.addSlot(RecipeIngredientRole.CATALYST, 50, 5).addItemStack(recipe.catalyst());
        // A water bucket is added to every recipe whatever its fields hold, as a second catalyst
        // placed below the others.
        builder.addSlot(RecipeIngredientRole.CATALYST, 24, 24).addItemStack(new ItemStack(Items.WATER_BUCKET));
        builder.addOutputSlot(109, 5).setOutputSlotBackground().addItemStack(recipe.output());
    }

    @Override
    public void draw(BasinRecipe recipe, IRecipeSlotsView recipeSlotsView, GuiGraphics g, double mouseX, double mouseY) {
        this.arrow.draw(g, 72, 7);
        Font font = Minecraft.getInstance().font;
        // Ticks become whole seconds with half-up rounding: 1200 ticks gives "60s", and 30 ticks
        // gives 1.5, shown as "2s".
        String time = String.format("%.0fs", recipe.ticks() / 20f);
        g.drawString(font, time, 78, 26, 0xFF808080, false);
        g.drawString(font, "Water below basin", 1, 46, 0xFF6688CC, false);
    }
}
