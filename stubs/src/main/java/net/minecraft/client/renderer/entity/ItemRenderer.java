// Stand-in for Minecraft's net.minecraft.client.renderer.entity.ItemRenderer: looks up an item's inventory model and applies its overrides.
package net.minecraft.client.renderer.entity;

import javax.annotation.Nullable;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ItemRenderer {
    private final ModelManager modelManager;

    public ItemRenderer(ModelManager modelManager) {
        this.modelManager = modelManager;
    }

    public BakedModel getModel(ItemStack stack, @Nullable Level level, @Nullable LivingEntity entity, int seed) {
        // No trident or spyglass special case, which Minecraft's getModel applies before resolving
        // overrides.
        BakedModel model = modelManager.getModel(ModelResourceLocation.inventory(BuiltInRegistries.ITEM.getKey(stack.getItem())));
        ClientLevel clientLevel = level instanceof ClientLevel cl ? cl : null;
        BakedModel resolved = model.getOverrides().resolve(model, stack, clientLevel, entity, seed);
        return resolved == null ? modelManager.getMissingModel() : resolved;
    }
}
