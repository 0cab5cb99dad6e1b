package net.solvetro.greatstorage.client.render;

import javax.annotation.Nullable;

import net.solvetro.greatstorage.item.CableFacadeItem;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.block.model.ItemOverrides;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.neoforged.neoforge.client.model.BakedModelWrapper;

/**
 * Item model of the cable facade: a facade made from a block is drawn as that block's
 * item; a blank facade keeps its own model. Transforms are inherited from the wrapped model.
 */
public class FacadeItemModel extends BakedModelWrapper<BakedModel> {

    private final ItemOverrides overrides = new ItemOverrides() {
        @Nullable
        @Override
        public BakedModel resolve(BakedModel model, ItemStack stack, @Nullable ClientLevel level,
                                  @Nullable LivingEntity entity, int seed) {
            Block block = CableFacadeItem.getBlock(stack);
            if (block == null) {
                return originalModel.getOverrides().resolve(originalModel, stack, level, entity, seed);
            }
            ItemStack blockStack = new ItemStack(block);
            if (blockStack.isEmpty()) {
                return model;
            }
            return Minecraft.getInstance().getItemRenderer().getModel(blockStack, level, entity, seed);
        }
    };

    public FacadeItemModel(BakedModel original) {
        super(original);
    }

    @Override
    public ItemOverrides getOverrides() {
        return overrides;
    }
}
