/*
 * Splits one item's requirement in a craft plan into stock already available, amount to craft and
 * amount missing; totalNeeded adds all three.
 */
package net.solvetro.greatstorage.api.crafting;

import net.minecraft.world.item.ItemStack;

public record CraftPlanEntry(ItemStack item, long available, long toCraft, long missing) {
    public long totalNeeded() { return available + toCraft + missing; }
}
