/*
 * Holds crafting patterns and runs jobs from them: it reports patterns and craftable items, plans
 * or requests a craft of a stack and count, and lists and cancels active jobs by id.
 */
package net.solvetro.greatstorage.api.crafting;

import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.world.item.ItemStack;

public interface ICraftingComponent {

    List<ICraftingPattern> getPatterns();

    List<ItemStack> getCraftableItems();

    boolean canCraft(ItemStack stack);

    boolean hasPattern(ItemStack stack);

    /**
     * Null means no job was created for this request.
     */
    @Nullable
    CraftingJob requestCraft(ItemStack stack, long count);

    List<CraftingJob> getActiveJobs();

    void cancelJob(UUID jobId);

    /**
     * Does nothing unless an implementer overrides it.
     */
    default void registerExistingJob(CraftingJob job) {}

    @Nullable
    CraftPlan planCraft(ItemStack stack, long count);

    long calculateMaxCraftable(ItemStack stack);
}
