/*
 * A crafting CPU block that differs from its parent only in the block entity it creates.
 */
package net.solvetro.greatstorage.block;

import net.solvetro.greatstorage.block.entity.CraftingCPUBlockEntity;
import net.solvetro.greatstorage.init.GreatStorageModBlockEntities;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

public class AdvancedCraftingCPUBlock extends CraftingCPUBlock {

    /**
     * The game calls this for the block's position and state, and each call returns a fresh
     * entity.
     */
    @Override
    public @Nullable BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // Uses the ADVANCED_CRAFTING_CPU entity type with the numbers 2 and 6, where the elite
        // block passes 4 and 8 to the same constructor.
        return new CraftingCPUBlockEntity(
                GreatStorageModBlockEntities.ADVANCED_CRAFTING_CPU.get(), pos, state, 2, 6);
    }
}
