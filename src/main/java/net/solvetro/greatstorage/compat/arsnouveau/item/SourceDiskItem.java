/*
 * An item whose stack keeps a UUID and a used amount in its custom data component. Its capacity is
 * read from a supplier on every call, so it can change after the item is built. On the server, the
 * stack gets a random id the first time it is ticked in an inventory. The tooltip shows used over
 * capacity with a fill colour, plus an "Unlinked" line while no id is set.
 */
package net.solvetro.greatstorage.compat.arsnouveau.item;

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

public class SourceDiskItem extends Item {

	/**
	 * Read through getCapacity, so each call sees the supplier's current value.
	 */
	private final LongSupplier capacitySupplier;

	public SourceDiskItem(Properties properties, LongSupplier capacity) {
		super(properties);
		this.capacitySupplier = capacity;
	}

	public long getCapacity() {
		return capacitySupplier.getAsLong();
	}

	@Nullable
	public static UUID getDiskId(ItemStack disk) {
		// A stack without custom data has never been given an id, and the tooltip shows a null
		// result as "Unlinked".
		if (!disk.has(DataComponents.CUSTOM_DATA)) return null;
		CustomData customData = disk.get(DataComponents.CUSTOM_DATA);
		if (customData != null && customData.contains("DiskId")) {
			return customData.copyTag().getUUID("DiskId");
		}
		return null;
	}

	public static void setDiskId(ItemStack disk, UUID diskId) {
		// CustomData.update applies the change to a copy of the existing tag and writes it back,
		// so other keys such as SourceDiskUsed are kept.
		CustomData.update(DataComponents.CUSTOM_DATA, disk, tag -> tag.putUUID("DiskId", diskId));
	}

	public static long getDiskUsed(ItemStack disk) {
		// Missing data counts as empty, so a fresh disk reads 0.
		if (!disk.has(DataComponents.CUSTOM_DATA)) return 0;
		CustomData customData = disk.get(DataComponents.CUSTOM_DATA);
		if (customData != null && customData.contains("SourceDiskUsed")) {
			return customData.copyTag().getLong("SourceDiskUsed");
		}
		return 0;
	}

	public static void setDiskUsed(ItemStack disk, long used) {
		CustomData.update(DataComponents.CUSTOM_DATA, disk, tag -> tag.putLong("SourceDiskUsed", used));
	}

	@Override
	public void inventoryTick(ItemStack stack, Level level, Entity entity, int slotId, boolean isSelected) {
		// Only the server assigns the id, so the client never makes its own random UUID. The null
		// check limits this to the first tick after the id is missing.
		if (!level.isClientSide && getDiskId(stack) == null) {
			setDiskId(stack, UUID.randomUUID());
		}
	}

	@Override
	public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
		long used = getDiskUsed(stack);
		long cap = getCapacity();
		// The percentage is rounded down, and a zero or negative capacity shows 0% instead of
		// dividing by zero. For used 750 and cap 1000, pct is 75, which gives yellow.
		int pct = cap > 0 ? (int) (used * 100 / cap) : 0;
		ChatFormatting fillColor = pct < 75 ? ChatFormatting.GREEN :
				pct < 90 ? ChatFormatting.YELLOW : ChatFormatting.RED;
		tooltip.add(Component.literal(formatSource(used) + " / " + formatSource(cap) + " (" + pct + "%)").withStyle(fillColor));

		UUID diskId = getDiskId(stack);
		if (diskId == null) {
			tooltip.add(Component.literal("Unlinked").withStyle(ChatFormatting.DARK_GRAY));
		}
	}

	public static String formatSource(long amount) {
		// The output has one decimal and a suffix: 1_500_000 gives "1.5M", 2_500 gives "2.5K" and
		// 999 stays "999". String.format uses the default locale, so the decimal separator can
		// vary.
		if (amount >= 1_000_000) {
			return String.format("%.1fM", amount / 1_000_000.0);
		} else if (amount >= 1_000) {
			return String.format("%.1fK", amount / 1_000.0);
		}
		return String.valueOf(amount);
	}
}
