package net.solvetro.greatstorage.compat.mekanism;

import javax.annotation.Nullable;

import mekanism.api.chemical.ChemicalStack;
import mekanism.client.recipe_viewer.jei.MekanismJEI;

import mezz.jei.api.ingredients.ITypedIngredient;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;

/**
 * Helper class for converting between Mekanism ChemicalStack and NBT for JEI integration.
 */
public class MekanismJeiHelper {

    /**
     * Check if a JEI ingredient is a Mekanism Chemical.
     */
    public static boolean isChemical(ITypedIngredient<?> ingredient) {
        return ingredient.getType().equals(MekanismJEI.TYPE_CHEMICAL);
    }

    /**
     * Extract NBT data from a JEI chemical ingredient.
     * @return NBT CompoundTag representing the chemical, or null if not a chemical
     */
    @Nullable
    public static CompoundTag getChemicalNbt(ITypedIngredient<?> ingredient) {
        if (!isChemical(ingredient)) {
            return null;
        }
        ChemicalStack chemical = (ChemicalStack) ingredient.getIngredient();
        return (CompoundTag) ChemicalStack.CODEC.encodeStart(NbtOps.INSTANCE, chemical).result().orElse(null);
    }

    /**
     * Convert NBT back to a ChemicalStack.
     * @return ChemicalStack instance, or null if invalid
     */
    @Nullable
    public static ChemicalStack fromNbt(CompoundTag tag) {
        return ChemicalStack.CODEC.parse(NbtOps.INSTANCE, tag).result().orElse(null);
    }

    /**
     * Get the display name of a chemical from NBT.
     */
    @Nullable
    public static String getChemicalName(CompoundTag tag) {
        ChemicalStack stack = fromNbt(tag);
        return stack != null ? stack.getTextComponent().getString() : null;
    }
}
