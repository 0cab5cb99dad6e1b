/*
 * Keeps a relay's POWERED state in step with the redstone signal at its position, and hands a
 * network to NetworkManager.splitNetwork whenever that flag flips or the relay is removed.
 * Placement reads the signal once, and neighborChanged re-reads it on the server. findNetwork
 * supplies the network to split: the relay's own network, or else the first neighbour network
 * found. onRemove skips all network handling when only the state changes, because the POWERED
 * update in neighborChanged also passes through onRemove.
 */
package net.solvetro.greatstorage.block;

import com.mojang.serialization.MapCodec;

import net.solvetro.greatstorage.api.network.INetwork;
import net.solvetro.greatstorage.api.network.INetworkNode;
import net.solvetro.greatstorage.block.entity.RelayBlockEntity;
import net.solvetro.greatstorage.network.NetworkManager;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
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
import net.minecraft.world.level.material.MapColor;

import org.jetbrains.annotations.Nullable;

/**
 * 中继器 - 收到红石信号时不再传导网络 (RelayBlockEntity.canConduct 读取 POWERED)。
 */
public class RelayBlock extends BaseEntityBlock {

    /**
     * Reuses the vanilla powered property, so the state is stored under the standard "powered"
     * key.
     */
    public static final BooleanProperty POWERED = BlockStateProperties.POWERED;

    public RelayBlock() {
        super(BlockBehaviour.Properties.of()
                .mapColor(MapColor.METAL)
                .strength(3.5f, 6.0f)
                .sound(SoundType.METAL));
        // Unpowered is only the fallback; getStateForPlacement replaces it with the real signal
        // when a player places the block.
        registerDefaultState(this.stateDefinition.any().setValue(POWERED, false));
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        // A unit codec has no fields and always decodes to this same block instance.
        return MapCodec.unit(this);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(POWERED);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // Reading the signal at placement lets a relay placed beside an active lever start powered
        // without waiting for a neighbour update.
        return defaultBlockState().setValue(POWERED, context.getLevel().hasNeighborSignal(context.getClickedPos()));
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.MODEL;
    }

    @Override
    public @Nullable BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new RelayBlockEntity(pos, state);
    }

    @Override
    protected void neighborChanged(BlockState state, Level level, BlockPos pos, Block neighborBlock, BlockPos neighborPos,
            boolean movedByPiston) {
        if (level.isClientSide) return;
        boolean powered = level.hasNeighborSignal(pos);
        // Only a change of the on/off value matters. A signal going from strength 5 to 10 keeps
        // POWERED true, so it returns here and no rebuild happens.
        if (powered == state.getValue(POWERED)) return;
        // UPDATE_CLIENTS sends the new state to clients without a neighbour update. The state is
        // written before the split, so anything reading POWERED during the rebuild sees the new
        // value.
        level.setBlock(pos, state.setValue(POWERED, powered), Block.UPDATE_CLIENTS);
        // 传导状态改变：从控制器重新构建网络
        INetwork network = findNetwork(level, pos);
        // Null means neither the relay nor any neighbour belongs to a network, so there is nothing
        // to rebuild.
        if (network != null) {
            NetworkManager.get().splitNetwork(level, network);
        }
    }

    /** The relay's own network, or else a neighbour's (an unpowered relay may join a network it did not conduct into). */
    @Nullable
    private static INetwork findNetwork(Level level, BlockPos pos) {
        // The relay's own network is checked first, so a conducting relay always splits the
        // network it belongs to.
        if (level.getBlockEntity(pos) instanceof RelayBlockEntity relay && relay.getNetwork() != null) {
            return relay.getNetwork();
        }
        // Direction.values() runs DOWN, UP, NORTH, SOUTH, WEST, EAST. If two neighbours hold
        // different networks, the one met first in this order is returned.
        for (Direction dir : Direction.values()) {
            if (level.getBlockEntity(pos.relative(dir)) instanceof INetworkNode node && node.getNetwork() != null) {
                return node.getNetwork();
            }
        }
        return null;
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        if (state.is(newState.getBlock())) {
            super.onRemove(state, level, pos, newState, movedByPiston);
            return;
        }
        INetwork network = null;
        if (level.getBlockEntity(pos) instanceof RelayBlockEntity relay) {
            // The network is read before super.onRemove, because after that call the block entity
            // at this position is gone.
            relay.markRemoving();
            network = relay.getNetwork();
        }
        super.onRemove(state, level, pos, newState, movedByPiston);
        // 从控制器重新构建网络，去掉本节点
        if (network != null) {
            NetworkManager.get().splitNetwork(level, network);
        }
    }
}
