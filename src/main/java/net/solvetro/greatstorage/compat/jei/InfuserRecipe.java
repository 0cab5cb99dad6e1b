package net.solvetro.greatstorage.compat.jei;

import net.minecraft.world.item.ItemStack;

/**
 * JEI recipe entry for the Network Infuser.
 *
 * @param input     the crystal put into the infuser
 * @param output    the core it becomes
 * @param fePerTick FE consumed per tick while infusing
 * @param ticks     base infusion time in ticks
 */
public record InfuserRecipe(ItemStack input, ItemStack output, int fePerTick, int ticks) {}
