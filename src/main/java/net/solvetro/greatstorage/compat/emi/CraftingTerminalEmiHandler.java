/*
 * Lets EMI fill the 3×3 grid of a crafting terminal from a vanilla crafting recipe. supportsRecipe
 * accepts only recipes in the crafting category that are backed by a CraftingRecipe. canCraft
 * requires a source for every non-empty ingredient. craft lays the ingredients out and resolves
 * each one through findBestItem, which takes a single-count copy from menu slots 10..45 first and
 * from the network's items second. The filled grid goes to the server as one CraftingFillPacket.
 */
package net.solvetro.greatstorage.compat.emi;

import dev.emi.emi.api.recipe.EmiPlayerInventory;
import dev.emi.emi.api.recipe.EmiRecipe;
import dev.emi.emi.api.recipe.VanillaEmiRecipeCategories;
import dev.emi.emi.api.recipe.handler.EmiCraftContext;
import dev.emi.emi.api.recipe.handler.EmiRecipeHandler;

import java.util.ArrayList;
import java.util.Arrays;

import net.solvetro.greatstorage.api.storage.StorageStack;
import net.solvetro.greatstorage.network.packet.CraftingFillPacket;
import net.solvetro.greatstorage.storage.channel.ItemStorageKey;
import net.solvetro.greatstorage.world.inventory.CraftingTerminalMenu;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.core.NonNullList;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.ShapedRecipe;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * 點配方 → 自動把 3×3 網格填入湊得齊的材料（每格一件）。
 *
 * <p>邏輯：讀配方 grid（shaped 保留形狀 / 其餘依序上 3×3），對每個
 * 原料在菜單 10..45 槽位 + 網絡存儲裡找符合項（存儲裡存在即可），
 * 找到就把「單件」放進對應格。最後只發一個包讓服務端把格子裝好。
 */
public class CraftingTerminalEmiHandler<T extends CraftingTerminalMenu> implements EmiRecipeHandler<T> {

    @Override
    public EmiPlayerInventory getInventory(AbstractContainerScreen<T> screen) {
        // EMI sees only the player's own inventory, not the network's contents.
        return new EmiPlayerInventory(Minecraft.getInstance().player);
    }

    @Override
    public boolean supportsRecipe(EmiRecipe recipe) {
        if (recipe.getCategory() != VanillaEmiRecipeCategories.CRAFTING) return false;
        RecipeHolder<?> backing = recipe.getBackingRecipe();
        // A crafting-category recipe with no backing recipe, or a backing recipe that is not a
        // CraftingRecipe, is rejected.
        return backing != null && backing.value() instanceof CraftingRecipe;
    }

    @Override
    public boolean canCraft(EmiRecipe recipe, EmiCraftContext<T> context) {
        CraftingRecipe cr = craftingRecipe(recipe);
        if (cr == null) return false;
        T menu = context.getScreenHandler();
        // Each ingredient is checked on its own, and the same source item can satisfy several
        // ingredients.
        for (Ingredient ing : cr.getIngredients()) {
            if (ing.isEmpty()) continue;
            // A single missing non-empty ingredient makes the whole recipe uncraftable.
            if (findBestItem(menu, ing).isEmpty()) return false;
        }
        return true;
    }

    @Override
    public boolean craft(EmiRecipe recipe, EmiCraftContext<T> context) {
        CraftingRecipe cr = craftingRecipe(recipe);
        if (cr == null) return false;
        T menu = context.getScreenHandler();

        // 9 格 grid（index 0..8，行優先）
        ItemStack[] grid = new ItemStack[9];
        // Cells that no ingredient reaches stay EMPTY rather than null before the list is sent.
        Arrays.fill(grid, ItemStack.EMPTY);

        if (cr instanceof ShapedRecipe shaped) {
            int w = shaped.getWidth();
            int h = shaped.getHeight();
            NonNullList<Ingredient> ings = shaped.getIngredients();
            for (int row = 0; row < h && row < 3; row++) {
                for (int col = 0; col < w && col < 3; col++) {
                    // Ingredients are stored row-major with the recipe's own width, and then
                    // remapped onto width 3. For a 2×2 recipe, row 1, col 1 reads index 3 and
                    // writes grid cell 4.
                    Ingredient ing = ings.get(row * w + col);
                    if (!ing.isEmpty()) {
                        // If no source is found this writes EMPTY, so the cell is left blank
                        // instead of failing the craft.
                        grid[row * 3 + col] = findBestItem(menu, ing);
                    }
                }
            }
        } else {
            // 非 shaped：從 index 0 起依序填 3×3
            NonNullList<Ingredient> ings = cr.getIngredients();
            int slot = 0;
            for (Ingredient ing : ings) {
                // Ingredients past the ninth are dropped.
                if (slot >= 9) break;
                if (!ing.isEmpty()) {
                    grid[slot] = findBestItem(menu, ing);
                }
                // Empty ingredients still use up a cell, so the ingredients keep their positions.
                slot++;
            }
        }

        // One packet holds all nine cells. A true result is returned whether or not every cell was
        // found.
        PacketDistributor.sendToServer(new CraftingFillPacket(new ArrayList<>(Arrays.asList(grid))));
        return true;
    }

    private static CraftingRecipe craftingRecipe(EmiRecipe recipe) {
        RecipeHolder<?> backing = recipe.getBackingRecipe();
        // Returns null for anything that is not a CraftingRecipe. Both entry points treat null as
        // failure.
        return (backing != null && backing.value() instanceof CraftingRecipe cr) ? cr : null;
    }

    /** 從菜單槽位或網絡存儲裡找可用於 ingredient 的單件（優先槽位）。 */
    private static ItemStack findBestItem(CraftingTerminalMenu menu, Ingredient ingredient) {
        // 1. 菜單槽位 10..45
        for (int slotIdx = 10; slotIdx <= 45; slotIdx++) {
            // Slot items are only copied here; the menu itself is not changed.
            ItemStack inSlot = menu.getSlot(slotIdx).getItem();
            if (!inSlot.isEmpty() && ingredient.test(inSlot)) {
                // The result is a count-1 copy, whatever the slot holds.
                return inSlot.copyWithCount(1);
            }
        }
        // 2. 網絡存儲（存在即可）
        for (StorageStack<ItemStorageKey> stored : menu.getAllNetworkItems()) {
            // Only the stored key is tested; the stored amount is not checked, matching "exists in
            // storage" in the class comment.
            ItemStack candidate = stored.resource().toStack(1);
            if (ingredient.test(candidate)) {
                return candidate;
            }
        }
        return ItemStack.EMPTY;
    }
}
