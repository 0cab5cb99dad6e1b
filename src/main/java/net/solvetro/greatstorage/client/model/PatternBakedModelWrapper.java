/*
 * Swaps the item model of an encoded crafting or process pattern for the model of the item it
 * produces, but only while Shift is held and a client level is present. Minecraft asks
 * getOverrides for the override resolver. The shared resolver either returns the wrapped model
 * unchanged or looks up the output item's model through the item renderer.
 */
package net.solvetro.greatstorage.client.model;

import java.util.List;

import javax.annotation.Nullable;

import net.solvetro.greatstorage.item.CraftingPatternItem;
import net.solvetro.greatstorage.item.ProcessPatternItem;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.block.model.ItemOverrides;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.RegistryAccess;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.client.model.BakedModelWrapper;

/**
 * Wraps the baked model of ANY crafting/process pattern so that while SHIFT is held
 * the item is rendered as its encoded recipe result. Non-shifted (or unencoded) patterns
 * fall back to the wrapped model. Transforms/GUI lighting are inherited from the wrapped model.
 */
public class PatternBakedModelWrapper extends BakedModelWrapper<BakedModel> {

    private final ItemOverrides overrides = new ItemOverrides() {
        @Nullable
        @Override
        public BakedModel resolve(BakedModel model, ItemStack stack, @Nullable ClientLevel level,
                                  @Nullable LivingEntity entity, int seed) {
            // Without a level there are no registries to decode the pattern's stored stacks, so
            // the wrapped model is returned before any decoding.
            if (level == null || !Screen.hasShiftDown()) {
                return model;
            }
            ItemStack output = ItemStack.EMPTY;
            RegistryAccess registries = level.registryAccess();
            if (stack.getItem() instanceof CraftingPatternItem && CraftingPatternItem.isEncoded(stack)) {
                output = CraftingPatternItem.getOutput(stack, registries);
            } else if (stack.getItem() instanceof ProcessPatternItem && ProcessPatternItem.isEncoded(stack)) {
                List<ItemStack> outputs = ProcessPatternItem.getOutputs(stack, registries);
                // A process pattern with no outputs, or with two or more, has no single item to
                // show, so output stays empty and the pattern's own model is used.
                if (outputs.size() == 1) {
                    output = outputs.get(0);
                }
            }
            if (!output.isEmpty()) {
                // Going through the item renderer also applies the output item's own overrides, so
                // the shown model matches how that stack would look on its own.
                return Minecraft.getInstance().getItemRenderer().getModel(output, level, entity, seed);
            }
            return model;
        }
    };

    public PatternBakedModelWrapper(BakedModel original) {
        super(original);
    }

    @Override
    public ItemOverrides getOverrides() {
        return overrides;
    }
}
