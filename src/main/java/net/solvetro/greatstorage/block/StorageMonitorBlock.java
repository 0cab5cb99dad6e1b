/*
 * Monitor block with an ACTIVE flag that starts false. Its server-only ticker calls the block
 * entity's tick, and using a non-empty item on it sets that item as the monitored item on the
 * server. On real removal it marks the block entity as removing and passes its network to
 * NetworkManager.splitNetwork.
 */
package net.solvetro.greatstorage.block;

import com.mojang.serialization.MapCodec;

import net.solvetro.greatstorage.api.network.INetwork;
import net.solvetro.greatstorage.block.entity.StorageMonitorBlockEntity;
import net.solvetro.greatstorage.init.GreatStorageModBlockEntities;
import net.solvetro.greatstorage.network.NetworkManager;
import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.phys.BlockHitResult;

import org.jetbrains.annotations.Nullable;

/**
 * 存储监控器 - 手持物品右键设定要监控的物品；潜行空手右键清除。
 */
public class StorageMonitorBlock extends BaseEntityBlock {

    /**
     * Default false; nothing in this class writes it.
     */
    public static final BooleanProperty ACTIVE = BooleanProperty.create("active");

    public StorageMonitorBlock() {
        super(BlockBehaviour.Properties.of()
                .mapColor(MapColor.METAL)
                .strength(3.5f, 6.0f)
                .sound(SoundType.METAL));
        registerDefaultState(this.stateDefinition.any().setValue(ACTIVE, false));
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return MapCodec.unit(this);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(ACTIVE);
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.MODEL;
    }

    @Override
    public @Nullable BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new StorageMonitorBlockEntity(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        if (level.isClientSide) return null;
        // The ticker is created only on the server, and only when the type matches the registered
        // storage monitor type; otherwise createTickerHelper gives null.
        return createTickerHelper(type, GreatStorageModBlockEntities.STORAGE_MONITOR.get(),
                (lvl, pos, st, be) -> be.tick(lvl, pos, st));
    }

    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos, Player player,
            InteractionHand hand, BlockHitResult hitResult) {
        // An empty hand, or a position without a monitor entity, falls through to the block's
        // no-item interaction. The check runs on both sides, so client and server agree on the
        // result.
        if (stack.isEmpty() || !(level.getBlockEntity(pos) instanceof StorageMonitorBlockEntity monitor)) {
            return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        }
        if (!level.isClientSide) {
            // Only the server records the item; the client just reports success below.
            monitor.setMonitoredItem(stack);
        }
        // SUCCESS on the client swings the hand; CONSUME on the server stops any further item use.
        return ItemInteractionResult.sidedSuccess(level.isClientSide);
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        if (state.is(newState.getBlock())) {
            // A same-block replacement keeps the network unchanged.
            super.onRemove(state, level, pos, newState, movedByPiston);
            return;
        }
        INetwork network = null;
        if (level.getBlockEntity(pos) instanceof StorageMonitorBlockEntity monitor) {
            // Both steps come before super.onRemove, because afterwards the monitor entity cannot
            // be reached.
            monitor.markRemoving();
            network = monitor.getNetwork();
        }
        super.onRemove(state, level, pos, newState, movedByPiston);
        // 从控制器重新构建网络，去掉本节点
        if (network != null) {
            NetworkManager.get().splitNetwork(level, network);
        }
    }
}
