/*
 * Defines a metal block with a boolean ACTIVE state whose CreativeControllerBlockEntity is ticked
 * only on the server. The ticker is built for the registered CREATIVE_CONTROLLER type and forwards
 * each tick to the entity's tick method. When a player places the block, the server records that
 * player as the entity's owner.
 */
package net.solvetro.greatstorage.block;

import com.mojang.serialization.MapCodec;

import net.solvetro.greatstorage.block.entity.CreativeControllerBlockEntity;
import net.solvetro.greatstorage.init.GreatStorageModBlockEntities;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.LivingEntity;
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

import org.jetbrains.annotations.Nullable;

/**
 * 创造模式控制器 - 不消耗能量的网络中心。
 */
public class CreativeControllerBlock extends BaseEntityBlock {

    /**
     * Part of the block state and false by default; this class never changes it.
     */
    public static final BooleanProperty ACTIVE = BooleanProperty.create("active");

    public CreativeControllerBlock() {
        super(BlockBehaviour.Properties.of()
                .mapColor(MapColor.METAL)
                .strength(3.5f, 6.0f)
                .sound(SoundType.METAL));
        registerDefaultState(this.stateDefinition.any().setValue(ACTIVE, false));
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        // Codec that always decodes to this same instance.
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
        return new CreativeControllerBlockEntity(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // Clients get no ticker, so tick only ever runs on the server.
        if (level.isClientSide) return null;
        // createTickerHelper returns null when the given type differs from CREATIVE_CONTROLLER, so
        // the lambda only receives that entity type.
        return createTickerHelper(type, GreatStorageModBlockEntities.CREATIVE_CONTROLLER.get(),
                (lvl, pos, st, be) -> be.tick(lvl, pos, st));
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
        super.setPlacedBy(level, pos, state, placer, stack);
        // A null or non-player placer leaves the owner unset, and so does the client side.
        if (!level.isClientSide && placer instanceof Player player
                && level.getBlockEntity(pos) instanceof CreativeControllerBlockEntity controller) {
            controller.setOwner(player);
        }
    }
}
