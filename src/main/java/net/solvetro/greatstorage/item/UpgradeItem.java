/*
 * Defines one item class shared by all upgrade kinds. Each instance carries a fixed Type set at
 * construction, which callers read through getUpgradeType. The tooltip appends translated
 * description lines chosen by that type.
 */
package net.solvetro.greatstorage.item;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

/**
 * Upgrade item; its tooltip depends on the upgrade type.
 */
public class UpgradeItem extends Item {

    /**
     * Each constant has its own tooltip key in appendHoverText; a constant added here without a
     * matching case would get no extra tooltip line.
     */
    public enum Type {
        SPEED,
        STACK,
        BULK_EXPORT,
        CAPACITY,
        TRANSFER_RATE,
        KEEP_IN_STOCK,
        CRAFTING
    }

    /**
     * The type belongs to the registered item, not to individual stacks, so every stack of one
     * upgrade item has the same type.
     */
    private final Type type;

    public UpgradeItem(Type type, Properties properties) {
        super(properties);
        this.type = type;
    }

    public Type getUpgradeType() {
        return type;
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context, List<Component> tooltipComponents, TooltipFlag isAdvanced) {
        // The base lines are added first, so the upgrade description follows them.
        super.appendHoverText(stack, context, tooltipComponents, isAdvanced);
        switch (type) {
            case SPEED -> tooltipComponents.add(Component.translatable("item.great_storage.speed_upgrade.tooltip").withStyle(ChatFormatting.GRAY));
            case STACK -> tooltipComponents.add(Component.translatable("item.great_storage.stack_upgrade.tooltip").withStyle(ChatFormatting.GRAY));
            // Bulk export and keep-in-stock add a second dark-red line after their gray
            // description.
            case BULK_EXPORT -> {
                tooltipComponents.add(Component.translatable("item.great_storage.bulk_export_upgrade.tooltip").withStyle(ChatFormatting.GRAY));
                tooltipComponents.add(Component.translatable("item.great_storage.bulk_export_upgrade.tooltip2").withStyle(ChatFormatting.DARK_RED));
            }
            case CAPACITY -> tooltipComponents.add(Component.translatable("item.great_storage.capacity_upgrade.tooltip").withStyle(ChatFormatting.GRAY));
            case TRANSFER_RATE -> tooltipComponents.add(Component.translatable("item.great_storage.transfer_rate_upgrade.tooltip").withStyle(ChatFormatting.GRAY));
            case KEEP_IN_STOCK -> {
                tooltipComponents.add(Component.translatable("item.great_storage.keep_in_stock_upgrade.tooltip").withStyle(ChatFormatting.GRAY));
                tooltipComponents.add(Component.translatable("item.great_storage.keep_in_stock_upgrade.tooltip2").withStyle(ChatFormatting.DARK_RED));
            }
            case CRAFTING -> tooltipComponents.add(Component.translatable("item.great_storage.crafting_upgrade.tooltip").withStyle(ChatFormatting.GRAY));
        }
    }
}
