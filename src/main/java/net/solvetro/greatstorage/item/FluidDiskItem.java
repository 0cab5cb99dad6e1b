/*
 * Keeps a fluid disk's identity and usage figures in the stack's CustomData and renders them as a
 * tooltip. Usage, type count and type limit are plain values written through the setters and only
 * read back here; nothing in this class computes them. The UUID is assigned once on the server
 * from inventoryTick and then left as is. The tooltip marks disks still without an id as unlinked.
 */
package net.solvetro.greatstorage.item;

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
 * Fluid storage disk. Capacity comes from the supplier given at
 * construction. Each disk is given a UUID on the server the first time
 * it ticks in an inventory.
 */
public class FluidDiskItem extends Item {

    /**
     * The supplier is read on every call to getCapacityInMB rather than cached, so the tooltip
     * reflects whatever the supplier currently returns.
     */
    private final LongSupplier capacitySupplier;

    public FluidDiskItem(Properties properties, LongSupplier capacityInMB) {
        super(properties);
        this.capacitySupplier = capacityInMB;
    }

    public long getCapacityInMB() {
        return capacitySupplier.getAsLong();
    }

    @Nullable
    public static UUID getDiskId(ItemStack stack) {
        if (!stack.has(DataComponents.CUSTOM_DATA)) return null;
        var data = stack.get(DataComponents.CUSTOM_DATA);
        if (data == null || !data.contains("DiskId")) return null;
        return data.copyTag().getUUID("DiskId");
    }

    public static void setDiskId(ItemStack stack, UUID id) {
        CustomData.update(DataComponents.CUSTOM_DATA, stack, tag -> tag.putUUID("DiskId", id));
    }

    public static long getDiskUsed(ItemStack stack) {
        // Each getter returns 0 when the component or its key is absent, so a disk with no stored
        // figures reads as empty with no type limit.
        if (!stack.has(DataComponents.CUSTOM_DATA)) return 0L;
        var data = stack.get(DataComponents.CUSTOM_DATA);
        if (data == null || !data.contains("FluidDiskUsed")) return 0L;
        return data.copyTag().getLong("FluidDiskUsed");
    }

    public static void setDiskUsed(ItemStack stack, long used) {
        CustomData.update(DataComponents.CUSTOM_DATA, stack, tag -> tag.putLong("FluidDiskUsed", used));
    }

    public static int getDiskTypes(ItemStack stack) {
        if (!stack.has(DataComponents.CUSTOM_DATA)) return 0;
        var data = stack.get(DataComponents.CUSTOM_DATA);
        if (data == null || !data.contains("FluidDiskTypes")) return 0;
        return data.copyTag().getInt("FluidDiskTypes");
    }

    public static int getDiskTypeLimit(ItemStack stack) {
        if (!stack.has(DataComponents.CUSTOM_DATA)) return 0;
        var data = stack.get(DataComponents.CUSTOM_DATA);
        if (data == null || !data.contains("FluidDiskTypeLimit")) return 0;
        return data.copyTag().getInt("FluidDiskTypeLimit");
    }

    /**
     * Count and limit are written together in one update, keeping the pair consistent for the
     * tooltip.
     */
    public static void setDiskTypes(ItemStack stack, int types, int typeLimit) {
        CustomData.update(DataComponents.CUSTOM_DATA, stack, tag -> {
            tag.putInt("FluidDiskTypes", types);
            tag.putInt("FluidDiskTypeLimit", typeLimit);
        });
    }

    @Override
    public void inventoryTick(ItemStack stack, Level level, Entity entity, int slotId, boolean isSelected) {
        // Only the server assigns the id, and only when none is stored, so an existing id survives
        // later ticks.
        if (!level.isClientSide && getDiskId(stack) == null) {
            setDiskId(stack, UUID.randomUUID());
        }
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        var id = getDiskId(stack);
        long used = getDiskUsed(stack);
        long cap = getCapacityInMB();
        // Example: 750 used of 1000 mB gives 75, which is not below 75 and so shows yellow; a
        // capacity of 0 or less shows 0% instead of dividing by zero.
        int pct = cap > 0 ? (int) (used * 100 / cap) : 0;
        var fillColor = pct < 75 ? ChatFormatting.GREEN :
                pct < 90 ? ChatFormatting.YELLOW :
                ChatFormatting.RED;
        tooltip.add(Component.literal(used + " / " + cap + " mB (" + pct + "%)")
                .withStyle(fillColor));

        // Type limit info
        int types = getDiskTypes(stack);
        int typeLimit = getDiskTypeLimit(stack);
        // A limit of 0, which is also the default when none is stored, hides the type line
        // entirely.
        if (typeLimit > 0) {
            // Integer arithmetic sets the yellow threshold: a limit of 8 gives 6, so 6 or 7 types
            // show yellow and 8 or more show red.
            var typeColor = types >= typeLimit ? ChatFormatting.RED :
                    types >= typeLimit * 3 / 4 ? ChatFormatting.YELLOW : ChatFormatting.GRAY;
            tooltip.add(Component.translatable("tooltip.great_storage.disk_types",
                    types, typeLimit).withStyle(typeColor));
        }

        if (id == null) {
            tooltip.add(Component.literal("Unlinked").withStyle(ChatFormatting.DARK_GRAY));
        }
    }
}
