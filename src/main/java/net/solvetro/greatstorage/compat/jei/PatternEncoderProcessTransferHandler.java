/*
 * Turns any JEI recipe into a process pattern in the Pattern Encoder. transferRecipe gathers the
 * input and output slots through collect, which resolves each slot to one stack and merges
 * repeats. Fluids become phantom filter items and Mekanism chemicals become chemical phantoms. If
 * any slot cannot be used, or either side ends up empty, JEI gets a user error marking the failing
 * slots. Otherwise the real transfer sends three packets that fill the grid and all three output
 * slots.
 */
package net.solvetro.greatstorage.compat.jei;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;

import javax.annotation.Nullable;

import mezz.jei.api.gui.ingredient.IRecipeSlotView;
import mezz.jei.api.gui.ingredient.IRecipeSlotsView;
import mezz.jei.api.ingredients.ITypedIngredient;
import mezz.jei.api.recipe.RecipeIngredientRole;
import mezz.jei.api.recipe.transfer.IRecipeTransferError;
import mezz.jei.api.recipe.transfer.IRecipeTransferHandlerHelper;
import mezz.jei.api.recipe.transfer.IUniversalRecipeTransferHandler;

import net.solvetro.greatstorage.compat.mekanism.MekanismJeiHelper;
import net.solvetro.greatstorage.init.GreatStorageModMenus;
import net.solvetro.greatstorage.item.FilterPhantomItem;
import net.solvetro.greatstorage.network.packet.PatternEncoderFillPacket;
import net.solvetro.greatstorage.network.packet.PatternEncoderSetSlotPacket;
import net.solvetro.greatstorage.world.inventory.PatternEncoderMenu;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.ItemStack;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * JEI recipe transfer for any recipe into the Pattern Encoder as a process pattern (mode 3).
 * Inputs fill the 3x3 grid (equal items merged), outputs go to the result slot and the
 * two extra output slots. Fluids become phantom filter items.
 */
public class PatternEncoderProcessTransferHandler implements IUniversalRecipeTransferHandler<PatternEncoderMenu> {

    /**
     * Caps on distinct entries, matching the nine grid cells and the three output slots that the
     * packets fill.
     */
    private static final int MAX_INPUTS = 9;
    private static final int MAX_OUTPUTS = 3;

    private final IRecipeTransferHandlerHelper helper;

    public PatternEncoderProcessTransferHandler(IRecipeTransferHandlerHelper helper) {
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
    @Nullable
    public IRecipeTransferError transferRecipe(PatternEncoderMenu menu, Object recipe,
                                                IRecipeSlotsView recipeSlots, Player player,
                                                boolean maxTransfer, boolean doTransfer) {
        // Shared by both collect calls, so unusable inputs and outputs are reported together.
        List<IRecipeSlotView> unusable = new ArrayList<>();
        List<ItemStack> inputs = collect(recipeSlots.getSlotViews(RecipeIngredientRole.INPUT), MAX_INPUTS, unusable);
        List<ItemStack> outputs = collect(recipeSlots.getSlotViews(RecipeIngredientRole.OUTPUT), MAX_OUTPUTS, unusable);

        // Checked even when doTransfer is false, so JEI shows the error before the player clicks.
        if (!unusable.isEmpty() || inputs.isEmpty() || outputs.isEmpty()) {
            return helper.createUserErrorForMissingSlots(
                    Component.translatable("jei.great_storage.process_pattern_unsupported"), unusable);
        }

        if (doTransfer) {
            // Padded so every cell gets a stack: two merged inputs become two stacks followed by
            // seven empties.
            List<ItemStack> grid = new ArrayList<>(inputs);
            while (grid.size() < 9) grid.add(ItemStack.EMPTY);
            PacketDistributor.sendToServer(new PatternEncoderFillPacket(PatternEncoderMenu.MODE_PROCESS, grid, outputs.get(0)));
            // Both extra output slots are always written, with an empty stack when the recipe has
            // fewer outputs.
            PacketDistributor.sendToServer(new PatternEncoderSetSlotPacket(PatternEncoderMenu.SLOT_PROC_OUT2,
                    outputs.size() > 1 ? outputs.get(1) : ItemStack.EMPTY));
            PacketDistributor.sendToServer(new PatternEncoderSetSlotPacket(PatternEncoderMenu.SLOT_PROC_OUT3,
                    outputs.size() > 2 ? outputs.get(2) : ItemStack.EMPTY));
        }
        return null;
    }

    /**
     * Resolves each slot to one stack, merging equal items. Slots that hold something that
     * cannot be put in a pattern, or that do not fit in {@code max} entries, go to {@code unusable}.
     */
    private static List<ItemStack> collect(List<IRecipeSlotView> slots, int max, List<IRecipeSlotView> unusable) {
        List<ItemStack> result = new ArrayList<>();
        for (IRecipeSlotView slot : slots) {
            // Slots with no ingredients at all are skipped rather than flagged.
            if (slot.getAllIngredients().findAny().isEmpty()) continue;
            ItemStack stack = resolve(slot);
            if (stack.isEmpty()) {
                unusable.add(slot);
                continue;
            }
            // Phantoms are never merged, so two fluid slots stay separate entries. Equal items
            // with equal components add their counts: four slots of one cobblestone each give a
            // single entry of four. Merging still works once max is reached, so only a new
            // distinct stack can overflow.
            ItemStack same = FilterPhantomItem.isPhantom(stack) ? null : result.stream()
                    .filter(s -> ItemStack.isSameItemSameComponents(s, stack))
                    .findFirst().orElse(null);
            if (same != null) {
                // grow changes the listed stack in place; toStack made it a copy, so JEI's own
                // stacks are not altered.
                same.grow(stack.getCount());
            } else if (result.size() < max) {
                result.add(stack);
            } else {
                unusable.add(slot);
            }
        }
        return result;
    }

    /** The ingredient JEI shows in the slot (else the first usable one) as an item stack. */
    private static ItemStack resolve(IRecipeSlotView slot) {
        // The displayed ingredient comes first, so the chosen variant matches what JEI shows. The
        // stream is lazy and stops at the first non-empty conversion, falling back through the
        // slot's other ingredients.
        return Stream.concat(slot.getDisplayedIngredient().stream(), slot.getAllIngredients())
                .map(PatternEncoderProcessTransferHandler::toStack)
                .filter(s -> !s.isEmpty())
                .findFirst()
                .orElse(ItemStack.EMPTY);
    }

    private static ItemStack toStack(ITypedIngredient<?> typed) {
        Object ingredient = typed.getIngredient();
        if (ingredient instanceof ItemStack stack && !stack.isEmpty()) {
            return stack.copy();
        }
        if (ingredient instanceof FluidStack fluid && !fluid.isEmpty()) {
            return FilterPhantomItem.forFluid(fluid.copy());
        }
        // Anything that is neither an item nor a fluid ends up as a chemical phantom or as an
        // empty stack.
        return chemicalPhantom(typed);
    }

    /** A Mekanism chemical (when Mekanism is loaded) as a chemical phantom; anything else as an empty stack. */
    static ItemStack chemicalPhantom(ITypedIngredient<?> ingredient) {
        // The mod check runs first, so the Mekanism helper is only called when Mekanism is loaded.
        return ModList.get().isLoaded("mekanism") && MekanismJeiHelper.isChemical(ingredient)
                ? FilterPhantomItem.forChemicalTag(MekanismJeiHelper.getChemicalNbt(ingredient)) : ItemStack.EMPTY;
    }
}
