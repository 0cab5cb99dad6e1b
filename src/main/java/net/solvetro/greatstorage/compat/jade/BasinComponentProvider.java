/*
 * Adds Jade tooltip lines for the crystal growth basin. If the basin holds nothing, it shows an
 * empty notice. Otherwise it shows the held item's icon and name, then one extra line picked by
 * the block state's STAGE value: a green progress bar for stage 2, a done message for stage 3, and
 * an optional status message for stage 1. Any other stage adds nothing after the item.
 */
package net.solvetro.greatstorage.compat.jade;

import net.solvetro.greatstorage.block.CrystalGrowthBasinBlock;
import net.solvetro.greatstorage.block.entity.CrystalGrowthBasinBlockEntity;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

import snownee.jade.api.BlockAccessor;
import snownee.jade.api.IBlockComponentProvider;
import snownee.jade.api.ITooltip;
import snownee.jade.api.config.IPluginConfig;
import snownee.jade.api.ui.BoxStyle;
import snownee.jade.api.ui.IElementHelper;

public enum BasinComponentProvider implements IBlockComponentProvider {

    INSTANCE;

    /**
     * Jade uses this id to identify the provider.
     */
    private static final ResourceLocation UID = ResourceLocation.fromNamespaceAndPath("great_storage", "crystal_growth_basin");

    @Override
    public void appendTooltip(ITooltip tooltip, BlockAccessor accessor, IPluginConfig config) {
        // Tooltips for any other kind of block entity are left untouched.
        if (!(accessor.getBlockEntity() instanceof CrystalGrowthBasinBlockEntity basin)) return;

        var helper = IElementHelper.get();

        if (!basin.hasItem()) {
            tooltip.add(Component.translatable("gui.great_storage.basin.empty"));
            return;
        }

        tooltip.add(helper.item(basin.getHeldItem()));
        // append puts the name on the same tooltip line as the icon.
        tooltip.append(helper.text(basin.getHeldItem().getHoverName()));

        int stage = accessor.getBlockState().getValue(CrystalGrowthBasinBlock.STAGE);
        if (stage == 2) {
            int progress = basin.getGrowthProgress();
            int total = basin.getGrowthTime();
            // A total of zero gives 0 instead of dividing by zero; for example, 150 of 600 gives
            // 0.25, shown as 25%.
            float pct = total > 0 ? (float) progress / total : 0;
            tooltip.add(helper.progress(pct,
                    Component.translatable("gui.great_storage.jade.growing", (int)(pct * 100) + "%"),
                    helper.progressStyle().color(0xFF60CC60, 0xFF308030),
                    BoxStyle.getNestedBox(), false));
        } else if (stage == 3) {
            tooltip.add(Component.translatable("gui.great_storage.jade.done")
                    .withStyle(s -> s.withColor(0x44FF44)));
        } else if (stage == 1) {
            String msgKey = basin.getStatusMessage();
            // A null key means there is no status to report, so no line is added.
            if (msgKey != null) {
                tooltip.add(Component.translatable(msgKey)
                        .withStyle(s -> s.withColor(0xFFAA44)));
            }
        }
    }

    @Override
    public ResourceLocation getUid() {
        return UID;
    }
}
