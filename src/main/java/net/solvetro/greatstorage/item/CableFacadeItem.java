/*
 * Makes item stacks that remember one chosen block. The block's registry id is stored as a string
 * under "FacadeBlock" in the stack's custom data component. `of` builds a stack of the registered
 * facade item and passes it to `setBlock`. `getBlock` reads the id back and resolves it against
 * the block registry, and the tooltip shows the resolved block's name.
 */
package net.solvetro.greatstorage.item;

import java.util.List;

import javax.annotation.Nullable;

import net.solvetro.greatstorage.init.GreatStorageModItems;
import net.minecraft.ChatFormatting;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

public class CableFacadeItem extends Item {
	public CableFacadeItem(Properties properties) {
		super(properties);
	}

	public static ItemStack of(Block block) {
		ItemStack stack = new ItemStack(GreatStorageModItems.CABLE_FACADE.get());
		setBlock(stack, block);
		return stack;
	}

	public static void setBlock(ItemStack stack, Block block) {
		ResourceLocation id = BuiltInRegistries.BLOCK.getKey(block);
		// `CustomData.update` changes only the "FacadeBlock" key and leaves any other custom data
		// on the stack in place. A later call replaces the earlier block.
		CustomData.update(DataComponents.CUSTOM_DATA, stack,
				(tag) -> tag.putString("FacadeBlock", id.toString()));
	}

	@Nullable
	public static Block getBlock(ItemStack stack) {
		CustomData data = stack.get(DataComponents.CUSTOM_DATA);
		if (data != null && data.contains("FacadeBlock")) {
			ResourceLocation id =
					ResourceLocation.tryParse(data.copyTag().getString("FacadeBlock"));
			// `tryParse` gives null for a malformed id string, so bad data reads as "no block" and
			// does not throw.
			if (id == null) {
				return null;
			}
			Block b = BuiltInRegistries.BLOCK.get(id);
			// The block registry falls back to air for an unknown id, so both an unknown id and an
			// explicit air block come back as null.
			return b == Blocks.AIR ? null : b;
		}
		return null;
	}

	@Override
	public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip,
			TooltipFlag flag) {
		Block b = getBlock(stack);
		// A stack with no block set adds no tooltip line.
		if (b != null) {
			tooltip.add(b.getName().copy().withStyle(ChatFormatting.GRAY));
		}
	}
}
