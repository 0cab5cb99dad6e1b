package net.solvetro.greatstorage.compat.mekanism;

import mekanism.api.chemical.ChemicalStack;

import net.solvetro.greatstorage.item.FilterPhantomItem;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;

/**
 * Helper for rendering Mekanism chemicals stored in phantom items.
 */
public class MekanismPhantomRenderer {

    /**
     * Get the color tint of a chemical from phantom item NBT.
     */
    public static int getChemicalTint(ItemStack phantomStack) {
        CompoundTag tag = FilterPhantomItem.getChemicalTag(phantomStack);
        if (tag == null) {
            return 0xFFFFFF;
        }

        ChemicalStack stack = MekanismJeiHelper.fromNbt(tag);
        if (stack != null && !stack.isEmpty()) {
            return stack.getChemical().getTint();
        }

        return 0xFFFFFF;
    }

    /**
     * Get the display name of a chemical from phantom item NBT.
     */
    public static String getChemicalName(ItemStack phantomStack) {
        CompoundTag tag = FilterPhantomItem.getChemicalTag(phantomStack);
        if (tag == null) {
            return "";
        }

        String name = MekanismJeiHelper.getChemicalName(tag);
        return name != null ? name : "";
    }

}
