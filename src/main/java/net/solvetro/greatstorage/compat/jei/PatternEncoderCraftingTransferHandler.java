/*
 * Turns a JEI crafting recipe into a ghost layout for the Pattern Encoder in crafting mode. JEI
 * calls transferRecipe with doTransfer false to check a transfer and true to carry it out. This
 * handler never reports an error, and only the true call does any work. On that call it walks the
 * nine grid positions, picks one display item per ingredient through pickItem, and sends the grid
 * to the server in a fill packet with an empty result.
 */
package net.solvetro.greatstorage.compat.jei;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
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
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * JEI recipe transfer for crafting recipes into the Pattern Encoder (crafting mode).
 * The grid holds ghost items, so nothing has to be available; the server
 * works out the result from the grid.
 */
public class PatternEncoderCraftingTransferHandler implements IRecipeTransferHandler<PatternEncoderMenu, RecipeHolder<CraftingRecipe>> {

    /**
     * JEI-supplied helper, used here only to map the recipe's ingredients to grid positions.
     */
    private final IRecipeTransferHandlerHelper helper;

    public PatternEncoderCraftingTransferHandler(IRecipeTransferHandlerHelper helper) {
        this.helper = helper;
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
    public RecipeType<RecipeHolder<CraftingRecipe>> getRecipeType() {
        return RecipeTypes.CRAFTING;
    }

    @Override
    @Nullable
    public IRecipeTransferError transferRecipe(PatternEncoderMenu menu, RecipeHolder<CraftingRecipe> recipe,
                                                IRecipeSlotsView recipeSlots, Player player,
                                                boolean maxTransfer, boolean doTransfer) {
        if (doTransfer) {
            // Positions that have no ingredient are absent from the map, so get returns null for
            // them and pickItem turns that null into an empty stack.
            Map<Integer, Ingredient> ingredientMap = helper.getGuiSlotIndexToIngredientMap(recipe);
            List<ItemStack> grid = new ArrayList<>(9);
            for (int i = 0; i < 9; i++) {
                grid.add(pickItem(menu, ingredientMap.get(i)));
            }
            // Empty result: the server recomputes it from the grid
            PacketDistributor.sendToServer(new PatternEncoderFillPacket(PatternEncoderMenu.MODE_CRAFTING, grid, ItemStack.EMPTY));
        }
        // Null means no error, so the transfer is always offered. maxTransfer is never read, and
        // nothing is taken out of the player's slots, since only one-item copies are sent.
        return null;
    }

    /** One item of the ingredient, preferring a variant the player carries. */
    private static ItemStack pickItem(PatternEncoderMenu menu, @Nullable Ingredient ingredient) {
        if (ingredient == null || ingredient.isEmpty()) return ItemStack.EMPTY;
        // Returns a one-item copy of the first stack in these menu slots that the ingredient
        // accepts. A tag ingredient such as any planks therefore picks the variant the player
        // already holds, and the slot itself is left untouched.
        for (int slotIdx = PatternEncoderMenu.SLOT_INV; slotIdx < PatternEncoderMenu.SLOT_HOTBAR + 9; slotIdx++) {
            ItemStack inSlot = menu.getSlot(slotIdx).getItem();
            if (!inSlot.isEmpty() && ingredient.test(inSlot)) {
                return inSlot.copyWithCount(1);
            }
        }
        // Fallback when nothing carried matches: the first listed variant, or empty if the
        // ingredient lists none.
        ItemStack[] items = ingredient.getItems();
        return items.length > 0 ? items[0].copyWithCount(1) : ItemStack.EMPTY;
    }
}
