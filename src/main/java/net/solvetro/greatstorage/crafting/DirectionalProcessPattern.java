/*
 * Holds a processing pattern in which each input carries a block face, plus one face used for
 * output. fromItem reads the encoded pattern item, copies the inputs into a NonNullList, turns the
 * stored face ordinals into Direction values and builds the object from them. The getters then
 * hand back the stored list, outputs and array as they are. isProcess is always true, and
 * getOutput returns the first listed output.
 */
package net.solvetro.greatstorage.crafting;

import java.util.List;

import javax.annotation.Nullable;

import net.solvetro.greatstorage.api.crafting.ICraftingPattern;
import net.solvetro.greatstorage.api.crafting.ICraftingPatternSource;
import net.solvetro.greatstorage.item.DirectionalPatternItem;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.world.item.ItemStack;

/**
 * 有向处理样板 —— 数据容器，包含每个输入槽的面朝向和指定输出面。
 */
public class DirectionalProcessPattern implements ICraftingPattern {

    private final NonNullList<ItemStack> inputs;
    private final List<ItemStack> outputs;
    /**
     * One face per input slot; fromItem makes it the same length as inputs.
     */
    private final Direction[] inputFaces;
    private final Direction outputFace;

    @Nullable
    private final ICraftingPatternSource source;

    public DirectionalProcessPattern(NonNullList<ItemStack> inputs, List<ItemStack> outputs,
                                     Direction[] inputFaces, Direction outputFace,
                                     @Nullable ICraftingPatternSource source) {
        this.inputs = inputs;
        this.outputs = outputs;
        this.inputFaces = inputFaces;
        this.outputFace = outputFace;
        this.source = source;
    }

    @Nullable
    public static DirectionalProcessPattern fromItem(ItemStack patternStack, HolderLookup.Provider registries,
                                                      @Nullable ICraftingPatternSource source) {
        // Returns null for an unencoded stack, or for one with no inputs or no outputs, so callers
        // must handle a missing pattern.
        if (!DirectionalPatternItem.isEncoded(patternStack)) {
            return null;
        }

        List<ItemStack> rawInputs = DirectionalPatternItem.getInputs(patternStack, registries);
        List<ItemStack> rawOutputs = DirectionalPatternItem.getOutputs(patternStack, registries);

        if (rawOutputs.isEmpty() || rawInputs.isEmpty()) {
            return null;
        }

        NonNullList<ItemStack> inputs = NonNullList.withSize(rawInputs.size(), ItemStack.EMPTY);
        for (int i = 0; i < rawInputs.size(); i++) {
            inputs.set(i, rawInputs.get(i));
        }

        int[] facesRaw = DirectionalPatternItem.getInputFaces(patternStack);
        Direction[] dirs = Direction.values();
        Direction[] inputFaces = new Direction[rawInputs.size()];
        // Each input gets a face. A missing stored ordinal counts as 0, the first Direction
        // constant, and an ordinal outside the enum becomes DOWN. For example, three inputs with
        // stored faces [2, 9] give values()[2], DOWN and values()[0].
        for (int i = 0; i < inputFaces.length; i++) {
            int ordinal = i < facesRaw.length ? facesRaw[i] : 0;
            inputFaces[i] = (ordinal >= 0 && ordinal < dirs.length) ? dirs[ordinal] : Direction.DOWN;
        }

        Direction outputFace = DirectionalPatternItem.getOutputFace(patternStack);

        return new DirectionalProcessPattern(inputs, rawOutputs, inputFaces, outputFace, source);
    }

    @Override
    public NonNullList<ItemStack> getInputs() {
        return inputs;
    }

    @Override
    public ItemStack getOutput() {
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

    /**
     * 获取指定槽位的输入面朝向
     * @param index 槽位索引
     * @return 输入面朝向，默认 DOWN
     */
    public Direction getInputFace(int index) {
        // Out-of-range indexes, including negative ones, fall back to DOWN rather than throwing.
        return index >= 0 && index < inputFaces.length ? inputFaces[index] : Direction.DOWN;
    }

    /**
     * 获取指定的输出面朝向
     * @return 输出面朝向
     */
    public Direction getOutputFace() {
        return outputFace;
    }

    /**
     * 获取所有输入面朝向
     */
    public Direction[] getInputFaces() {
        // Returns the stored array itself, so any writes by a caller change this pattern's faces.
        return inputFaces;
    }
}
