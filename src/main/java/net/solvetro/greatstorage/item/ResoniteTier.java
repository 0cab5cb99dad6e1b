/*
 * Defines one shared tool tier whose repair ingredient is the mod's resonite ingot, fetched
 * through a supplier so the item is looked up only when the ingredient is requested, not when this
 * class loads.
 */
package net.solvetro.greatstorage.item;

import net.solvetro.greatstorage.init.GreatStorageModItems;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.item.Tier;
import net.minecraft.world.item.crafting.Ingredient;
import net.neoforged.neoforge.common.SimpleTier;

public final class ResoniteTier {
    public static final Tier INSTANCE = new SimpleTier(
            BlockTags.INCORRECT_FOR_NETHERITE_TOOL,
            2031,
            9.0F,
            4.0F,
            18,
            () -> Ingredient.of(GreatStorageModItems.RESONITE_INGOT.get()));

    private ResoniteTier() {
    }
}
