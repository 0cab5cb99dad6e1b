// Stand-in for Minecraft's net.minecraft.client.resources.model.BakedModel: a model ready to draw, as quads per face.
package net.minecraft.client.resources.model;

import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.block.model.ItemOverrides;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Declares only three methods. Minecraft's interface also has useAmbientOcclusion, isGui3d and
 * getTransforms.
 */
public interface BakedModel {
    List<BakedQuad> getQuads(@Nullable BlockState state, @Nullable Direction side, RandomSource random);

    TextureAtlasSprite getParticleIcon();

    ItemOverrides getOverrides();
}
