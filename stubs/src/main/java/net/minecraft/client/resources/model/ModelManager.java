// Stand-in for Minecraft's net.minecraft.client.resources.model.ModelManager: the baked models by location and the texture atlases.
package net.minecraft.client.resources.model;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.block.model.ItemOverrides;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;

public class ModelManager {
    private final Map<ResourceLocation, TextureAtlas> atlases = new HashMap<>();
    private final Map<ModelResourceLocation, BakedModel> bakedRegistry = new HashMap<>();
    private final BakedModel missingModel;

    public ModelManager() {
        TextureAtlasSprite missing = getAtlas(TextureAtlas.LOCATION_BLOCKS)
                .getSprite(ResourceLocation.withDefaultNamespace("missingno"));
        // Gives no quads for any face, while Minecraft's missing model is a cube textured with the
        // missing sprite.
        this.missingModel = new BakedModel() {
            @Override
            public List<BakedQuad> getQuads(@Nullable BlockState state, @Nullable Direction side, RandomSource random) {
                return List.of();
            }

            @Override
            public TextureAtlasSprite getParticleIcon() {
                return missing;
            }

            @Override
            public ItemOverrides getOverrides() {
                return ItemOverrides.EMPTY;
            }
        };
    }

    /** The model at that location, or the missing model. */
    public BakedModel getModel(ModelResourceLocation location) {
        return bakedRegistry.getOrDefault(location, missingModel);
    }

    public BakedModel getMissingModel() {
        return missingModel;
    }

    public TextureAtlas getAtlas(ResourceLocation location) {
        // Makes an empty atlas the first time a location is asked for; Minecraft's ModelManager
        // holds only the atlases it loaded from resources.
        return atlases.computeIfAbsent(location, TextureAtlas::new);
    }

    /** The live map of baked models; the host fills it and hands it to ModelEvent.ModifyBakingResult. */
    public Map<ModelResourceLocation, BakedModel> getBakedRegistry() {
        return bakedRegistry;
    }
}
