/*
 * Holds a processing pattern whose fixed inputs and outputs are read straight from the pattern
 * item, with no recipe lookup. fromItem returns null for an unencoded item or one missing inputs
 * or outputs. Otherwise it copies the inputs into a NonNullList. The first output serves as the
 * main output for both getOutput and matches.
 */
package net.solvetro.greatstorage.crafting;

import java.util.List;

import javax.annotation.Nullable;

import net.solvetro.greatstorage.api.crafting.ICraftingPattern;
import net.solvetro.greatstorage.api.crafting.ICraftingPatternSource;
import net.solvetro.greatstorage.item.ProcessPatternItem;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.world.item.ItemStack;

/**
 * 处理样板 —— 通用处理机器样板。
 * 与 ItemCraftingPattern 不同，此样板不进行配方匹配，
 * 输出为样板中指定的固定输出。
 */
public class ProcessPattern implements ICraftingPattern {

    private final NonNullList<ItemStack> inputs;
    private final List<ItemStack> outputs;

    @Nullable
    private final ICraftingPatternSource source;

    public ProcessPattern(NonNullList<ItemStack> inputs, List<ItemStack> outputs,
                           @Nullable ICraftingPatternSource source) {
        this.inputs = inputs;
        this.outputs = outputs;
        this.source = source;
    }

    @Nullable
    public static ProcessPattern fromItem(ItemStack patternStack, HolderLookup.Provider registries,
                                           @Nullable ICraftingPatternSource source) {
        if (!ProcessPatternItem.isEncoded(patternStack)) {
            return null;
        }

        List<ItemStack> rawInputs = ProcessPatternItem.getInputs(patternStack, registries);
        List<ItemStack> rawOutputs = ProcessPatternItem.getOutputs(patternStack, registries);

        if (rawOutputs.isEmpty() || rawInputs.isEmpty()) {
            return null;
        }

        // NonNullList.withSize fills every slot with EMPTY, and each slot is then overwritten.
        // This gives the interface's list type with the same order and size as the decoded inputs.
        NonNullList<ItemStack> inputs = NonNullList.withSize(rawInputs.size(), ItemStack.EMPTY);
        for (int i = 0; i < rawInputs.size(); i++) {
            inputs.set(i, rawInputs.get(i));
        }

        return new ProcessPattern(inputs, rawOutputs, source);
    }

    @Override
    public NonNullList<ItemStack> getInputs() {
        return inputs;
    }

    @Override
    public ItemStack getOutput() {
        // fromItem never builds a pattern without outputs, but the public constructor can, and
        // then EMPTY is returned.
        return outputs.isEmpty() ? ItemStack.EMPTY : outputs.get(0);
    }

    @Override
    public List<ItemStack> getOutputs() {
        return outputs;
    }

    @Override
    public boolean isProcess() {
        return true;
    }

    @Override
    public ICraftingPatternSource getSource() {
        return source;
    }

    public boolean matches(ItemStack request) {
        if (request.isEmpty() || outputs.isEmpty()) {
            return false;
        }
        // Only the first output is compared, by item and components but not by count, so a request
        // for a secondary output does not match.
        return ItemStack.isSameItemSameComponents(outputs.get(0), request);
    }
}
