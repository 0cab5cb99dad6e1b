// Stand-in for Minecraft's net.minecraft.world.item.BlockItem: the item of a block; using it on a block face places the block.
package net.minecraft.world.item;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public class BlockItem extends Item {
    private final Block block;

    public BlockItem(Block block, Item.Properties properties) {
        super(properties);
        this.block = block;
        BY_BLOCK.put(block, this);
    }

    public Block getBlock() {
        return block;
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        BlockPlaceContext placeContext = new BlockPlaceContext(context);
        if (!placeContext.canPlace()) return InteractionResult.FAIL;
        // Unlike Minecraft, no survival or entity-collision check follows, so any non-null state
        // is placed.
        BlockState state = block.getStateForPlacement(placeContext);
        if (state == null) return InteractionResult.FAIL;
        Level level = placeContext.getLevel();
        BlockPos pos = placeContext.getClickedPos();
        // Minecraft sets the block with flags 11 and plays a place sound; this stub does neither.
        if (!level.setBlock(pos, state, Block.UPDATE_ALL)) return InteractionResult.FAIL;
        Player player = placeContext.getPlayer();
        ItemStack stack = placeContext.getItemInHand();
        block.setPlacedBy(level, pos, level.getBlockState(pos), player, stack);
        if (player == null || !player.isCreative()) stack.shrink(1);
        return InteractionResult.SUCCESS;
    }
}
