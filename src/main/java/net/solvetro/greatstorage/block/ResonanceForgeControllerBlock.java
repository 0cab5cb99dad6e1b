/*
 * Controller of a 3x3x3 multiblock: it faces the player who placed it and starts unformed. On the
 * server it asks its block entity to check the structure after placement and after every neighbour
 * change. Right-clicking opens the block entity's menu and sends the position to the client. When
 * the block is really removed, it marks the block entity as removing, drops its contents and
 * passes its network to NetworkManager.splitNetwork.
 */
package net.solvetro.greatstorage.block;

import com.mojang.serialization.MapCodec;

import net.solvetro.greatstorage.api.network.INetwork;
import net.solvetro.greatstorage.block.entity.ResonanceForgeControllerBlockEntity;
import net.solvetro.greatstorage.network.NetworkManager;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.DirectionProperty;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.phys.BlockHitResult;

import org.jetbrains.annotations.Nullable;

/**
 * 共鸣锻炉控制器 - 3x3x3 多方块结构正面中心。
 * 放置和相邻方块变化时检查结构；结构方块的变化由 ResonanceForgeFrameBlock 通知。
 */
public class ResonanceForgeControllerBlock extends BaseEntityBlock {

    public static final DirectionProperty FACING = BlockStateProperties.HORIZONTAL_FACING;
    /**
     * Starts false; nothing in this class writes it.
     */
    public static final BooleanProperty FORMED = BooleanProperty.create("formed");

    public ResonanceForgeControllerBlock() {
        super(BlockBehaviour.Properties.of()
                .mapColor(MapColor.METAL)
                .strength(5.0f, 6.0f)
                .sound(SoundType.METAL));
        registerDefaultState(this.stateDefinition.any()
                .setValue(FACING, Direction.NORTH)
                .setValue(FORMED, false));
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return MapCodec.unit(this);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, FORMED);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // getHorizontalDirection is the way the player is looking. A player looking north places a
        // controller facing south, toward them.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.MODEL;
    }

    @Override
    public @Nullable BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new ResonanceForgeControllerBlockEntity(pos, state);
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
        super.setPlacedBy(level, pos, state, placer, stack);
        // Runs only for placement by an entity, so a controller placed into a finished frame
        // checks right away instead of waiting for a neighbour update.
        if (!level.isClientSide && level.getBlockEntity(pos) instanceof ResonanceForgeControllerBlockEntity forge) {
            forge.checkStructure();
        }
    }

    @Override
    protected void neighborChanged(BlockState state, Level level, BlockPos pos, Block neighborBlock, BlockPos neighborPos,
            boolean movedByPiston) {
        // Any neighbour change triggers a full check. Frame blocks further from the controller
        // reach it through ResonanceForgeFrameBlock.recheckControllers instead.
        if (!level.isClientSide && level.getBlockEntity(pos) instanceof ResonanceForgeControllerBlockEntity forge) {
            forge.checkStructure();
        }
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hitResult) {
        // The menu opens only on the server. The buffer written here must match what the
        // client-side menu constructor reads.
        if (!level.isClientSide && level.getBlockEntity(pos) instanceof ResonanceForgeControllerBlockEntity forge) {
            // [BlockPos]
            player.openMenu(forge, buf -> buf.writeBlockPos(pos));
        }
        // sidedSuccess gives SUCCESS on the client, so the hand swings, and CONSUME on the server.
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        // A same-block replacement, such as a FACING or FORMED change made with setBlock, also
        // calls onRemove. Returning here keeps it from dropping the contents or splitting the
        // network.
        if (state.is(newState.getBlock())) {
            super.onRemove(state, level, pos, newState, movedByPiston);
            return;
        }
        INetwork network = null;
        if (level.getBlockEntity(pos) instanceof ResonanceForgeControllerBlockEntity forge) {
            // Marking, dropping and reading the network all happen before super.onRemove, because
            // the block entity is no longer reachable after that call.
            forge.markRemoving();
            forge.drops(level, pos);
            network = forge.getNetwork();
        }
        super.onRemove(state, level, pos, newState, movedByPiston);
        // 从控制器重新构建网络，去掉本节点
        if (network != null) {
            NetworkManager.get().splitNetwork(level, network);
        }
    }
}
