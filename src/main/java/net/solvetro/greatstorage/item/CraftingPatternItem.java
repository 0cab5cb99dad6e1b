/*
 * Stores a crafting recipe on an item stack as custom data. `encode` builds a fresh pattern stack
 * whose tag holds the output under "output", each non-empty input under "input0" to "input8", and
 * an optional recipe id. `getInputs`, `getOutput` and `getRecipeId` parse these back using a
 * registry lookup. `isEncoded` only checks for the output key, and that check decides both the
 * tooltip and the displayed name.
 */
package net.solvetro.greatstorage.item;

import java.util.List;

import javax.annotation.Nullable;

import net.solvetro.greatstorage.init.GreatStorageModItems;
import net.minecraft.ChatFormatting;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.CustomData;

public class CraftingPatternItem extends Item {
	private static final String TAG_OUTPUT = "output";
	private static final String TAG_INPUT = "input";
	private static final String TAG_RECIPE_ID = "recipe_id";

	public CraftingPatternItem(Properties properties) {
		super(properties);
	}

	public static boolean isEncoded(ItemStack stack) {
		// A stack of another item never counts as encoded, even if it carries an "output" key.
		if (stack.isEmpty() || !(stack.getItem() instanceof CraftingPatternItem)) {
			return false;
		}
		CustomData data = stack.get(DataComponents.CUSTOM_DATA);
		return data != null && data.contains(TAG_OUTPUT);
	}

	public static NonNullList<ItemStack> getInputs(ItemStack pattern,
			HolderLookup.Provider registries) {
		// The result always has nine slots, with missing keys left EMPTY. For example, a tag
		// holding only "input0" and "input4" gives stacks at indices 0 and 4 and EMPTY in the
		// other seven.
		NonNullList<ItemStack> inputs = NonNullList.withSize(9, ItemStack.EMPTY);
		CustomData data = pattern.get(DataComponents.CUSTOM_DATA);
		if (data == null)
			return inputs;
		// `copyTag` returns a copy, so reading here cannot change the stack's component.
		CompoundTag tag = data.copyTag();
		for (int i = 0; i < 9; i++) {
			String key = TAG_INPUT + i;
			if (tag.contains(key)) {
				// `parseOptional` yields EMPTY for stack data it cannot read, so a bad entry
				// becomes an empty slot rather than an error.
				inputs.set(i, ItemStack.parseOptional(registries, tag.getCompound(key)));
			}
		}
		return inputs;
	}

	public static ItemStack getOutput(ItemStack pattern, HolderLookup.Provider registries) {
		CustomData data = pattern.get(DataComponents.CUSTOM_DATA);
		if (data == null)
			return ItemStack.EMPTY;
		CompoundTag tag = data.copyTag();
		if (!tag.contains(TAG_OUTPUT))
			return ItemStack.EMPTY;
		return ItemStack.parseOptional(registries, tag.getCompound(TAG_OUTPUT));
	}

	@Nullable
	public static ResourceLocation getRecipeId(ItemStack pattern) {
		CustomData data = pattern.get(DataComponents.CUSTOM_DATA);
		if (data == null)
			return null;
		CompoundTag tag = data.copyTag();
		if (!tag.contains(TAG_RECIPE_ID))
			return null;
		String id = tag.getString(TAG_RECIPE_ID);
		// An empty string is treated the same as a missing id, and a malformed one makes
		// `tryParse` return null.
		return id.isEmpty() ? null : ResourceLocation.tryParse(id);
	}

	public static ItemStack encode(ItemStack blank, NonNullList<ItemStack> inputs, ItemStack output,
			@Nullable ResourceLocation recipeId, HolderLookup.Provider registries) {
		ItemStack result = new ItemStack(GreatStorageModItems.CRAFTING_PATTERN.get());
		CompoundTag tag = new CompoundTag();
		// `output` must be a non-empty stack, because `ItemStack.save` rejects empty stacks.
		tag.put(TAG_OUTPUT, output.save(registries));
		// `inputs` must have at least nine entries. Empty slots write no key, and `getInputs`
		// later restores them as EMPTY.
		for (int i = 0; i < 9; i++) {
			if (!inputs.get(i).isEmpty()) {
				tag.put(TAG_INPUT + i, inputs.get(i).save(registries));
			}
		}
		if (recipeId != null) {
			tag.putString(TAG_RECIPE_ID, recipeId.toString());
		}
		// The whole custom data component is set from this new tag, so the result carries nothing
		// but the pattern keys.
		result.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
		return result;
	}

	@Override
	public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip,
			TooltipFlag flag) {
		if (!isEncoded(stack)) {
			tooltip.add(Component.translatable("item.great_storage.crafting_pattern.unencoded")
					.withStyle(ChatFormatting.RED));
			return;
		}
		HolderLookup.Provider registries = context.registries();
		// Without a registry lookup the stored stacks cannot be parsed, so encoded patterns then
		// show no output lines.
		if (registries != null) {
			ItemStack output = getOutput(stack, registries);
			if (!output.isEmpty()) {
				tooltip.add(Component.translatable("item.great_storage.crafting_pattern.output",
						output.getHoverName()).withStyle(ChatFormatting.GRAY));
				// The count appears on its own line after a multiplication sign; an output of four
				// torches shows as "  × 4".
				tooltip.add(Component.literal("  \u00d7 " + output.getCount())
						.withStyle(ChatFormatting.DARK_GRAY));
			}
		}
	}

	@Override
	public Component getName(ItemStack stack) {
		// Encoded patterns get one fixed translated name, whatever they produce. Blank ones keep
		// the item's default name.
		if (isEncoded(stack)) {
			return Component.translatable("item.great_storage.crafting_pattern.encoded");
		}
		return super.getName(stack);
	}
}
