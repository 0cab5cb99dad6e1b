package net.solvetro.greatstorage.item;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.LevelReader;

/**
 * Facade cutter tool.
 */
public class FacadeCutterItem extends Item {

    public FacadeCutterItem(Properties properties) {
        super(properties);
    }

    // Always bypass the host block's use(), even when the player is not sneaking.
    @Override
    public boolean doesSneakBypassUse(ItemStack stack, LevelReader level,
            BlockPos pos, Player player) {
        return true;
    }
}
