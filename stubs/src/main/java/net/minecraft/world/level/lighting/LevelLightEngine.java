// Stand-in for Minecraft's net.minecraft.world.level.lighting.LevelLightEngine: light is not computed here, so checks do nothing.
package net.minecraft.world.level.lighting;

import net.minecraft.core.BlockPos;

public class LevelLightEngine {
    public void checkBlock(BlockPos pos) {
    }
}
