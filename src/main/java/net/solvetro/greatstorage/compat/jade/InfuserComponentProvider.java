/*
 * Adds Jade tooltip lines for the network infuser. If input slot 0 holds an item, it shows that
 * item, an arrow and a predicted output name from a fixed crystal-to-core table. If output slot 0
 * holds an item, it shows that item with its count. While processing is under way, it shows a cyan
 * progress bar. The input and output lines are independent, so both may show, or neither.
 */
package net.solvetro.greatstorage.compat.jade;

import net.solvetro.greatstorage.block.entity.NetworkInfuserBlockEntity;
import net.solvetro.greatstorage.init.GreatStorageModItems;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;

import snownee.jade.api.BlockAccessor;
import snownee.jade.api.IBlockComponentProvider;
import snownee.jade.api.ITooltip;
import snownee.jade.api.config.IPluginConfig;
import snownee.jade.api.ui.BoxStyle;
import snownee.jade.api.ui.IElementHelper;

public enum InfuserComponentProvider implements IBlockComponentProvider {

    INSTANCE;

    private static final ResourceLocation UID = ResourceLocation.fromNamespaceAndPath("great_storage", "network_infuser");

    @Override
    public void appendTooltip(ITooltip tooltip, BlockAccessor accessor, IPluginConfig config) {
        if (!(accessor.getBlockEntity() instanceof NetworkInfuserBlockEntity infuser)) return;

        var helper = IElementHelper.get();

        // Only slot 0 of each handler is read.
        var inSlot = infuser.getInputHandler().getStackInSlot(0);
        var outSlot = infuser.getOutputHandler().getStackInSlot(0);

        if (!inSlot.isEmpty()) {
            tooltip.add(helper.item(inSlot));
            // The arrow is still added when no output name can be predicted, so the line then ends
            // with the arrow.
            tooltip.append(helper.text(Component.literal(" → ")));

            // 推断输出物品的名称
            Component outName = getRecipeOutputName(infuser);
            if (outName != null) {
                tooltip.append(helper.text(outName));
            }
        }

        if (!outSlot.isEmpty()) {
            tooltip.add(helper.item(outSlot));
            tooltip.append(helper.text(Component.literal(" x" + outSlot.getCount())));
        }

        int progress = infuser.getProcessProgress();
        int total = infuser.getProcessTime();
        // The bar shows only once progress is above zero, so an idle infuser shows no bar. For
        // example, 40 of 160 gives 0.25, shown as 25%.
        if (progress > 0 && total > 0) {
            float pct = (float) progress / total;
            tooltip.add(helper.progress(pct,
                    Component.translatable("gui.great_storage.jade.processing", (int)(pct * 100) + "%"),
                    helper.progressStyle().color(0xFF40CCCC, 0xFF206666),
                    BoxStyle.getNestedBox(), false));
        }
    }

    /**
     * Maps each of the three crystal types to a core name: igne to energy core, glacial to storage
     * core, resonant to network core. This is a fixed table, not a recipe lookup, and any other
     * input gives null.
     */
    private Component getRecipeOutputName(NetworkInfuserBlockEntity infuser) {
        var inSlot = infuser.getInputHandler().getStackInSlot(0);
        // It reads the slot again itself, so it does not depend on the caller's check.
        if (inSlot.isEmpty()) return null;

        if (inSlot.is((Item) GreatStorageModItems.IGNE_CRYSTAL.get())) {
            return Component.translatable("item.great_storage.energy_core");
        } else if (inSlot.is((Item) GreatStorageModItems.GLACIAL_CRYSTAL.get())) {
            return Component.translatable("item.great_storage.storage_core");
        } else if (inSlot.is((Item) GreatStorageModItems.RESONANT_CRYSTAL.get())) {
            return Component.translatable("item.great_storage.network_core");
        }
        return null;
    }

    @Override
    public ResourceLocation getUid() {
        return UID;
    }
}
