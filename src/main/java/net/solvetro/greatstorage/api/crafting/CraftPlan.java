/*
 * Holds the result of planning a craft: the requested output and count, one entry per item
 * involved, and whether the plan is feasible.
 */
package net.solvetro.greatstorage.api.crafting;

import java.util.List;

import net.minecraft.world.item.ItemStack;

public record CraftPlan(ItemStack output, long count, List<CraftPlanEntry> entries, boolean feasible) {}
