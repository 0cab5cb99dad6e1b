/*
 * Describes a storage disk identified by a random UUID in its custom data, which also holds cached
 * counts of used items, stored types and a type limit. The disk gets its id the first time it
 * ticks in an inventory on the server. The usage figures are written through the static setters
 * and read back with zero or null defaults. The tooltip turns those numbers into a fill percentage
 * and a type count, each colored by how full it is.
 */
package net.solvetro.greatstorage.item;

import java.util.List;
import java.util.UUID;
import java.util.function.IntSupplier;

import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.Level;

public class StorageDiskItem extends Item {
    /**
     * Queried on every getCapacity call rather than cached, so the capacity follows whatever the
     * supplier returns at that moment.
     */
    private final IntSupplier capacitySupplier;

    public StorageDiskItem(Properties properties, IntSupplier capacity) {
        super(properties);
        this.capacitySupplier = capacity;
    }

    public int getCapacity() {
        return capacitySupplier.getAsInt();
    }

    /**
     * Returns null when no DiskId is stored; the tooltip then shows the disk as unlinked.
     */
    public static UUID getDiskId(ItemStack stack) {
        if (!stack.has(DataComponents.CUSTOM_DATA)) return null;
        CustomData dc = stack.get(DataComponents.CUSTOM_DATA);
        if (dc == null || !dc.contains("DiskId")) return null;
        return dc.copyTag().getUUID("DiskId");
    }

    public static void setDiskId(ItemStack stack, UUID id) {
        CustomData.update(DataComponents.CUSTOM_DATA, stack, tag -> tag.putUUID("DiskId", id));
    }

    public static long getDiskUsed(ItemStack stack) {
        if (!stack.has(DataComponents.CUSTOM_DATA)) return 0L;
        CustomData dc = stack.get(DataComponents.CUSTOM_DATA);
        if (dc == null || !dc.contains("DiskUsed")) return 0L;
        return dc.copyTag().getLong("DiskUsed");
    }

    /**
     * Each setter rewrites only its own keys through CustomData.update, leaving the other stored
     * values unchanged.
     */
    public static void setDiskUsed(ItemStack stack, long used) {
        CustomData.update(DataComponents.CUSTOM_DATA, stack, tag -> tag.putLong("DiskUsed", used));
    }

    public static int getDiskTypes(ItemStack stack) {
        if (!stack.has(DataComponents.CUSTOM_DATA)) return 0;
        CustomData dc = stack.get(DataComponents.CUSTOM_DATA);
        if (dc == null || !dc.contains("DiskTypes")) return 0;
        return dc.copyTag().getInt("DiskTypes");
    }

    public static int getDiskTypeLimit(ItemStack stack) {
        if (!stack.has(DataComponents.CUSTOM_DATA)) return 0;
        CustomData dc = stack.get(DataComponents.CUSTOM_DATA);
        if (dc == null || !dc.contains("DiskTypeLimit")) return 0;
        return dc.copyTag().getInt("DiskTypeLimit");
    }

    public static void setDiskTypes(ItemStack stack, int types, int typeLimit) {
        CustomData.update(DataComponents.CUSTOM_DATA, stack, tag -> {
            tag.putInt("DiskTypes", types);
            tag.putInt("DiskTypeLimit", typeLimit);
        });
    }

    @Override
    public void inventoryTick(ItemStack stack, Level level, Entity entity, int slotId, boolean isSelected) {
        // Only the server assigns an id, and only once: after the first write getDiskId is
        // non-null, so later ticks skip this block.
        if (!level.isClientSide && getDiskId(stack) == null) {
            UUID id = UUID.randomUUID();
            setDiskId(stack, id);
            if (level instanceof ServerLevel serverLevel) {
            }
        }
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltipComponents, TooltipFlag tooltipFlag) {
        UUID id = getDiskId(stack);
        long used = getDiskUsed(stack);
        int cap = getCapacity();
        // The division happens on the long before the int cast. For example, 750 used of 1000
        // gives 75, which is yellow, and 900 gives 90, which is red. A capacity of 0 shows 0%.
        int pct = cap > 0 ? (int) (used * 100 / cap) : 0;
        net.minecraft.ChatFormatting fillColor = pct < 75 ? net.minecraft.ChatFormatting.GREEN
                : pct < 90 ? net.minecraft.ChatFormatting.YELLOW : net.minecraft.ChatFormatting.RED;
        tooltipComponents.add(net.minecraft.network.chat.Component.literal(used + " / " + cap + " items (" + pct + "%)").withStyle(fillColor));

        int types = getDiskTypes(stack);
        int typeLimit = getDiskTypeLimit(stack);
        // A disk with no stored type limit shows no type line.
        if (typeLimit > 0) {
            // The yellow threshold uses integer division: a limit of 63 gives 63*3/4 = 47, so 47
            // to 62 types show yellow and 63 or more show red.
            net.minecraft.ChatFormatting typeColor = types >= typeLimit ? net.minecraft.ChatFormatting.RED
                    : types >= typeLimit * 3 / 4 ? net.minecraft.ChatFormatting.YELLOW : net.minecraft.ChatFormatting.GRAY;
            tooltipComponents.add(net.minecraft.network.chat.Component.translatable(
                    "tooltip.great_storage.disk_types", types, typeLimit).withStyle(typeColor));
        }

        // The unlinked note appears only until inventoryTick has assigned an id.
        if (id == null) {
            tooltipComponents.add(net.minecraft.network.chat.Component.literal("Unlinked").withStyle(net.minecraft.ChatFormatting.DARK_GRAY));
        }
    }
}
