/*
 * Lets JEI's transfer button on a Stonecutting recipe fill the Pattern Encoder menu. JEI matches
 * this handler by the menu class, menu type and recipe type it reports, then calls transferRecipe.
 * Only when doTransfer is set does the client build a nine-slot grid with the recipe's first input
 * in slot 0, copy the result, and send both to the server in a PatternEncoderFillPacket.
 */
package net.solvetro.greatstorage.compat.jei;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import javax.annotation.Nullable;

import mezz.jei.api.constants.RecipeTypes;
import mezz.jei.api.gui.ingredient.IRecipeSlotsView;
import mezz.jei.api.recipe.RecipeType;
import mezz.jei.api.recipe.transfer.IRecipeTransferError;
import mezz.jei.api.recipe.transfer.IRecipeTransferHandler;
import mezz.jei.api.recipe.transfer.IRecipeTransferHandlerHelper;

import net.solvetro.greatstorage.init.GreatStorageModMenus;
import net.solvetro.greatstorage.network.packet.PatternEncoderFillPacket;
import net.solvetro.greatstorage.world.inventory.PatternEncoderMenu;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.StonecutterRecipe;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * JEI recipe transfer for Stonecutting recipes into the Pattern Encoder.
 */
public class PatternEncoderStonecutterTransferHandler implements IRecipeTransferHandler<PatternEncoderMenu, RecipeHolder<StonecutterRecipe>> {

    public PatternEncoderStonecutterTransferHandler(IRecipeTransferHandlerHelper helper) {
    }

    @Override
    public Class<? extends PatternEncoderMenu> getContainerClass() {
        return PatternEncoderMenu.class;
    }

    @Override
    public Optional<MenuType<PatternEncoderMenu>> getMenuType() {
        return Optional.of(GreatStorageModMenus.PATTERN_ENCODER.get());
    }

    @Override
    public RecipeType<RecipeHolder<StonecutterRecipe>> getRecipeType() {
        return RecipeTypes.STONECUTTING;
    }

    /**
     * Always returns null, which JEI reads as no error, so the transfer is offered for every
     * stonecutting recipe and maxTransfer is not consulted. A recipe with no ingredients still
     * sends a grid of nine empty stacks along with its result.
     */
    @Override
    @Nullable
    public IRecipeTransferError transferRecipe(PatternEncoderMenu menu, RecipeHolder<StonecutterRecipe> recipe,
                                                IRecipeSlotsView recipeSlots, Player player,
                                                boolean maxTransfer, boolean doTransfer) {
        if (doTransfer) {
            List<Ingredient> ingredients = recipe.value().getIngredients();
            ItemStack input = ingredients.isEmpty() ? ItemStack.EMPTY : firstItem(ingredients.get(0));
            List<ItemStack> grid = new ArrayList<>(Collections.nCopies(9, ItemStack.EMPTY));
            grid.set(0, input);
            ItemStack result = recipe.value().getResultItem(player.registryAccess()).copy();
            PacketDistributor.sendToServer(new PatternEncoderFillPacket(1, grid, result));
        }
        return null;
    }

    /**
     * Picks the first item an ingredient lists, as a single item with count 1. It returns an empty
     * stack for a null ingredient, an empty ingredient or an empty item list.
     */
    private static ItemStack firstItem(@Nullable Ingredient ingredient) {
        if (ingredient == null || ingredient.isEmpty()) return ItemStack.EMPTY;
        ItemStack[] items = ingredient.getItems();
        return items.length > 0 ? items[0].copyWithCount(1) : ItemStack.EMPTY;
    }
}
