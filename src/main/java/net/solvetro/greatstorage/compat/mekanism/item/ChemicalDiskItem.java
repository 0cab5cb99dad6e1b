/*
 * Adds a chemical storage disk item whose stack carries a link id plus cached usage figures in its
 * custom data. The static getters and setters read and write those keys, and each getter returns 0
 * or null when the custom data or the key is absent. inventoryTick gives an unlinked disk a random
 * id on the server side, and that id is what storage code uses to find the disk's contents. The
 * tooltip only reads the cached figures, so it shows whatever the setters last wrote.
 */
package net.solvetro.greatstorage.compat.mekanism.item;

import java.util.List;
import java.util.UUID;
import java.util.function.LongSupplier;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.Level;

/**
 * Physical chemical storage disk item for Mekanism chemicals.
 * The disk is linked to its stored contents through a UUID in its custom data.
 */
public class ChemicalDiskItem extends Item {

    /**
     * Read on every call rather than once, so a capacity supplied later, for example from config,
     * is picked up without recreating the item.
     */
    private final LongSupplier capacitySupplier;

    public ChemicalDiskItem(Properties properties, LongSupplier capacityInMB) {
        super(properties);
        this.capacitySupplier = capacityInMB;
    }

    public long getCapacityInMB() {
        return capacitySupplier.getAsLong();
    }

    @Nullable
    public static UUID getDiskId(ItemStack stack) {
        if (!stack.has(DataComponents.CUSTOM_DATA)) return null;
        // The custom data is read through copyTag, so the getters work on a copy and never change
        // the stack.
        CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        if (data != null && data.contains("DiskId")) {
            return data.copyTag().getUUID("DiskId");
        }
        return null;
    }

    public static void setDiskId(ItemStack stack, UUID id) {
        // CustomData.update applies the change to the existing tag, so the other keys on the stack
        // survive.
        CustomData.update(DataComponents.CUSTOM_DATA, stack, tag -> tag.putUUID("DiskId", id));
    }

    public static long getDiskUsed(ItemStack stack) {
        if (!stack.has(DataComponents.CUSTOM_DATA)) return 0;
        CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        if (data != null && data.contains("ChemicalDiskUsed")) {
            return data.copyTag().getLong("ChemicalDiskUsed");
        }
        return 0;
    }

    public static void setDiskUsed(ItemStack stack, long used) {
        CustomData.update(DataComponents.CUSTOM_DATA, stack, tag -> tag.putLong("ChemicalDiskUsed", used));
    }

    public static int getDiskTypes(ItemStack stack) {
        if (!stack.has(DataComponents.CUSTOM_DATA)) return 0;
        CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        if (data != null && data.contains("ChemicalDiskTypes")) {
            return data.copyTag().getInt("ChemicalDiskTypes");
        }
        return 0;
    }

    public static int getDiskTypeLimit(ItemStack stack) {
        if (!stack.has(DataComponents.CUSTOM_DATA)) return 0;
        CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        if (data != null && data.contains("ChemicalDiskTypeLimit")) {
            return data.copyTag().getInt("ChemicalDiskTypeLimit");
        }
        return 0;
    }

    /**
     * Both keys are written in one update so the count and its limit always change together.
     */
    public static void setDiskTypes(ItemStack stack, int types, int typeLimit) {
        CustomData.update(DataComponents.CUSTOM_DATA, stack, tag -> {
            tag.putInt("ChemicalDiskTypes", types);
            tag.putInt("ChemicalDiskTypeLimit", typeLimit);
        });
    }

    @Override
    public void inventoryTick(ItemStack stack, Level level, Entity entity, int slotId, boolean isSelected) {
        // Runs only while the stack ticks in an entity's inventory and only on the server, so a
        // disk that never does this stays unlinked and shows "Unlinked" in its tooltip.
        if (!level.isClientSide && getDiskId(stack) == null) {
            setDiskId(stack, UUID.randomUUID());
        }
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        long used = getDiskUsed(stack);
        long cap = getCapacityInMB();
        // Integer percentage truncates: 750 used of 1000 gives 75, which is yellow, and 899 of
        // 1000 gives 89, still yellow. A capacity of 0 shows 0% and avoids dividing by zero.
        int pct = cap > 0 ? (int) (used * 100L / cap) : 0;
        ChatFormatting fillColor = pct < 75 ? ChatFormatting.GREEN : pct < 90 ? ChatFormatting.YELLOW : ChatFormatting.RED;
        tooltip.add(Component.literal(used + " / " + cap + " mB (" + pct + "%)").withStyle(fillColor));
        int types = getDiskTypes(stack);
        int typeLimit = getDiskTypeLimit(stack);
        // A limit of 0, which is also the value when the key is missing, hides the type line
        // entirely.
        if (typeLimit > 0) {
            // The three-quarter threshold uses integer math: with a limit of 32 it is 24, so 24 to
            // 31 types show yellow and 32 or more show red.
            ChatFormatting typeColor = types >= typeLimit ? ChatFormatting.RED : types >= typeLimit * 3 / 4 ? ChatFormatting.YELLOW : ChatFormatting.GRAY;
            tooltip.add(Component.translatable("tooltip.great_storage.disk_types", types, typeLimit).withStyle(typeColor));
        }
        UUID id = getDiskId(stack);
        if (id == null) {
            tooltip.add(Component.literal("Unlinked").withStyle(ChatFormatting.DARK_GRAY));
        }
    }
}
