// Stand-in for the Jade API (host side): a block accessor built from a block state, block entity and hit.
package snownee.jade.api.standin;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import snownee.jade.api.BlockAccessor;

public record SimpleBlockAccessor(BlockState blockState, @Nullable BlockEntity blockEntity, BlockHitResult hitResult)
        implements BlockAccessor {
    @Override
    public BlockState getBlockState() {
        return blockState;
    }

    @Override
    @Nullable
    public BlockEntity getBlockEntity() {
        return blockEntity;
    }

    @Override
    public BlockPos getPosition() {
        return hitResult.getBlockPos();
    }

    @Override
    public Direction getSide() {
        return hitResult.getDirection();
    }

    @Override
    public BlockHitResult getHitResult() {
        return hitResult;
    }
}
