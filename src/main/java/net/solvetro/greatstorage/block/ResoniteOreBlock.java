/*
 * Ore block that drops only when mined with the correct tool; the deepslate variant has hardness
 * 4.5 instead of 3.0, while both keep blast resistance 3.0.
 */
package net.solvetro.greatstorage.block;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;

/**
 * 共鸣石矿石；深板岩版本更硬。
 */
public class ResoniteOreBlock extends Block {

    public ResoniteOreBlock(boolean deepslate) {
        super(BlockBehaviour.Properties.of()
                .mapColor(MapColor.STONE)
                .requiresCorrectToolForDrops()
                .strength(deepslate ? 4.5f : 3.0f, 3.0f)
                .sound(SoundType.STONE));
    }
}
