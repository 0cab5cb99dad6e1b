// Stand-in for Minecraft's net.minecraft.world.level.block.Blocks: the vanilla blocks the mod and the host refer to.
package net.minecraft.world.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

public final class Blocks {
    public static final Block AIR = register("air", new Block(BlockBehaviour.Properties.of()));
    public static final Block STONE = register("stone", new Block(BlockBehaviour.Properties.of().strength(1.5F, 6.0F)));
    /**
     * Water and lava are plain blocks here with no fluid or flow, unlike the game's liquid blocks.
     */
    public static final Block WATER = register("water", new Block(BlockBehaviour.Properties.of().strength(100.0F)));
    public static final Block LAVA = register("lava", new Block(BlockBehaviour.Properties.of().strength(100.0F)));
    public static final Block LAVA_CAULDRON = register("lava_cauldron", new Block(BlockBehaviour.Properties.of().strength(2.0F)));
    public static final Block ICE = register("ice", new Block(BlockBehaviour.Properties.of().strength(0.5F)));
    public static final Block PACKED_ICE = register("packed_ice", new Block(BlockBehaviour.Properties.of().strength(0.5F)));
    public static final Block BLUE_ICE = register("blue_ice", new Block(BlockBehaviour.Properties.of().strength(2.8F)));
    public static final Block POWDER_SNOW = register("powder_snow", new Block(BlockBehaviour.Properties.of().strength(0.25F)));
    public static final Block POWDER_SNOW_CAULDRON =
            register("powder_snow_cauldron", new Block(BlockBehaviour.Properties.of().strength(2.0F)));
    public static final Block AMETHYST_BLOCK = register("amethyst_block", new Block(BlockBehaviour.Properties.of().strength(1.5F)));
    /**
     * A plain block here that grows no amethyst buds, unlike the game's budding amethyst.
     */
    public static final Block BUDDING_AMETHYST = register("budding_amethyst", new Block(BlockBehaviour.Properties.of().strength(1.5F)));
    /** Gives a full redstone signal to every side, like the game's block of redstone. */
    public static final Block REDSTONE_BLOCK = register("redstone_block", new Block(BlockBehaviour.Properties.of().strength(5.0F, 6.0F)) {
        @Override
        protected boolean isSignalSource(BlockState state) {
            return true;
        }

        @Override
        protected int getSignal(BlockState state, BlockGetter level, BlockPos pos, Direction direction) {
            return 15;
        }
    });

    private Blocks() {
    }

    private static Block register(String name, Block block) {
        return BuiltInRegistries.BLOCK.register(ResourceLocation.withDefaultNamespace(name), block);
    }
}
