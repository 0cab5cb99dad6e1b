/*
 * Holds one basin recipe's input, catalyst, output and duration in ticks.
 */
package net.solvetro.greatstorage.compat.jei;

import net.minecraft.world.item.ItemStack;

public record BasinRecipe(ItemStack input, ItemStack catalyst, ItemStack output, int ticks) {
}
