package net.solvetro.greatstorage.compat.jei;

import net.minecraft.world.item.ItemStack;

/**
 * JEI recipe entry for the Resonite Synthesizer.
 *
 * @param seed          the seed input
 * @param deepslate     the deepslate input
 * @param output        the output stack
 * @param energyPerTick FE consumed per tick while synthesizing
 * @param ticks         total synthesis time in ticks
 */
public record SynthesizerRecipe(ItemStack seed, ItemStack deepslate, ItemStack output,
                                 int energyPerTick, int ticks) {}
