/*
 * Lets JEI's transfer button fill a crafting terminal grid from a vanilla crafting recipe.
 * transferRecipe first checks each displayed input slot for at least one alternative present in
 * menu slots 10 to 45 or in the network listing, and returns a missing-slots error if any slot
 * fails. When JEI asks for the real transfer, it resolves one item per grid position and sends the
 * nine stacks to the server in a CraftingFillPacket. isAvailable and findBestItem search in the
 * same order: menu slots first, then network items.
 */
package net.solvetro.greatstorage.compat.jei;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javax.annotation.Nullable;

import mezz.jei.api.constants.RecipeTypes;
import mezz.jei.api.gui.ingredient.IRecipeSlotView;
import mezz.jei.api.gui.ingredient.IRecipeSlotsView;
import mezz.jei.api.recipe.RecipeIngredientRole;
import mezz.jei.api.recipe.RecipeType;
import mezz.jei.api.recipe.transfer.IRecipeTransferError;
import mezz.jei.api.recipe.transfer.IRecipeTransferHandler;
import mezz.jei.api.recipe.transfer.IRecipeTransferHandlerHelper;

import net.solvetro.greatstorage.api.storage.StorageStack;
import net.solvetro.greatstorage.network.packet.CraftingFillPacket;
import net.solvetro.greatstorage.storage.channel.ItemStorageKey;
import net.solvetro.greatstorage.world.inventory.CraftingTerminalMenu;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Generic over the menu type, so one class serves each crafting terminal variant; JEI matches an
 * instance to the open menu through getContainerClass and getMenuType.
 */
public class CraftingTerminalRecipeTransferHandler<T extends CraftingTerminalMenu>
        implements IRecipeTransferHandler<T, RecipeHolder<CraftingRecipe>> {

    private final IRecipeTransferHandlerHelper helper;
    private final Class<T> menuClass;
    private final MenuType<T> menuType;

    public CraftingTerminalRecipeTransferHandler(IRecipeTransferHandlerHelper helper, Class<T> menuClass, MenuType<T> menuType) {
        this.helper = helper;
        this.menuClass = menuClass;
        this.menuType = menuType;
    }

    @Override
    public Class<? extends T> getContainerClass() {
        return menuClass;
    }

    @Override
    public Optional<MenuType<T>> getMenuType() {
        return Optional.of(menuType);
    }

    @Override
    public RecipeType<RecipeHolder<CraftingRecipe>> getRecipeType() {
        return RecipeTypes.CRAFTING;
    }

    @Override
    public @Nullable IRecipeTransferError transferRecipe(
            T menu,
            RecipeHolder<CraftingRecipe> recipe,
            IRecipeSlotsView recipeSlots,
            Player player,
            boolean maxTransfer,
            boolean doTransfer) {
        // Validate: every ingredient must be available in inventory + network
        List<IRecipeSlotView> inputSlots = recipeSlots.getSlotViews(RecipeIngredientRole.INPUT);
        List<IRecipeSlotView> missingSlots = new ArrayList<>();

        for (IRecipeSlotView slotView : inputSlots) {
            List<ItemStack> alts = slotView.getItemStacks().toList();
            // Input slots with no displayed stacks are empty grid cells and need nothing.
            if (alts.isEmpty()) continue;

            // Presence is checked per slot, not counted: one matching stack satisfies every slot
            // that accepts it, so a recipe with eight identical inputs passes when a single such
            // item exists.
            boolean found = alts.stream().anyMatch(alt -> isAvailable(menu, alt));
            if (!found) {
                missingSlots.add(slotView);
            }
        }

        if (!missingSlots.isEmpty()) {
            return helper.createUserErrorForMissingSlots(
                    Component.translatable("jei.great_storage.missing_items"), missingSlots);
        }

        // JEI also calls this with doTransfer false to decide whether the button is usable; then
        // only the check above runs and no packet is sent.
        if (doTransfer) {
            // Resolve one concrete item per grid slot
            Map<Integer, Ingredient> ingredientMap = helper.getGuiSlotIndexToIngredientMap(recipe);
            List<ItemStack> resolved = new ArrayList<>(9);
            for (int i = 0; i < 9; i++) {
                Ingredient ingredient = ingredientMap.get(i);
                if (ingredient == null || ingredient.isEmpty()) {
                    resolved.add(ItemStack.EMPTY);
                } else {
                    // Try to find a specific non-empty item for this slot
                    resolved.add(findBestItem(menu, ingredient));
                }
            }
            // Send the resolved grid to the server
            PacketDistributor.sendToServer(new CraftingFillPacket(resolved));
        }

        // A null result tells JEI the transfer is allowed or was carried out.
        return null;
    }

    /**
     * Returns a single-count copy of the first stack in slots 10 to 45 that the ingredient
     * accepts, else a one-item stack of the first accepted network entry, else EMPTY; an EMPTY
     * result leaves that grid cell blank in the packet.
     */
    private static ItemStack findBestItem(CraftingTerminalMenu menu, Ingredient ingredient) {
        // Check inventory
        for (int slotIdx = 10; slotIdx <= 45; slotIdx++) {
            ItemStack inSlot = menu.getSlot(slotIdx).getItem();
            if (!inSlot.isEmpty() && ingredient.test(inSlot)) {
                return inSlot.copyWithCount(1);
            }
        }
        // Fallback: check network
        for (StorageStack<ItemStorageKey> stored : menu.getAllNetworkItems()) {
            ItemStack candidate = stored.resource().toStack(1);
            if (ingredient.test(candidate)) {
                return candidate;
            }
        }
        return ItemStack.EMPTY;
    }

    /**
     * Matches by item alone, so components and counts are ignored; unlike findBestItem it does not
     * use Ingredient.test, and it receives the displayed alternative rather than the ingredient.
     */
    private static boolean isAvailable(CraftingTerminalMenu menu, ItemStack needed) {
        // Check inventory
        for (int slotIdx = 10; slotIdx <= 45; slotIdx++) {
            ItemStack inSlot = menu.getSlot(slotIdx).getItem();
            if (!inSlot.isEmpty() && inSlot.is(needed.getItem())) {
                return true;
            }
        }
        // Check network
        for (StorageStack<ItemStorageKey> stored : menu.getAllNetworkItems()) {
            if (stored.resource().item() == needed.getItem()) {
                return true;
            }
        }
        return false;
    }
}
