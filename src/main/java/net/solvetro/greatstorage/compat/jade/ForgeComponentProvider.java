/*
 * Adds Jade tooltip lines for the resonance forge controller. An unformed structure shows only a
 * red warning. A formed one shows its selected mode, the item in input slot 0 with its name, the
 * item in output slot 0 with its count, and a progress bar whose label and colours depend on the
 * phase. Phase 1 is crystallizing in green and phase 2 is infusing in cyan, and both read the same
 * progress and max-progress values. Other phases show no bar.
 */
package net.solvetro.greatstorage.compat.jade;

import net.solvetro.greatstorage.block.entity.ResonanceForgeControllerBlockEntity;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;

import snownee.jade.api.BlockAccessor;
import snownee.jade.api.IBlockComponentProvider;
import snownee.jade.api.ITooltip;
import snownee.jade.api.config.IPluginConfig;
import snownee.jade.api.ui.BoxStyle;
import snownee.jade.api.ui.IElementHelper;

public enum ForgeComponentProvider implements IBlockComponentProvider {

    INSTANCE;

    private static final ResourceLocation UID = ResourceLocation.fromNamespaceAndPath("great_storage", "resonance_forge");
    /**
     * Indexed directly by the selected mode, so entries 0, 1 and 2 name modes 0, 1 and 2. These
     * are literal text, not translation keys.
     */
    private static final String[] MODE_NAMES = {"Igné", "Glacial", "Resonant"};

    @Override
    public void appendTooltip(ITooltip tooltip, BlockAccessor accessor, IPluginConfig config) {
        if (!(accessor.getBlockEntity() instanceof ResonanceForgeControllerBlockEntity forge)) return;

        var helper = IElementHelper.get();

        // Without the formed structure there are no slots or progress to describe, so the method
        // returns early.
        if (!forge.isFormed()) {
            tooltip.add(Component.translatable("gui.great_storage.forge.not_formed")
                    .withStyle(s -> s.withColor(0xFF6666)));
            return;
        }

        int mode = forge.getSelectedMode();
        // The label is literal text, so it is not translated.
        tooltip.add(Component.literal("Mode: " + MODE_NAMES[mode]));

        // Only slot 0 of each handler is shown.
        var inSlot = forge.getInputHandler().getStackInSlot(0);
        if (!inSlot.isEmpty()) {
            tooltip.add(helper.item(inSlot));
            tooltip.append(helper.text(inSlot.getHoverName()));
        }

        var outSlot = forge.getOutputHandler().getStackInSlot(0);
        if (!outSlot.isEmpty()) {
            tooltip.add(helper.item(outSlot));
            // Only the count follows the output icon, not the item name.
            tooltip.append(helper.text(Component.literal(" x" + outSlot.getCount())));
        }

        int phase = forge.getPhase();
        if (phase == 1) {
            // A max progress of zero gives 0. For example, 30 of 120 gives 0.25, and the percent
            // is appended after the translated label as " 25%".
            float pct = forge.getMaxProgress() > 0 ? (float) forge.getProgress() / forge.getMaxProgress() : 0;
            tooltip.add(helper.progress(pct,
                    Component.translatable("gui.great_storage.forge.crystallizing").append(" " + (int)(pct * 100) + "%"),
                    helper.progressStyle().color(0xFF60CC60, 0xFF308030),
                    BoxStyle.getNestedBox(), false));
        } else if (phase == 2) {
            float pct = forge.getMaxProgress() > 0 ? (float) forge.getProgress() / forge.getMaxProgress() : 0;
            // Same as the phase 1 bar but with a cyan colour pair and the infusing label.
            tooltip.add(helper.progress(pct,
                    Component.translatable("gui.great_storage.forge.infusing").append(" " + (int)(pct * 100) + "%"),
                    helper.progressStyle().color(0xFF40CCCC, 0xFF206666),
                    BoxStyle.getNestedBox(), false));
        }
    }

    @Override
    public ResourceLocation getUid() {
        return UID;
    }
}
