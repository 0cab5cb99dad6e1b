// Stand-in for the Jade API: what the player looks at (block, block entity, hit).
package snownee.jade.api;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.HitResult;

public interface BlockAccessor {
    BlockState getBlockState();

    @Nullable
    BlockEntity getBlockEntity();

    BlockPos getPosition();

    Direction getSide();

    HitResult getHitResult();
}
