// Stand-in for Minecraft's net.minecraft.client.renderer.block.BlockRenderDispatcher: finds block models and owns the model renderer.
package net.minecraft.client.renderer.block;

import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.state.BlockState;

public class BlockRenderDispatcher {
    private final ModelManager modelManager;
    private final ModelBlockRenderer modelRenderer;

    public BlockRenderDispatcher(ModelManager modelManager, ModelBlockRenderer modelRenderer) {
        this.modelManager = modelManager;
        this.modelRenderer = modelRenderer;
    }

    public ModelBlockRenderer getModelRenderer() {
        return modelRenderer;
    }

    /** The model baked for the state's block under the block's id (one variant per block in this stand-in). */
    public BakedModel getBlockModel(BlockState state) {
        return modelManager.getModel(new ModelResourceLocation(BuiltInRegistries.BLOCK.getKey(state.getBlock()), ""));
    }
}
