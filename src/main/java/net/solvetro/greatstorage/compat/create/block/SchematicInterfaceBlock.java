/*
 * Block for the schematic interface: it has no state properties and no ticker, creates a
 * SchematicInterfaceBlockEntity and cleans up the network on removal. When another block replaces
 * it, the block entity is marked and its network read before the parent removal. NetworkManager
 * then splits that network to rebuild it without this node.
 */
package net.solvetro.greatstorage.compat.create.block;

import com.mojang.serialization.MapCodec;

import net.solvetro.greatstorage.api.network.INetwork;
import net.solvetro.greatstorage.network.NetworkManager;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.MapColor;

import org.jetbrains.annotations.Nullable;

/**
 * 蓝图接口 - 把网络物品作为物品处理器提供给 Create。
 */
public class SchematicInterfaceBlock extends BaseEntityBlock {

    public SchematicInterfaceBlock() {
        super(BlockBehaviour.Properties.of()
                .mapColor(MapColor.METAL)
                .strength(3.5f, 6.0f)
                .sound(SoundType.METAL));
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return MapCodec.unit(this);
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        // MODEL makes the block render through its baked block model.
        return RenderShape.MODEL;
    }

    @Override
    public @Nullable BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new SchematicInterfaceBlockEntity(pos, state);
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        // A new state of the same block keeps the node, so the network is left alone.
        if (state.is(newState.getBlock())) {
            super.onRemove(state, level, pos, newState, movedByPiston);
            return;
        }
        INetwork network = null;
        // Must run before super.onRemove, which drops the block entity when the block changes.
        if (level.getBlockEntity(pos) instanceof SchematicInterfaceBlockEntity be) {
            be.markRemoving();
            network = be.getNetwork();
        }
        super.onRemove(state, level, pos, newState, movedByPiston);
        // 从控制器重新构建网络，去掉本节点
        if (network != null) {
            // Skipped when the block entity was missing or had no network.
            NetworkManager.get().splitNetwork(level, network);
        }
    }
}
