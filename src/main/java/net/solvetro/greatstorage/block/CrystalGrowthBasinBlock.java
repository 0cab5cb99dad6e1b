/*
 * Implements a stone basin that holds at most one item in a CrystalGrowthBasinBlockEntity, with a
 * STAGE state from 0 to 3 and a server-only serverTick. A click with a valid input on an empty
 * basin moves one item in; a main-hand click that does not insert falls through to useWithoutItem,
 * which hands the held item back. The block entity decides validity, storage and extraction, while
 * this class routes clicks and drops the item when the block is replaced.
 */
package net.solvetro.greatstorage.block;

import com.mojang.serialization.MapCodec;

import net.solvetro.greatstorage.block.entity.CrystalGrowthBasinBlockEntity;
import net.solvetro.greatstorage.init.GreatStorageModBlockEntities;
import net.minecraft.core.BlockPos;
import net.minecraft.world.Containers;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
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
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.phys.BlockHitResult;

import org.jetbrains.annotations.Nullable;

/**
 * 共鸣晶体生长池。
 * STAGE: 0 空 / 1 有晶体但缺水或催化剂 / 2 生长中 / 3 完成 (或放入了非晶体物品)。
 * 手持共鸣石晶体右键放入一个；其他情况右键取回池中的物品。
 */
public class CrystalGrowthBasinBlock extends BaseEntityBlock {

    /**
     * Four values, 0 through 3; the default state uses 0.
     */
    public static final IntegerProperty STAGE = IntegerProperty.create("stage", 0, 3);

    public CrystalGrowthBasinBlock() {
        super(BlockBehaviour.Properties.of()
                .mapColor(MapColor.STONE)
                .strength(2.0f, 6.0f)
                .sound(SoundType.STONE)
                .noOcclusion());
        registerDefaultState(this.stateDefinition.any().setValue(STAGE, 0));
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return MapCodec.unit(this);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(STAGE);
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.MODEL;
    }

    @Override
    public @Nullable BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new CrystalGrowthBasinBlockEntity(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        if (level.isClientSide) return null;
        // Server-only ticking; createTickerHelper returns null unless the type is
        // CRYSTAL_GROWTH_BASIN.
        return createTickerHelper(type, GreatStorageModBlockEntities.CRYSTAL_GROWTH_BASIN.get(),
                CrystalGrowthBasinBlockEntity::serverTick);
    }

    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos, Player player,
            InteractionHand hand, BlockHitResult hitResult) {
        // Any of these three checks failing passes the click on; for the main hand the game then
        // calls useWithoutItem, so clicking a filled basin with any item retrieves its contents.
        if (!(level.getBlockEntity(pos) instanceof CrystalGrowthBasinBlockEntity basin)
                || basin.hasItem() || !basin.isValidInput(stack)) {
            return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        }
        if (!level.isClientSide) {
            // Exactly one item goes in: a survival stack of 16 becomes 15, while a creative stack
            // stays at 16.
            basin.insertItem(stack.copyWithCount(1));
            if (!player.isCreative()) {
                stack.shrink(1);
            }
        }
        // Both sides reach this line so the client's predicted SUCCESS matches the server's
        // CONSUME.
        return ItemInteractionResult.sidedSuccess(level.isClientSide);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hitResult) {
        // An empty basin or a different entity lets the click pass with no effect.
        if (!(level.getBlockEntity(pos) instanceof CrystalGrowthBasinBlockEntity basin) || !basin.hasItem()) {
            return InteractionResult.PASS;
        }
        if (!level.isClientSide) {
            // placeItemBackInInventory drops the stack near the player when it doesn't fit.
            player.getInventory().placeItemBackInInventory(basin.extractItem());
        }
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        // Drops only when the block itself changes; a STAGE change keeps the item inside.
        if (!state.is(newState.getBlock()) && level.getBlockEntity(pos) instanceof CrystalGrowthBasinBlockEntity basin
                && basin.hasItem()) {
            // Dropped before super.onRemove discards the entity that holds the item.
            Containers.dropItemStack(level, pos.getX(), pos.getY(), pos.getZ(), basin.getHeldItem());
        }
        super.onRemove(state, level, pos, newState, movedByPiston);
    }
}
