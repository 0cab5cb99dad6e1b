/*
 * Stores a processing recipe in an item stack's custom data. encode builds a new pattern stack
 * holding a type number plus lists of input and output stacks, and the static readers parse those
 * lists back using a registry lookup. isEncoded counts a stack as encoded once an output list or a
 * single output entry exists, and the item's name and tooltip switch on that check. Readers work
 * on a copy of the stored tag, so they never change the stack, and stacks that come out empty are
 * dropped on both write and read.
 */
package net.solvetro.greatstorage.item;

import java.util.ArrayList;
import java.util.List;

import net.solvetro.greatstorage.init.GreatStorageModItems;
import net.minecraft.ChatFormatting;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.CustomData;

public class ProcessPatternItem extends Item {
    /**
     * These are stored under processType; the tooltip labels 2 as smithing, 3 as custom, and any
     * other number as stonecutter.
     */
    public static final int TYPE_STONECUTTER = 1;
    public static final int TYPE_SMITHING = 2;
    public static final int TYPE_CUSTOM = 3;

    private static final String TAG_TYPE = "processType";
    private static final String TAG_INPUTS = "inputs";
    private static final String TAG_OUTPUTS = "outputs";
    private static final String TAG_OUTPUT = "output"; // single output, read only when no output list exists

    public ProcessPatternItem(Properties properties) {
        super(properties);
    }

    /**
     * A pattern made by encode always has an outputs list, even an empty one, so it counts as
     * encoded even when it has no outputs.
     */
    public static boolean isEncoded(ItemStack stack) {
        if (stack.isEmpty() || !(stack.getItem() instanceof ProcessPatternItem)) return false;
        CustomData dc = stack.get(DataComponents.CUSTOM_DATA);
        if (dc == null) return false;
        return dc.contains(TAG_OUTPUTS) || dc.contains(TAG_OUTPUT);
    }

    public static int getType(ItemStack stack) {
        CustomData dc = stack.get(DataComponents.CUSTOM_DATA);
        // Only a stack with no custom data gets TYPE_STONECUTTER here; custom data without
        // processType reads as 0, which the tooltip also labels as stonecutter.
        if (dc == null) return TYPE_STONECUTTER;
        return dc.copyTag().getInt(TAG_TYPE);
    }

    public static List<ItemStack> getInputs(ItemStack pattern, HolderLookup.Provider registries) {
        List<ItemStack> inputs = new ArrayList<>();
        CustomData dc = pattern.get(DataComponents.CUSTOM_DATA);
        if (dc == null) return inputs;
        CompoundTag tag = dc.copyTag();
        // 9 and 10 are the NBT type ids for list and compound, so inputs stored as any other tag
        // type are treated as absent, and only compound entries are parsed.
        if (!tag.contains(TAG_INPUTS, 9)) return inputs; // no inputs stored
        ListTag list = tag.getList(TAG_INPUTS, 10);
        for (int i = 0; i < list.size(); i++) {
            ItemStack s = ItemStack.parseOptional(registries, list.getCompound(i));
            if (!s.isEmpty()) inputs.add(s);
        }
        return inputs;
    }

    public static List<ItemStack> getOutputs(ItemStack pattern, HolderLookup.Provider registries) {
        List<ItemStack> outputs = new ArrayList<>();
        CustomData dc = pattern.get(DataComponents.CUSTOM_DATA);
        if (dc == null) return outputs;
        CompoundTag tag = dc.copyTag();
        // The outputs list takes priority; the single output entry is read only as a fallback, and
        // encode never writes it.
        if (tag.contains(TAG_OUTPUTS, 9)) {
            ListTag list = tag.getList(TAG_OUTPUTS, 10);
            for (int i = 0; i < list.size(); i++) {
                ItemStack s = ItemStack.parseOptional(registries, list.getCompound(i));
                if (!s.isEmpty()) outputs.add(s);
            }
        } else if (tag.contains(TAG_OUTPUT)) {
            ItemStack s = ItemStack.parseOptional(registries, tag.getCompound(TAG_OUTPUT));
            if (!s.isEmpty()) outputs.add(s);
        }
        return outputs;
    }

    /**
     * Returns the first parsed output, or ItemStack.EMPTY when none parse.
     */
    public static ItemStack getOutput(ItemStack pattern, HolderLookup.Provider registries) {
        List<ItemStack> outputs = getOutputs(pattern, registries);
        return outputs.isEmpty() ? ItemStack.EMPTY : outputs.get(0);
    }

    /** Create an encoded pattern from the given inputs and outputs, skipping empty stacks. */
    public static ItemStack encode(int type, List<ItemStack> inputs, List<ItemStack> outputs,
                                   HolderLookup.Provider registries) {
        // Always a fresh single pattern stack; the caller's lists are only read, and empty entries
        // in them are skipped.
        ItemStack result = new ItemStack(GreatStorageModItems.PROCESS_PATTERN.get());
        CompoundTag tag = new CompoundTag();
        tag.putInt(TAG_TYPE, type);

        ListTag outputList = new ListTag();
        for (ItemStack out : outputs) {
            if (!out.isEmpty()) outputList.add(out.save(registries));
        }
        // Written even when empty, which makes isEncoded true for every stack this method returns.
        tag.put(TAG_OUTPUTS, outputList);

        ListTag inputList = new ListTag();
        for (ItemStack in : inputs) {
            if (!in.isEmpty()) inputList.add(in.save(registries));
        }
        tag.put(TAG_INPUTS, inputList);

        result.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
        return result;
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltipComponents, TooltipFlag tooltipFlag) {
        if (!isEncoded(stack)) {
            tooltipComponents.add(Component.translatable("item.great_storage.process_pattern.unencoded")
                    .withStyle(ChatFormatting.RED));
            return;
        }
        HolderLookup.Provider registries = context.registries();
        // An encoded pattern shows no lines at all when the tooltip has no registry lookup,
        // because the stored stacks need one to parse.
        if (registries == null) return;

        int type = getType(stack);
        String typeKey = type == TYPE_SMITHING ? "item.great_storage.process_pattern.type.smithing"
                : type == TYPE_CUSTOM ? "item.great_storage.process_pattern.type.custom"
                : "item.great_storage.process_pattern.type.stonecutter";
        tooltipComponents.add(Component.translatable(typeKey).withStyle(ChatFormatting.AQUA));

        List<ItemStack> outputs = getOutputs(stack, registries);
        for (ItemStack out : outputs) {
            // Reuses the crafting pattern's output translation key, adding one line per parsed
            // output.
            tooltipComponents.add(Component.translatable("item.great_storage.crafting_pattern.output",
                    out.getHoverName()).withStyle(ChatFormatting.GRAY));
        }
    }

    @Override
    public Component getName(ItemStack stack) {
        // Encoded patterns get a fixed translated name instead of the item's default name.
        if (isEncoded(stack)) {
            return Component.translatable("item.great_storage.process_pattern.encoded");
        }
        return super.getName(stack);
    }
}
