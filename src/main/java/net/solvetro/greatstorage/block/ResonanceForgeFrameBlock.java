/*
 * Frame block of the forge multiblock, with its own FORMED flag that starts false. After
 * placement, and again after real removal, it asks every forge controller within 2 blocks on each
 * axis to recheck its structure. On removal it splits the frame's old network only when that
 * network is still registered, because a controller recheck may already have replaced it.
 */
package net.solvetro.greatstorage.block;

import com.mojang.serialization.MapCodec;

import net.solvetro.greatstorage.api.network.INetwork;
import net.solvetro.greatstorage.block.entity.ResonanceForgeControllerBlockEntity;
import net.solvetro.greatstorage.block.entity.ResonanceForgeFrameBlockEntity;
import net.solvetro.greatstorage.network.Network;
import net.solvetro.greatstorage.network.NetworkManager;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.material.MapColor;

import org.jetbrains.annotations.Nullable;

/**
 * 共鸣锻炉结构方块。放置或拆除时让 2 格内的锻炉控制器重新检查结构。
 */
public class ResonanceForgeFrameBlock extends BaseEntityBlock {

    /**
     * A separate property object from the controller's FORMED, although both use the name
     * "formed".
     */
    public static final BooleanProperty FORMED = BooleanProperty.create("formed");

    public ResonanceForgeFrameBlock() {
        super(BlockBehaviour.Properties.of()
                .mapColor(MapColor.METAL)
                .strength(5.0f, 6.0f)
                .sound(SoundType.METAL));
        registerDefaultState(this.stateDefinition.any().setValue(FORMED, false));
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return MapCodec.unit(this);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FORMED);
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.MODEL;
    }

    @Override
    public @Nullable BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new ResonanceForgeFrameBlockEntity(pos, state);
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
        super.setPlacedBy(level, pos, state, placer, stack);
        if (!level.isClientSide) {
            // Only the server rechecks; the client never runs structure logic.
            recheckControllers(level, pos);
        }
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        if (state.is(newState.getBlock())) {
            super.onRemove(state, level, pos, newState, movedByPiston);
            return;
        }
        // The network is captured before super.onRemove drops the block entity, because afterwards
        // it can no longer be read from this position.
        INetwork network = level.getBlockEntity(pos) instanceof ResonanceForgeFrameBlockEntity frame ? frame.getNetwork() : null;
        super.onRemove(state, level, pos, newState, movedByPiston);
        // Runs after super.onRemove, so the controllers recheck with this frame's block entity
        // already removed.
        recheckControllers(level, pos);
        // 控制器若因结构解体已重建网络，旧网络不再注册，不再重复重建
        if (network instanceof Network net && NetworkManager.get().getNetwork(net.getId()) == net) {
            NetworkManager.get().splitNetwork(level, net);
        }
    }

    /** The controller sits at most 2 blocks from any frame of its 3x3x3 structure. */
    private static void recheckControllers(Level level, BlockPos pos) {
        // Scans a 5x5x5 cube, 125 positions including the frame itself. A frame at a back corner
        // of a structure whose controller is at the front-face centre is 1, 1 and 2 blocks away on
        // the three axes, so a range of 2 covers every frame. Each controller found in range is
        // rechecked.
        for (int dx = -2; dx <= 2; dx++) {
            for (int dy = -2; dy <= 2; dy++) {
                for (int dz = -2; dz <= 2; dz++) {
                    if (level.getBlockEntity(pos.offset(dx, dy, dz)) instanceof ResonanceForgeControllerBlockEntity forge) {
                        forge.checkStructure();
                    }
                }
            }
        }
    }
}
