/*
 * Defines the controller block, which carries ACTIVE and LOW_POWER flags that both start false.
 * Its server-only ticker calls ControllerBlockEntity.tick. When a player places it, the block
 * records that player as the owner, and a click opens the controller menu with the block position
 * as extra data. When the block is really replaced, it drops the entity's upgrades before the base
 * removal runs. Unlike the other blocks here, it never calls NetworkManager.splitNetwork itself.
 */
package net.solvetro.greatstorage.block;

import com.mojang.serialization.MapCodec;

import net.solvetro.greatstorage.block.entity.ControllerBlockEntity;
import net.solvetro.greatstorage.init.GreatStorageModBlockEntities;
import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionResult;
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
import net.minecraft.world.phys.BlockHitResult;

import org.jetbrains.annotations.Nullable;

/**
 * 控制器 - 网络的中心方块。
 * ACTIVE / LOW_POWER 由 ControllerBlockEntity 每 tick 同步。
 */
public class ControllerBlock extends BaseEntityBlock {

    /**
     * Both flags are set to false in the constructor; nothing in this class changes them.
     */
    public static final BooleanProperty ACTIVE = BooleanProperty.create("active");
    public static final BooleanProperty LOW_POWER = BooleanProperty.create("low_power");

    public ControllerBlock() {
        super(BlockBehaviour.Properties.of()
                .mapColor(MapColor.METAL)
                .strength(3.5f, 6.0f)
                .sound(SoundType.METAL));
        registerDefaultState(this.stateDefinition.any()
                .setValue(ACTIVE, false)
                .setValue(LOW_POWER, false));
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        // A unit codec: it always decodes to this single block instance.
        return MapCodec.unit(this);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(ACTIVE, LOW_POWER);
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.MODEL;
    }

    @Override
    public @Nullable BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new ControllerBlockEntity(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // No ticker on the client, so ControllerBlockEntity.tick runs only on the server.
        if (level.isClientSide) return null;
        return createTickerHelper(type, GreatStorageModBlockEntities.CONTROLLER.get(),
                (lvl, pos, st, be) -> be.tick(lvl, pos, st));
    }

    @Override
    public void setPlacedBy(Level level, BlockPos pos, BlockState state, @Nullable LivingEntity placer, ItemStack stack) {
        super.setPlacedBy(level, pos, state, placer, stack);
        // The owner is set only on the server and only when the placer is a Player. A null or
        // non-player placer leaves the owner unset.
        if (!level.isClientSide && placer instanceof Player player
                && level.getBlockEntity(pos) instanceof ControllerBlockEntity controller) {
            controller.setOwner(player);
        }
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hitResult) {
        // The menu opens only on the server. The client side still returns SUCCESS through
        // sidedSuccess.
        if (!level.isClientSide && level.getBlockEntity(pos) instanceof ControllerBlockEntity controller) {
            // ControllerMenu.fromNetwork 读取方块坐标
            player.openMenu(controller, buf -> buf.writeBlockPos(pos));
        }
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        // Upgrades drop only when the block really changes, not on a state change such as ACTIVE.
        // They must drop before super.onRemove, which removes the block entity.
        if (!state.is(newState.getBlock()) && level.getBlockEntity(pos) instanceof ControllerBlockEntity controller) {
            controller.dropUpgrades(level, pos);
        }
        // 方块实体移除时 (setRemoved) 会销毁整个网络
        super.onRemove(state, level, pos, newState, movedByPiston);
    }
}
