/*
 * A pattern provider block that differs from its parent only in the block entity it creates.
 */
package net.solvetro.greatstorage.block;

import net.solvetro.greatstorage.block.entity.PatternProviderBlockEntity;
import net.solvetro.greatstorage.init.GreatStorageModBlockEntities;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.jetbrains.annotations.Nullable;

public class AdvancedPatternProviderBlock extends PatternProviderBlock {

    /**
     * The game calls this for the block's position and state, and each call returns a fresh
     * entity.
     */
    @Override
    public @Nullable BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // Resolves the ADVANCED_PATTERN_PROVIDER type through get() and passes 18 as the last
        // argument, where the elite block passes 27.
        return new PatternProviderBlockEntity(
                GreatStorageModBlockEntities.ADVANCED_PATTERN_PROVIDER.get(), pos, state, 18);
    }
}
