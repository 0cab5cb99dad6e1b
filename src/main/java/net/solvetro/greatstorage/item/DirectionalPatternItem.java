/*
 * Turns an existing pattern's custom data into a directional pattern and reads it back. encode
 * copies the source tag and adds two things: an int array of face ordinals, one per input index,
 * and a single output-face ordinal. Each reader takes a fresh copy of the stack's CustomData tag.
 * Readers fall back to empty lists or Direction.DOWN when a key, index or ordinal is missing or
 * out of range. Inputs are matched to faces by list position, so getInputs keeps empty slots to
 * hold that alignment, while getOutputs drops them.
 */
package net.solvetro.greatstorage.item;

import java.util.ArrayList;
import java.util.List;

import net.solvetro.greatstorage.init.GreatStorageModItems;
import net.minecraft.ChatFormatting;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.CustomData;

/**
 * Directional Pattern: a pattern whose inputs each carry a target face and
 * whose outputs share one output face.
 *
 * <p>Inputs and outputs are kept in the item's {@link CustomData} tag, with
 * the input faces stored as an int array of {@link Direction} ordinals and
 * the output face as a single ordinal.
 */
public class DirectionalPatternItem extends Item {

    private static final String TAG_TYPE = "processType";
    private static final String TAG_INPUTS = "inputs";
    private static final String TAG_OUTPUTS = "outputs";
    private static final String TAG_INPUT_FACES = "inputFaces";
    private static final String TAG_OUTPUT_FACE = "outputFace";

    public DirectionalPatternItem(Properties properties) {
        super(properties);
    }

    /** {@code true} once the pattern has had its input faces encoded. */
    public static boolean isEncoded(ItemStack stack) {
        // Only stacks of this item type count, and a pattern whose data lacks the face array is
        // reported as unencoded even if it already holds inputs and outputs.
        if (stack.isEmpty() || !(stack.getItem() instanceof DirectionalPatternItem)) return false;
        var data = stack.get(DataComponents.CUSTOM_DATA);
        if (data == null) return false;
        return data.contains(TAG_INPUT_FACES);
    }

    public static List<ItemStack> getInputs(ItemStack pattern, HolderLookup.Provider registries) {
        var inputs = new ArrayList<ItemStack>();
        var data = pattern.get(DataComponents.CUSTOM_DATA);
        if (data == null) return inputs;
        CompoundTag tag = data.copyTag();
        if (!tag.contains(TAG_INPUTS, Tag.TAG_LIST)) return inputs;
        ListTag list = tag.getList(TAG_INPUTS, Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            ItemStack s = ItemStack.parseOptional(registries, list.getCompound(i));
            // Empty entries are kept as EMPTY rather than skipped so that list index i still
            // matches index i of the stored face array; appendHoverText relies on this when it
            // calls getInputFace with the same index.
            inputs.add(s.isEmpty() ? ItemStack.EMPTY : s);
        }
        return inputs;
    }

    public static List<ItemStack> getOutputs(ItemStack pattern, HolderLookup.Provider registries) {
        var outputs = new ArrayList<ItemStack>();
        var data = pattern.get(DataComponents.CUSTOM_DATA);
        if (data == null) return outputs;
        CompoundTag tag = data.copyTag();
        if (!tag.contains(TAG_OUTPUTS, Tag.TAG_LIST)) return outputs;
        ListTag list = tag.getList(TAG_OUTPUTS, Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            ItemStack s = ItemStack.parseOptional(registries, list.getCompound(i));
            // Outputs carry no per-index data, so empty entries are dropped and the result may be
            // shorter than the stored list.
            if (!s.isEmpty()) outputs.add(s);
        }
        return outputs;
    }

    /**
     * Returns the face the input at the given index is inserted into,
     * falling back to {@link Direction#DOWN} when no valid face is stored.
     */
    public static Direction getInputFace(ItemStack pattern, int slot) {
        var data = pattern.get(DataComponents.CUSTOM_DATA);
        if (data == null) return Direction.DOWN;
        CompoundTag tag = data.copyTag();
        if (!tag.contains(TAG_INPUT_FACES)) return Direction.DOWN;
        int[] faces = tag.getIntArray(TAG_INPUT_FACES);
        // Example: stored faces [2, 5] with slot 1 give ordinal 5, which is EAST in Direction's
        // declared order; slot 2 or a negative slot gives DOWN.
        if (slot < 0 || slot >= faces.length) return Direction.DOWN;
        int ordinal = faces[slot];
        Direction[] dirs = Direction.values();
        return ordinal >= 0 && ordinal < dirs.length ? dirs[ordinal] : Direction.DOWN;
    }

    public static int[] getInputFaces(ItemStack pattern) {
        var data = pattern.get(DataComponents.CUSTOM_DATA);
        if (data == null) return new int[0];
        CompoundTag tag = data.copyTag();
        if (!tag.contains(TAG_INPUT_FACES)) return new int[0];
        // Unlike getInputFace, the raw ordinals are returned unchecked, so callers see any
        // out-of-range values as stored.
        return tag.getIntArray(TAG_INPUT_FACES);
    }

    public static Direction getOutputFace(ItemStack pattern) {
        var data = pattern.get(DataComponents.CUSTOM_DATA);
        if (data == null) return Direction.DOWN;
        CompoundTag tag = data.copyTag();
        // A missing key reads as 0 from getInt, which is DOWN, so a pattern with no stored output
        // face and one encoded with DOWN give the same answer.
        int ordinal = tag.getInt(TAG_OUTPUT_FACE);
        Direction[] dirs = Direction.values();
        return ordinal >= 0 && ordinal < dirs.length ? dirs[ordinal] : Direction.DOWN;
    }

    /**
     * Builds an encoded Directional Pattern stack by copying the source
     * pattern's CustomData and adding the per-input face array and the
     * output face.
     */
    public static ItemStack encode(
            ItemStack sourceProcessPattern,
            int[] inputFaces,
            int outputFace,
            HolderLookup.Provider registries) {
        // The result is a fresh directional pattern stack whatever the source item's type or
        // count, and the source stack is left unchanged.
        ItemStack result = new ItemStack(GreatStorageModItems.DIRECTIONAL_PATTERN.get());
        var sourceData = sourceProcessPattern.get(DataComponents.CUSTOM_DATA);
        CompoundTag tag = sourceData != null ? sourceData.copyTag() : new CompoundTag();
        // The faces are written as given without range or length checks; the readers above supply
        // DOWN for any face they cannot resolve, and the source's input and output lists carry
        // over unchanged.
        tag.putIntArray(TAG_INPUT_FACES, inputFaces);
        tag.putInt(TAG_OUTPUT_FACE, outputFace);
        result.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
        return result;
    }

    private static final String[] FACE_NAMES = {"Down", "Up", "North", "South", "West", "East"};

    private static String faceName(Direction dir) {
        // Direction enum order: DOWN=0, UP=1, NORTH=2, SOUTH=3, WEST=4, EAST=5
        return dir.ordinal() < FACE_NAMES.length
                ? FACE_NAMES[dir.ordinal()]
                : dir.name();
    }

    @Override
    public void appendHoverText(
            ItemStack stack, Item.TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        // Unencoded stacks show only a red marker and no contents.
        if (!isEncoded(stack)) {
            tooltip.add(Component.literal("Unencoded").withStyle(ChatFormatting.RED));
            return;
        }
        var registries = context.registries();
        // Parsing the stored stacks needs registry access, so without it nothing further is added.
        if (registries == null) return;

        var inputs = getInputs(stack, registries);
        var outputs = getOutputs(stack, registries);

        for (int i = 0; i < inputs.size(); i++) {
            var in = inputs.get(i);
            // Skipped empty slots still advance i, keeping the face lookup aligned with the stored
            // slot position.
            if (in.isEmpty()) continue;
            var face = getInputFace(stack, i);
            tooltip.add(Component.literal(
                    in.getHoverName().getString() + " x" + in.getCount() + " → " + faceName(face))
                .withStyle(ChatFormatting.GRAY));
        }
        // All outputs share one face, so it is read once outside the loop.
        var outFace = getOutputFace(stack);
        for (var out : outputs) {
            tooltip.add(Component.literal(
                    "Output: " + out.getHoverName().getString() + " x" + out.getCount()
                            + " ← " + faceName(outFace))
                .withStyle(ChatFormatting.GOLD));
        }
    }

    @Override
    public Component getName(ItemStack stack) {
        // Encoded stacks use a fixed translation key instead of the item's default name.
        if (isEncoded(stack)) {
            return Component.translatable("item.great_storage.directional_pattern.encoded");
        }
        return super.getName(stack);
    }
}
