/*
 * Defines a metal block with a boolean ACTIVE state backed by a NetworkInfuserBlockEntity that
 * also acts as the menu provider. A server-side right-click opens the menu and sends only the
 * block position. When the block is replaced by a different block, the entity is flagged, drops
 * its contents and yields its network, all before the parent removal discards it; the network then
 * goes to NetworkManager.splitNetwork.
 */
package net.solvetro.greatstorage.block;

import com.mojang.serialization.MapCodec;

import net.solvetro.greatstorage.api.network.INetwork;
import net.solvetro.greatstorage.block.entity.NetworkInfuserBlockEntity;
import net.solvetro.greatstorage.network.NetworkManager;
import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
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
import net.minecraft.world.phys.BlockHitResult;

import org.jetbrains.annotations.Nullable;

/**
 * 网络注入终端 - 由网络 tick 驱动，无需 ticker。
 */
public class NetworkInfuserBlock extends BaseEntityBlock {

    /**
     * Declared in the state definition and false by default.
     */
    public static final BooleanProperty ACTIVE = BooleanProperty.create("active");

    public NetworkInfuserBlock() {
        super(BlockBehaviour.Properties.of()
                .mapColor(MapColor.METAL)
                .strength(3.5f, 6.0f)
                .sound(SoundType.METAL));
        registerDefaultState(this.stateDefinition.any().setValue(ACTIVE, false));
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        // Codec that always yields this single instance.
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
        return new NetworkInfuserBlockEntity(pos, state);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hitResult) {
        // Server-only; the client returns SUCCESS for the arm swing and the server CONSUME.
        if (!level.isClientSide && level.getBlockEntity(pos) instanceof NetworkInfuserBlockEntity be) {
            // [BlockPos]
            player.openMenu(be, buf -> buf.writeBlockPos(pos));
        }
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        // A state-only change, for example ACTIVE flipping, keeps the entity, its contents and its
        // network.
        if (state.is(newState.getBlock())) {
            super.onRemove(state, level, pos, newState, movedByPiston);
            return;
        }
        INetwork network = null;
        if (level.getBlockEntity(pos) instanceof NetworkInfuserBlockEntity be) {
            be.markRemoving();
            // Contents are dropped while the entity is still at pos; after super.onRemove it would
            // be removed and getBlockEntity would return nothing.
            be.drops(level, pos);
            network = be.getNetwork();
        }
        super.onRemove(state, level, pos, newState, movedByPiston);
        // 从控制器重新构建网络，去掉本节点
        if (network != null) {
            // Skipped when the infuser had no network at the time of removal.
            NetworkManager.get().splitNetwork(level, network);
        }
    }
}
