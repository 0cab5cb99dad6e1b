/*
 * Holds one forge recipe's input, output, two phase durations and energy rate.
 */
package net.solvetro.greatstorage.compat.jei;

import net.minecraft.world.item.ItemStack;

public record ForgeRecipe(ItemStack input, ItemStack output, int crystallizeTicks, int infuseTicks, int energyPerTick) {
}
