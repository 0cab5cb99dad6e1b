/*
 * Describes a recipe as a list of input stacks and one or more output stacks.
 */
package net.solvetro.greatstorage.api.crafting;

import java.util.List;

import net.minecraft.core.NonNullList;
import net.minecraft.world.item.ItemStack;

public interface ICraftingPattern {

    NonNullList<ItemStack> getInputs();

    ItemStack getOutput();

    /**
     * Wraps the single getOutput stack in a one-element list; patterns with several outputs can
     * override this.
     */
    default List<ItemStack> getOutputs() {
        return List.of(getOutput());
    }

    default boolean isValid() {
        return !getOutput().isEmpty();
    }

    /**
     * Output per craft, which CraftingJob.getRequestedOutput multiplies by the craft count.
     */
    default int getOutputCount() {
        return getOutput().getCount();
    }

    default boolean isProcess() {
        return false;
    }

    /**
     * Returns null by default, meaning the pattern reports no source.
     */
    default ICraftingPatternSource getSource() {
        return null;
    }
}
