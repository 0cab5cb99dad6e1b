/*
 * Tracks one request to run a crafting pattern a given number of times, with its state, an
 * optional CPU position, a count of finished crafts and a tree of child jobs. Callers move the job
 * through CraftingJobState with setState and record progress with incrementCompletedCrafts, while
 * subJobsDone and subJobsFailed summarise the direct children. save writes the job, its pattern's
 * inputs and outputs and its children to NBT, and load rebuilds the tree from that, creating a
 * ProcessPattern or ItemCraftingPattern according to the saved isProcess flag.
 */
package net.solvetro.greatstorage.api.crafting;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.solvetro.greatstorage.crafting.ItemCraftingPattern;
import net.solvetro.greatstorage.crafting.ProcessPattern;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class CraftingJob {

    private final UUID id;
    private final ICraftingPattern pattern;
    private final long craftCount;
    private CraftingJobState state;
    /**
     * Outside code reads these through an unmodifiable view and adds only through addSubJob; load
     * fills the list directly.
     */
    private final List<CraftingJob> subJobs = new ArrayList<>();

    @Nullable
    private BlockPos assignedCpu;

    /**
     * Raised one at a time by incrementCompletedCrafts; nothing here compares it with craftCount.
     */
    private long completedCrafts = 0;

    /**
     * A new job gets a random id and starts PENDING; a count below 1 is raised to 1, so 0 or -5
     * becomes 1.
     */
    public CraftingJob(ICraftingPattern pattern, long craftCount) {
        this.id = UUID.randomUUID();
        this.pattern = pattern;
        this.craftCount = Math.max(1, craftCount);
        this.state = CraftingJobState.PENDING;
    }

    /**
     * Used by load to restore saved values as they were, so the craft count is not clamped here.
     */
    private CraftingJob(UUID id, ICraftingPattern pattern, long craftCount,
                         CraftingJobState state, long completedCrafts, @Nullable BlockPos assignedCpu) {
        this.id = id;
        this.pattern = pattern;
        this.craftCount = craftCount;
        this.state = state;
        this.completedCrafts = completedCrafts;
        this.assignedCpu = assignedCpu;
    }

    public UUID getId() { return id; }
    public ICraftingPattern getPattern() { return pattern; }
    public long getCraftCount() { return craftCount; }
    public CraftingJobState getState() { return state; }
    public void setState(CraftingJobState state) { this.state = state; }
    public List<CraftingJob> getSubJobs() { return Collections.unmodifiableList(subJobs); }
    public void addSubJob(CraftingJob subJob) { this.subJobs.add(subJob); }
    @Nullable public BlockPos getAssignedCpu() { return assignedCpu; }
    public void setAssignedCpu(@Nullable BlockPos pos) { this.assignedCpu = pos; }
    public long getCompletedCrafts() { return completedCrafts; }
    public void incrementCompletedCrafts() { this.completedCrafts++; }

    /**
     * True only when every direct child is DONE; a job with no children counts as done, and a
     * FAILED or still running child makes this false.
     */
    public boolean subJobsDone() {
        for (CraftingJob sub : subJobs) {
            if (sub.getState() != CraftingJobState.DONE) return false;
        }
        return true;
    }

    /**
     * Checks direct children only, not their own children; an empty list gives false.
     */
    public boolean subJobsFailed() {
        for (CraftingJob sub : subJobs) {
            if (sub.getState() == CraftingJobState.FAILED) return true;
        }
        return false;
    }

    /**
     * Multiplies in long arithmetic and caps before the int cast, so 100 crafts of a 4-item output
     * give 400, while a product above 2147483647 is held at that maximum.
     */
    public ItemStack getRequestedOutput() {
        ItemStack base = pattern.getOutput().copy();
        base.setCount((int) Math.min((long) craftCount * (long) pattern.getOutputCount(), Integer.MAX_VALUE));
        return base;
    }

    /**
     * FAILED also counts as finished, so a caller that stops on isDone must check getState to tell
     * success from failure.
     */
    public boolean isDone() {
        return state == CraftingJobState.DONE || state == CraftingJobState.FAILED;
    }

    /**
     * Only the pattern's inputs, outputs and process flag are written, not the pattern itself, so
     * load has to build a new pattern from them.
     */
    public CompoundTag save(HolderLookup.Provider registries) {
        CompoundTag tag = new CompoundTag();
        tag.putUUID("id", id);
        tag.putLong("craftCount", craftCount);
        tag.putString("state", state.name());
        tag.putLong("completedCrafts", completedCrafts);

        if (assignedCpu != null) {
            // Stored as the position's packed long; when no CPU is assigned the key is left out
            // and load reads it back as null.
            tag.putLong("assignedCpu", assignedCpu.asLong());
        }

        tag.putBoolean("isProcess", pattern.isProcess());

        // Save inputs; empty slots are kept as empty compounds so positions are preserved
        NonNullList<ItemStack> inputs = pattern.getInputs();
        ListTag inputsTag = new ListTag();
        for (ItemStack input : inputs) {
            CompoundTag itemTag = new CompoundTag();
            if (!input.isEmpty()) {
                // getOrThrow makes an encoding failure abort the whole save with an exception
                // rather than skip the slot.
                itemTag = (CompoundTag) ItemStack.OPTIONAL_CODEC.encodeStart(registries.createSerializationContext(NbtOps.INSTANCE), input).getOrThrow();
            }
            inputsTag.add(itemTag);
        }
        tag.put("inputs", inputsTag);

        // Save outputs (codec handles NBT serialization including all components)
        List<ItemStack> outputs = pattern.getOutputs();
        ListTag outputsTag = new ListTag();
        for (ItemStack output : outputs) {
            // Outputs are encoded even when empty, unlike inputs; load drops empty stacks when
            // reading them back.
            CompoundTag itemTag = (CompoundTag) ItemStack.OPTIONAL_CODEC.encodeStart(registries.createSerializationContext(NbtOps.INSTANCE), output).getOrThrow();
            outputsTag.add(itemTag);
        }
        tag.put("outputs", outputsTag);

        // Save sub-jobs
        if (!subJobs.isEmpty()) {
            ListTag subTag = new ListTag();
            for (CraftingJob sub : subJobs) {
                subTag.add(sub.save(registries));
            }
            tag.put("subJobs", subTag);
        }

        return tag;
    }

    @Nullable
    public static CraftingJob load(CompoundTag tag, HolderLookup.Provider registries, @Nullable Level level) {
        // A tag missing any of these three keys is treated as unusable and gives null instead of
        // an exception.
        if (!tag.contains("id") || !tag.contains("craftCount") || !tag.contains("state")) return null;

        UUID id = tag.getUUID("id");
        long craftCount = tag.getLong("craftCount");
        CraftingJobState state;
        try {
            // valueOf throws on an unknown name, and the job is then discarded rather than given a
            // default state.
            state = CraftingJobState.valueOf(tag.getString("state"));
        } catch (IllegalArgumentException e) {
            return null;
        }
        // Absent keys here and below read as 0 or false through the NBT getters.
        long completedCrafts = tag.getLong("completedCrafts");

        BlockPos assignedCpu = tag.contains("assignedCpu") ?
            BlockPos.of(tag.getLong("assignedCpu")) : null;

        boolean isProcess = tag.getBoolean("isProcess");

        // Load inputs
        ListTag inputsTag = tag.getList("inputs", Tag.TAG_COMPOUND);
        // Sized to the saved list so each slot keeps its index; slots saved as empty compounds
        // stay ItemStack.EMPTY.
        NonNullList<ItemStack> inputs = NonNullList.withSize(inputsTag.size(), ItemStack.EMPTY);
        for (int i = 0; i < inputsTag.size(); i++) {
            CompoundTag itemTag = inputsTag.getCompound(i);
            if (!itemTag.isEmpty()) {
                // Parse errors are ignored and an unreadable stack becomes empty, so one bad slot
                // does not drop the job.
                ItemStack stack = ItemStack.OPTIONAL_CODEC.parse(registries.createSerializationContext(NbtOps.INSTANCE), itemTag).resultOrPartial(err -> {}).orElse(ItemStack.EMPTY);
                inputs.set(i, stack);
            }
        }

        // Load outputs
        ListTag outputsTag = tag.getList("outputs", Tag.TAG_COMPOUND);
        List<ItemStack> outputs = new ArrayList<>();
        for (int i = 0; i < outputsTag.size(); i++) {
            CompoundTag itemTag = outputsTag.getCompound(i);
            ItemStack stack = ItemStack.OPTIONAL_CODEC.parse(registries.createSerializationContext(NbtOps.INSTANCE), itemTag).resultOrPartial(err -> {}).orElse(ItemStack.EMPTY);
            if (!stack.isEmpty()) {
                outputs.add(stack);
            }
        }

        // A job needs at least one readable output to build a pattern, so it is dropped if every
        // output is empty or unreadable.
        if (outputs.isEmpty()) return null;

        // Create appropriate pattern type
        ICraftingPattern pattern;
        if (isProcess) {
            pattern = new ProcessPattern(inputs, outputs, null);
        } else {
            // A crafting pattern keeps only the first output, and its ingredients are worked out
            // from the inputs with the level, which may be null.
            pattern = new ItemCraftingPattern(inputs, ItemCraftingPattern.resolveIngredientsFromInputs(inputs, level), outputs.get(0), null);
        }

        CraftingJob job = new CraftingJob(id, pattern, craftCount, state, completedCrafts, assignedCpu);

        // Load sub-jobs
        if (tag.contains("subJobs")) {
            ListTag subTag = tag.getList("subJobs", Tag.TAG_COMPOUND);
            for (int i = 0; i < subTag.size(); i++) {
                // Recursive; a child that fails to load is skipped while its siblings and this
                // parent are kept.
                CraftingJob sub = load(subTag.getCompound(i), registries, level);
                if (sub != null) {
                    job.subJobs.add(sub);
                }
            }
        }

        return job;
    }
}
