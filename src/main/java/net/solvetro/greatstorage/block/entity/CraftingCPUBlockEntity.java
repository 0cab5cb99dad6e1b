/*
 * Runs crafting jobs for a storage network from a block. Each job slot (JobContext) holds one
 * CraftingJob, a nine-slot ingredient buffer and a parallel array of fluid or chemical amounts.
 * The network calls onNetworkTick, which points activeContextIndex at each occupied slot in turn
 * and advances that job one state step; the private helpers reach the slot through ctx(), so the
 * index must be set before they run. A job takes ingredients out of network storage only after a
 * full simulated pass succeeds. A crafting pattern then waits a configured number of ticks, while
 * a process pattern pushes the ingredients into an adjacent machine and waits for its outputs;
 * results go back into storage, repeated for the job's craft count. Sub-jobs advance depth-first
 * inside the parent's slot before the parent extracts, and slots, buffers and upgrades persist to
 * NBT.
 */
package net.solvetro.greatstorage.block.entity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;

import net.solvetro.greatstorage.api.crafting.CraftingJob;
import net.solvetro.greatstorage.api.crafting.CraftingJobState;
import net.solvetro.greatstorage.api.crafting.ICraftingPattern;
import net.solvetro.greatstorage.api.crafting.ICraftingPatternSource;
import net.solvetro.greatstorage.api.crafting.IProcessPatternHandler;
import net.solvetro.greatstorage.api.network.INetwork;
import net.solvetro.greatstorage.api.network.INetworkNode;
import net.solvetro.greatstorage.api.storage.Action;
import net.solvetro.greatstorage.api.storage.StorageStack;
import net.solvetro.greatstorage.block.CraftingCPUBlock;
import net.solvetro.greatstorage.compat.mekanism.MekanismCraftingHelper;
import net.solvetro.greatstorage.config.GreatStorageConfig;
import net.solvetro.greatstorage.crafting.FluidContainerHelper;
import net.solvetro.greatstorage.crafting.ItemCraftingPattern;
import net.solvetro.greatstorage.init.GreatStorageModBlockEntities;
import net.solvetro.greatstorage.init.GreatStorageModMenus;
import net.solvetro.greatstorage.item.FilterPhantomItem;
import net.solvetro.greatstorage.item.UpgradeItem;
import net.solvetro.greatstorage.network.Network;
import net.solvetro.greatstorage.network.NetworkManager;
import net.solvetro.greatstorage.storage.channel.FluidStorageChannel;
import net.solvetro.greatstorage.storage.channel.ItemStorageChannel;
import net.solvetro.greatstorage.storage.channel.ItemStorageKey;
import net.solvetro.greatstorage.world.inventory.AdvancedCraftingCPUMenu;
import net.solvetro.greatstorage.world.inventory.CraftingCPUMenu;
import net.solvetro.greatstorage.world.inventory.EliteCraftingCPUMenu;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.Containers;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.items.ItemStackHandler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The tier comes only from maxJobs: the same class serves the 1-job, 2-to-3-job and 4-or-more-job
 * variants, and createMenu and getEnergyUsage branch on that count. upgradeSlots sizes the
 * speed-upgrade inventory.
 */
public class CraftingCPUBlockEntity extends BlockEntity implements INetworkNode, MenuProvider {
    private static final Logger LOGGER = LoggerFactory.getLogger(CraftingCPUBlockEntity.class);

    /**
     * Stays null until a network attaches this node; onNetworkTick returns at once while it is
     * null, and the extraction and insertion helpers reached from the tick call network without a
     * null check.
     */
    @Nullable
    private INetwork network;

    /**
     * Per-slot working state for one concurrent job; the CPU owns jobContexts.length of these, one
     * per job it can run at the same time.
     */
    private static class JobContext {
        @Nullable
        CraftingJob job;
        /**
         * Counts ticks in the current phase: the crafting timer, retries of a refused machine
         * push, or the wait for machine outputs. Each phase change sets it back to 0, so the
         * timeout checks measure only the current phase.
         */
        int processingTick = 0;
        /**
         * Splits the PROCESSING state of a process pattern in two: false while ingredients are
         * still being pushed into the machine, true once everything was pushed and the CPU is
         * waiting for outputs.
         */
        boolean pushedToMachine = false;
        /**
         * Filled compactly from slot 0 by extractIngredients and checkOutputsReady, so a buffer
         * slot index does not match the pattern slot index it came from.
         */
        final ItemStackHandler internalBuffer = new ItemStackHandler(9);
        /**
         * phantomAmounts[i] is the fluid or chemical amount carried by the phantom stack in buffer
         * slot i; it is 0 for ordinary items, and the code only moves that amount when it is
         * positive.
         */
        final long[] phantomAmounts = new long[9];

        /**
         * A slot counts as free only by its job reference; leftover buffer contents do not keep it
         * busy.
         */
        boolean isAvailable() {
            return job == null;
        }

        void clear() {
            this.job = null;
            this.processingTick = 0;
            this.pushedToMachine = false;
            for (int i = 0; i < internalBuffer.getSlots(); i++) {
                internalBuffer.setStackInSlot(i, ItemStack.EMPTY);
            }
            Arrays.fill(phantomAmounts, 0);
        }
    }

    /**
     * Set once removal begins; setNetwork, onNetworkStateChanged and updateActiveState return
     * early while it is true, so network teardown cannot reattach the node or change the block
     * state.
     */
    private boolean removing = false;

    private final int maxJobs;
    private final int upgradeSlots;

    private final JobContext[] jobContexts;
    /**
     * Index used by ctx(); only onNetworkTick changes it, so outside a tick it still points at the
     * last slot that was ticked.
     */
    private int activeContextIndex = 0;

    private final ItemStackHandler upgradeHandler;

    public CraftingCPUBlockEntity(BlockPos pos, BlockState state) {
        // The basic CPU runs one job at a time and has four upgrade slots.
        this(GreatStorageModBlockEntities.CRAFTING_CPU.get(), pos, state, 1, 4);
    }

    public CraftingCPUBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state, int maxJobs, int upgradeSlots) {
        super(type, pos, state);
        this.maxJobs = maxJobs;
        this.upgradeSlots = upgradeSlots;
        // One context per job slot, created up front, so jobContexts never holds null entries.
        this.jobContexts = new JobContext[maxJobs];
        for (int i = 0; i < maxJobs; i++) {
            jobContexts[i] = new JobContext();
        }
        this.upgradeHandler = new ItemStackHandler(upgradeSlots) {
            @Override
            public boolean isItemValid(int slot, ItemStack stack) {
                // Only speed upgrades are accepted, and with a limit of one per slot the speed
                // count can be at most upgradeSlots.
                return stack.getItem() instanceof UpgradeItem u && u.getUpgradeType() == UpgradeItem.Type.SPEED;
            }

            @Override
            public int getSlotLimit(int slot) {
                return 1;
            }

            @Override
            protected void onContentsChanged(int slot) {
                // Marks the block entity dirty so upgrade changes are saved with the chunk.
                CraftingCPUBlockEntity.this.setChanged();
            }
        };
    }

    private JobContext ctx() {
        return jobContexts[activeContextIndex];
    }

    /**
     * Reduces the configured base time by a fixed amount per speed upgrade, clamped below by the
     * configured minimum. With a base of 100, 20 per upgrade, a minimum of 10 and three upgrades,
     * the result is max(100 - 60, 10) = 40 ticks.
     */
    public int getEffectiveProcessingTime() {
        int base = GreatStorageConfig.craftingProcessingTime.get();
        int speedCount = countSpeedUpgrades();
        int reduced = base - speedCount * GreatStorageConfig.cpuSpeedReductionPerUpgrade.get();
        return Math.max(reduced, GreatStorageConfig.cpuMinProcessingTime.get());
    }

    /**
     * Checks each slot's item again instead of trusting isItemValid, so only speed upgrades count
     * toward time and energy.
     */
    private int countSpeedUpgrades() {
        int count = 0;
        for (int i = 0; i < upgradeHandler.getSlots(); i++) {
            ItemStack stack = upgradeHandler.getStackInSlot(i);
            if (stack.getItem() instanceof UpgradeItem u && u.getUpgradeType() == UpgradeItem.Type.SPEED) {
                count++;
            }
        }
        return count;
    }

    @Override
    public void onLoad() {
        super.onLoad();
        // Runs only on the server and only while this node has no network yet.
        if (level != null && !level.isClientSide && network == null) {
            for (Direction dir : Direction.values()) {
                BlockEntity neighbor = level.getBlockEntity(worldPosition.relative(dir));
                if (neighbor instanceof INetworkNode node && node.getNetwork() != null) {
                    // The first neighbor found that has a network is handed to
                    // NetworkManager.splitNetwork, and the scan stops there, so at most one
                    // network is processed per load.
                    NetworkManager.get().splitNetwork(level, node.getNetwork());
                    return;
                }
            }
        }
    }

    /**
     * True when any slot is free; callers can use it before assignJob, which otherwise only logs.
     */
    public boolean isAvailable() {
        for (JobContext jc : jobContexts) {
            if (jc.isAvailable()) return true;
        }
        return false;
    }

    /**
     * Puts the job in the first free slot and stamps it with this CPU's position. If every slot is
     * busy the job is left unassigned and only a warning is logged.
     */
    public void assignJob(CraftingJob job) {
        for (int i = 0; i < jobContexts.length; i++) {
            if (jobContexts[i].isAvailable()) {
                jobContexts[i].job = job;
                jobContexts[i].processingTick = 0;
                jobContexts[i].pushedToMachine = false;
                job.setAssignedCpu(worldPosition);
                // A job without sub-jobs can extract at once; one with sub-jobs waits in PENDING
                // until tickActiveContext sees them all finished.
                if (job.getSubJobs().isEmpty()) {
                    job.setState(CraftingJobState.EXTRACTING);
                } else {
                    job.setState(CraftingJobState.PENDING);
                }
                setChanged();
                // Lights the block as soon as a job arrives, whether or not the network is active
                // at that moment.
                updateActiveState(true);
                return;
            }
        }
        LOGGER.warn("[GS CPU] No free job slot to assign job at {}", worldPosition);
    }

    public int getMaxJobs() {
        return maxJobs;
    }

    public int getUpgradeSlots() {
        return upgradeSlots;
    }

    public ItemStackHandler getUpgradeHandler() {
        return upgradeHandler;
    }

    /**
     * Counts occupied slots; used to decide whether the block should show as active.
     */
    public int getActiveJobCount() {
        int count = 0;
        for (JobContext jc : jobContexts) {
            if (!jc.isAvailable()) count++;
        }
        return count;
    }

    /**
     * Spills every upgrade at the given position and empties its slot, so the same upgrades cannot
     * be dropped twice or saved afterwards.
     */
    public void dropUpgrades(Level level, BlockPos pos) {
        for (int i = 0; i < upgradeHandler.getSlots(); i++) {
            ItemStack stack = upgradeHandler.getStackInSlot(i);
            if (!stack.isEmpty()) {
                Containers.dropItemStack(level, pos.getX(), pos.getY(), pos.getZ(), stack);
                upgradeHandler.setStackInSlot(i, ItemStack.EMPTY);
            }
        }
    }

    @Override
    public Component getDisplayName() {
        return getBlockState().getBlock().getName();
    }

    @Nullable
    @Override
    public AbstractContainerMenu createMenu(int containerId, Inventory playerInventory, Player player) {
        // Four or more job slots open the elite menu, two or three the advanced menu, and one the
        // basic menu.
        if (maxJobs >= 4) {
            return new EliteCraftingCPUMenu(containerId, playerInventory, this);
        } else if (maxJobs >= 2) {
            return new AdvancedCraftingCPUMenu(containerId, playerInventory, this);
        }
        return new CraftingCPUMenu(GreatStorageModMenus.CRAFTING_CPU.get(), containerId, playerInventory, this);
    }

    // --- INetworkNode ---

    @Override
    public BlockPos getNodePos() {
        return worldPosition;
    }

    @Override
    public Level getNodeLevel() {
        return level;
    }

    @Nullable
    @Override
    public INetwork getNetwork() {
        return network;
    }

    @Override
    public void setNetwork(@Nullable INetwork network) {
        // Ignored during removal so detaching from the network cannot reconnect this node or touch
        // the block state.
        if (removing) return;
        this.network = network;
        if (level != null && !level.isClientSide) {
            boolean active = network != null && network.isActive();
            // The block shows active only when the new network exists, is active, and at least one
            // slot holds a job.
            updateActiveState(active && getActiveJobCount() > 0);

            // Re-register pre-existing jobs with new network
            if (network != null) {
                // Unfinished jobs are stamped with this CPU's position again and registered with
                // the new network's crafting manager; finished jobs are skipped.
                for (JobContext jc : jobContexts) {
                    if (jc.job != null && !jc.job.isDone()) {
                        jc.job.setAssignedCpu(worldPosition);
                        network.getCrafting().registerExistingJob(jc.job);
                    }
                }
            }
        }
    }

    @Override
    public void onNetworkStateChanged(boolean networkActive) {
        // Only the lit state follows the network here; job progress is not paused or reset.
        if (removing || level == null || level.isClientSide) return;
        updateActiveState(networkActive && getActiveJobCount() > 0);
    }

    @Override
    public int getEnergyUsage() {
        // The base cost uses the same tier thresholds as createMenu, plus a flat cost per speed
        // upgrade. With an elite base of 64 and 8 per upgrade, two upgrades draw 64 + 16 = 80.
        int base;
        if (maxJobs >= 4) {
            base = GreatStorageConfig.eliteCraftingCpuEnergy.get();
        } else if (maxJobs >= 2) {
            base = GreatStorageConfig.advancedCraftingCpuEnergy.get();
        } else {
            base = GreatStorageConfig.craftingCpuEnergy.get();
        }
        return base + countSpeedUpgrades() * GreatStorageConfig.cpuEnergyPerUpgrade.get();
    }

    // --- NetworkTick ---

    @Override
    public void onNetworkTick() {
        // Nothing advances without a network, because extraction and insertion go through it.
        if (network == null) return;
        for (int i = 0; i < jobContexts.length; i++) {
            if (jobContexts[i].job != null) {
                // Must be set before tickActiveContext, which together with every helper it calls
                // reaches the slot only through ctx().
                activeContextIndex = i;
                tickActiveContext();
            }
        }
    }

    @Override
    public void setRemoved() {
        // Set before removeNode so that any setNetwork or state callback fired by the removal is
        // ignored.
        removing = true;
        if (network instanceof Network net) {
            // Only a concrete Network has removeNode, so other INetwork implementations are left
            // without detaching.
            net.removeNode(this);
        }
        super.setRemoved();
    }

    /**
     * Sets the removal guard without touching the network, for callers that need the guard active
     * ahead of setRemoved.
     */
    public void markRemoving() {
        removing = true;
    }

    // --- Tick Logic ---

    private void tickActiveContext() {
        // One state step per call: PENDING to EXTRACTING to PROCESSING to INSERTING, then back to
        // EXTRACTING until the craft count is met, then DONE.
        CraftingJob currentJob = ctx().job;
        if (currentJob == null) return;

        ICraftingPattern pattern = currentJob.getPattern();

        switch (currentJob.getState()) {
            case PENDING -> {
                // A failed sub-job fails the parent, finished sub-jobs release it to extraction,
                // and otherwise one sub-job step runs this tick.
                if (currentJob.subJobsFailed()) {
                    failJob();
                } else if (currentJob.subJobsDone()) {
                    currentJob.setState(CraftingJobState.EXTRACTING);
                } else {
                    tickSubJobs(currentJob);
                }
            }
            case EXTRACTING -> {
                // A false result means the simulate pass found something missing, so nothing was
                // taken from storage before failJob runs.
                if (extractIngredients()) {
                    currentJob.setState(CraftingJobState.PROCESSING);
                    ctx().processingTick = 0;
                    ctx().pushedToMachine = false;
                } else {
                    failJob();
                }
            }
            case PROCESSING -> {
                if (pattern.isProcess()) {
                    tickProcessPattern();
                } else {
                    // Crafting patterns just wait out getEffectiveProcessingTime; the ingredients
                    // stay in the buffer until insertResult.
                    ctx().processingTick++;
                    if (ctx().processingTick >= getEffectiveProcessingTime()) {
                        currentJob.setState(CraftingJobState.INSERTING);
                    }
                }
            }
            case INSERTING -> {
                if (pattern.isProcess()) {
                    insertProcessResult();
                } else {
                    insertResult();
                }
                currentJob.incrementCompletedCrafts();
                // With a craft count of 3, the first two inserts send the job back to EXTRACTING
                // and the third marks it DONE.
                if (currentJob.getCompletedCrafts() >= currentJob.getCraftCount()) {
                    currentJob.setState(CraftingJobState.DONE);
                    // Frees the slot; the job object keeps its DONE state for whoever else holds
                    // it.
                    ctx().clear();
                    updateActiveState(getActiveJobCount() > 0);
                } else {
                    currentJob.setState(CraftingJobState.EXTRACTING);
                    ctx().processingTick = 0;
                    ctx().pushedToMachine = false;
                }
            }
            // Cancelled (CancelCraftJobPacket): give the buffer back and free the slot
            case FAILED -> failJob();
        }
        // Saves progress every tick a job is ticked, so a reload resumes from the stored state.
        setChanged();
    }

    /**
     * Depth-first: only the first unfinished sub-job moves, by one state step, and the method
     * returns after it, so sibling sub-jobs run one after another.
     */
    private void tickSubJobs(CraftingJob parentJob) {
        // Find first non-done sub-job and tick it forward one state
        for (CraftingJob sub : parentJob.getSubJobs()) {
            // Finished and failed sub-jobs are skipped here; the parent notices failures through
            // subJobsFailed when it is next ticked in PENDING.
            if (sub.getState() == CraftingJobState.DONE || sub.getState() == CraftingJobState.FAILED) continue;

            if (sub.getState() == CraftingJobState.PENDING) {
                // A nested sub-job with its own sub-jobs follows the same rules as the parent in
                // tickActiveContext, recursing until a leaf is reached.
                if (!sub.getSubJobs().isEmpty()) {
                    if (sub.subJobsFailed()) {
                        sub.setState(CraftingJobState.FAILED);
                    } else if (sub.subJobsDone()) {
                        sub.setState(CraftingJobState.EXTRACTING);
                    } else {
                        tickSubJobs(sub);
                    }
                } else {
                    // A leaf sub-job has nothing to wait for and moves to extraction; the actual
                    // extraction happens on a later tick.
                    sub.setState(CraftingJobState.EXTRACTING);
                }
                return;
            }

            // Sub-job is EXTRACTING/PROCESSING/INSERTING — tick it using direct state machine
            tickJob(sub);
            return;
        }
    }

    /**
     * Borrows the current slot by swapping its job reference, so extractIngredients and the other
     * ctx()-based helpers act on the sub-job. The sub-job therefore shares the slot's buffer, tick
     * counter and push flag with its parent.
     */
    private void tickJob(CraftingJob job) {
        // Tick one state step for a sub-job (using JobContext for per-job state)
        CraftingJob saved = ctx().job;
        ctx().job = job;

        ICraftingPattern pattern = job.getPattern();

        // PENDING, DONE and FAILED have no case here, so this call leaves a sub-job in those
        // states unchanged.
        switch (job.getState()) {
            case EXTRACTING -> {
                if (extractIngredients()) {
                    job.setState(CraftingJobState.PROCESSING);
                    ctx().processingTick = 0;
                    ctx().pushedToMachine = false;
                } else {
                    // Unlike the top-level job, a sub-job is only marked FAILED; the parent then
                    // fails through subJobsFailed on a later tick.
                    job.setState(CraftingJobState.FAILED);
                }
            }
            case PROCESSING -> {
                if (pattern.isProcess()) {
                    tickProcessPattern();
                } else {
                    ctx().processingTick++;
                    if (ctx().processingTick >= getEffectiveProcessingTime()) {
                        job.setState(CraftingJobState.INSERTING);
                    }
                }
            }
            case INSERTING -> {
                if (pattern.isProcess()) {
                    insertProcessResult();
                } else {
                    insertResult();
                }
                job.incrementCompletedCrafts();
                if (job.getCompletedCrafts() >= job.getCraftCount()) {
                    job.setState(CraftingJobState.DONE);
                } else {
                    job.setState(CraftingJobState.EXTRACTING);
                    ctx().processingTick = 0;
                    ctx().pushedToMachine = false;
                }
            }
        }
        // Puts the parent job back into the slot so the next onNetworkTick ticks the parent again.
        ctx().job = saved;
    }

    private void tickProcessPattern() {
        ICraftingPattern pattern = ctx().job.getPattern();
        // Without a machine handler a process pattern cannot run, so the job fails at once and its
        // buffer goes back to the network.
        IProcessPatternHandler provider = getProcessHandler();
        if (provider == null) {
            failJob();
            return;
        }

        // Push phase: items first, then fluids and chemicals. A refused push costs a tick of
        // processingTick and is retried until the configured timeout fails the job.
        if (!ctx().pushedToMachine) {
            // Push regular items
            List<ItemStack> itemIngredients = new ArrayList<>();
            for (int i = 0; i < ctx().internalBuffer.getSlots(); i++) {
                ItemStack stack = ctx().internalBuffer.getStackInSlot(i);
                if (!stack.isEmpty() && !FilterPhantomItem.isPhantom(stack)) {
                    itemIngredients.add(stack.copy());
                }
            }

            // An empty item list counts as pushed, so patterns whose inputs are only fluids or
            // chemicals go straight to the phantom push.
            boolean itemsPushed = itemIngredients.isEmpty() || provider.pushToMachine(itemIngredients);
            if (!itemsPushed) {
                ctx().processingTick++;
                if (ctx().processingTick >= GreatStorageConfig.craftingProcessTimeout.get()) {
                    failJob();
                }
                return;
            }
            // The items are in the machine now: a retry waiting on the phantoms must not push them again
            for (int i = 0; i < ctx().internalBuffer.getSlots(); i++) {
                if (!FilterPhantomItem.isPhantom(ctx().internalBuffer.getStackInSlot(i))) ctx().internalBuffer.setStackInSlot(i, ItemStack.EMPTY);
            }

            // Push phantoms (chemicals/fluids)
            boolean phantomsPushed = pushPhantomsToMachine(provider);
            if (!phantomsPushed) {
                ctx().processingTick++;
                if (ctx().processingTick >= GreatStorageConfig.craftingProcessTimeout.get()) {
                    failJob();
                }
                return;
            }

            // Everything has been pushed, so the buffer and amounts are cleared; from here
            // processingTick counts the wait for outputs against the same timeout.
            for (int i = 0; i < ctx().internalBuffer.getSlots(); i++) {
                ctx().internalBuffer.setStackInSlot(i, ItemStack.EMPTY);
            }
            Arrays.fill(ctx().phantomAmounts, 0);
            ctx().pushedToMachine = true;
            ctx().processingTick = 0;
        } else {
            // Wait phase: each tick polls the machine until every output is ready or the timeout
            // passes.
            ctx().processingTick++;

            boolean allReady = checkOutputsReady(pattern, provider);

            if (allReady) {
                // Item outputs are in the buffer already (checkOutputsReady pulled them)

                // Pull phantom outputs
                pullPhantomOutputs(pattern, provider);

                ctx().job.setState(CraftingJobState.INSERTING);
            } else if (ctx().processingTick >= GreatStorageConfig.craftingProcessTimeout.get()) {
                failJob();
            }
        }
    }

    /**
     * Push phantom ingredients (chemicals/fluids) to the adjacent machine.
     */
    private boolean pushPhantomsToMachine(IProcessPatternHandler provider) {
        for (int i = 0; i < ctx().internalBuffer.getSlots(); i++) {
            ItemStack stack = ctx().internalBuffer.getStackInSlot(i);
            if (stack.isEmpty() || ctx().phantomAmounts[i] <= 0) continue;

            if (FilterPhantomItem.isChemicalPhantom(stack)) {
                // A chemical phantom cannot be pushed without the mekanism mod or without its
                // stored chemical tag, so it counts as a refusal.
                if (!ModList.get().isLoaded("mekanism")) return false;
                CompoundTag chemTag = FilterPhantomItem.getChemicalTag(stack);
                if (chemTag == null) return false;

                boolean ok = MekanismCraftingHelper.pushChemicalToMachine(
                        level, provider.getAdjacentMachinePositions(), chemTag, ctx().phantomAmounts[i]);
                if (!ok) return false;
            } else if (FilterPhantomItem.isFluidPhantom(stack)) {
                FluidStack fluid = FilterPhantomItem.getFluid(stack);
                if (fluid == null) return false;

                // The FluidStack amount is capped at Integer.MAX_VALUE because FluidStack counts
                // in ints; the full long amount is passed separately to the handler.
                FluidStack toPush = fluid.copyWithAmount((int) Math.min(ctx().phantomAmounts[i], Integer.MAX_VALUE));
                boolean ok = provider.pushFluidToMachine(toPush, ctx().phantomAmounts[i]);
                if (!ok) return false;
            }
        }
        return true;
    }

    /**
     * Get item outputs only (phantoms are handled separately).
     */
    private List<ItemStack> getItemOutputs(ICraftingPattern pattern) {
        List<ItemStack> items = new ArrayList<>();
        for (ItemStack out : pattern.getOutputs()) {
            if (!FilterPhantomItem.isPhantom(out)) {
                items.add(out);
            }
        }
        return items;
    }

    /**
     * Check if phantom outputs are ready in the machine, then pull item outputs into the buffer.
     */
    private boolean checkOutputsReady(ICraftingPattern pattern, IProcessPatternHandler provider) {
        // Check phantom outputs
        for (ItemStack out : pattern.getOutputs()) {
            if (out.isEmpty()) continue;

            if (FilterPhantomItem.isChemicalPhantom(out)) {
                if (!ModList.get().isLoaded("mekanism")) return false;
                CompoundTag chemTag = FilterPhantomItem.getChemicalTag(out);
                if (chemTag == null) return false;
                long expectedAmount = FilterPhantomItem.getChemicalAmount(out);
                if (!MekanismCraftingHelper.isChemicalOutputReady(
                        level, provider.getAdjacentMachinePositions(), chemTag, expectedAmount)) {
                    return false;
                }
            } else if (FilterPhantomItem.isFluidPhantom(out)) {
                FluidStack fluid = FilterPhantomItem.getFluid(out);
                if (fluid == null) return false;
                if (!provider.isFluidOutputReady(fluid, fluid.getAmount())) {
                    return false;
                }
            }
        }

        // Check item outputs via existing pull
        List<ItemStack> itemOutputs = getItemOutputs(pattern);
        if (!itemOutputs.isEmpty()) {
            List<ItemStack> pulled = provider.pullFromMachine(itemOutputs);
            // An empty pull counts as not ready; nothing is stored and the next tick tries again.
            if (pulled.isEmpty()) return false;
            // Store pulled items in the buffer
            int slot = 0;
            for (ItemStack p : pulled) {
                if (slot < ctx().internalBuffer.getSlots()) {
                    ctx().internalBuffer.setStackInSlot(slot++, p);
                }
            }
        }

        return true;
    }

    /**
     * Pull phantom outputs (chemicals/fluids) from the machine into free buffer slots.
     */
    private void pullPhantomOutputs(ICraftingPattern pattern, IProcessPatternHandler provider) {
        // Find first free buffer slot
        int slot = 0;
        while (slot < ctx().internalBuffer.getSlots()
                && !ctx().internalBuffer.getStackInSlot(slot).isEmpty()) {
            slot++;
        }

        for (ItemStack out : pattern.getOutputs()) {
            if (out.isEmpty() || !FilterPhantomItem.isPhantom(out)) continue;
            // Once the nine buffer slots are full, the remaining phantom outputs are not pulled.
            if (slot >= ctx().internalBuffer.getSlots()) break;

            if (FilterPhantomItem.isChemicalPhantom(out)) {
                if (!ModList.get().isLoaded("mekanism")) continue;
                CompoundTag chemTag = FilterPhantomItem.getChemicalTag(out);
                if (chemTag == null) continue;
                long expectedAmount = FilterPhantomItem.getChemicalAmount(out);
                long pulled = MekanismCraftingHelper.pullChemicalFromMachine(
                        level, provider.getAdjacentMachinePositions(), chemTag, expectedAmount);
                // An output for which nothing was pulled takes no slot; a pulled one stores a copy
                // of the pattern's phantom stack plus the real amount, which insertProcessResult
                // sends to the matching channel.
                if (pulled > 0) {
                    ctx().internalBuffer.setStackInSlot(slot, out.copy());
                    ctx().phantomAmounts[slot] = pulled;
                    slot++;
                }
            } else if (FilterPhantomItem.isFluidPhantom(out)) {
                FluidStack fluid = FilterPhantomItem.getFluid(out);
                if (fluid == null) continue;
                long pulled = provider.pullFluidFromMachine(fluid, fluid.getAmount());
                if (pulled > 0) {
                    ctx().internalBuffer.setStackInSlot(slot, out.copy());
                    ctx().phantomAmounts[slot] = pulled;
                    slot++;
                }
            }
        }
    }

    @Nullable
    private IProcessPatternHandler getProcessHandler() {
        if (ctx().job == null) return null;
        ICraftingPattern pattern = ctx().job.getPattern();
        if (pattern.getSource() instanceof IProcessPatternHandler handler) {
            return handler;
        }

        // Iterate over a copy of the node list
        if (network != null && pattern.isProcess()) {
            ItemStack output = pattern.getOutput();
            // Iterates a snapshot of the node list, so changes to the network's node list during
            // the scan do not affect this loop.
            for (INetworkNode node : new ArrayList<>(network.getNodes())) {
                if (node instanceof ICraftingPatternSource source) {
                    for (ICraftingPattern p : source.getPatterns()) {
                        if (p.isProcess() && p.getSource() instanceof IProcessPatternHandler processHandler
                                && ItemStack.isSameItemSameComponents(p.getOutput(), output)) {
                            return processHandler;
                        }
                    }
                }
            }
        }
        return null;
    }

    /**
     * Extract ingredients (items, fluids, chemicals) from the network.
     * @return true if all ingredients were extracted successfully, false otherwise
     */
    private boolean extractIngredients() {
        ICraftingPattern pattern = ctx().job.getPattern();

        // Only item crafting patterns carry Ingredient lists; for other patterns ingredients is
        // null and only the exact-key fallback applies.
        List<Ingredient> ingredients = pattern instanceof ItemCraftingPattern icp ? icp.getIngredients() : null;
        List<int[]> slotIndices = new ArrayList<>();
        List<ItemStack> needed = new ArrayList<>();
        NonNullList<ItemStack> inputs = pattern.getInputs();
        // slotIndices keeps each needed input's original pattern slot, so the matching Ingredient
        // can still be found after empty slots are skipped.
        for (int i = 0; i < inputs.size(); i++) {
            if (!inputs.get(i).isEmpty()) {
                slotIndices.add(new int[]{i});
                needed.add(inputs.get(i));
            }
        }

        boolean[] needsFluidFill = new boolean[needed.size()];
        FluidContainerHelper.FluidContainerInfo[] fluidInfos = new FluidContainerHelper.FluidContainerInfo[needed.size()];
        long[] fromStorage = new long[needed.size()];
        long[] fromFluid = new long[needed.size()];
        ItemStorageKey[] resolvedKeys = new ItemStorageKey[needed.size()];
        boolean[] isPhantom = new boolean[needed.size()];
        long[] phantomNeeded = new long[needed.size()];
        // Units already planned for earlier inputs, per key. Without it two inputs needing the
        // same stored item would both count the same stock. With 5 planks stored and two slots
        // needing 4 each, the second slot can claim only 5 - 4 = 1.
        Map<ItemStorageKey, Long> reserved = new HashMap<>(); // taken by the slots before

        // First pass: simulate all extractions
        for (int i = 0; i < needed.size(); i++) {
            ItemStack ingredient = needed.get(i);
            int patternSlot = slotIndices.get(i)[0];

            // Chemical phantom
            if (FilterPhantomItem.isChemicalPhantom(ingredient)) {
                isPhantom[i] = true;
                long mbPerCraft = FilterPhantomItem.getChemicalAmount(ingredient);
                // A phantom with no positive amount cannot be satisfied, so the whole extraction
                // fails.
                if (mbPerCraft <= 0) return false; // No positive chemical amount
                phantomNeeded[i] = mbPerCraft;

                if (!ModList.get().isLoaded("mekanism")) return false; // Mekanism not loaded
                CompoundTag chemTag = FilterPhantomItem.getChemicalTag(ingredient);
                if (chemTag == null) return false; // Chemical tag is null

                long got = MekanismCraftingHelper.extractChemical(
                        network, chemTag, mbPerCraft, Action.SIMULATE);
                // Simulated chemical extraction must cover the full amount, or the attempt fails
                // before any real extraction.
                if (got < mbPerCraft) return false; // Chemical not fully extractable in simulation

            // Fluid phantom
            } else if (FilterPhantomItem.isFluidPhantom(ingredient)) {
                isPhantom[i] = true;
                FluidStack fluid = FilterPhantomItem.getFluid(ingredient);
                if (fluid == null || fluid.isEmpty()) return false; // Fluid is null or empty
                long mbPerCraft = fluid.getAmount();
                phantomNeeded[i] = mbPerCraft;

                long got = network.getStorage().extract(
                        FluidStorageChannel.INSTANCE, fluid, mbPerCraft, Action.SIMULATE);
                if (got < mbPerCraft) return false; // Fluid not fully extractable in simulation

            // Regular item
            } else {
                // The Ingredient at this input's pattern slot, when there is one, allows any
                // stored item that passes its test instead of only the exact stack.
                Ingredient ing = (ingredients != null && patternSlot < ingredients.size())
                        ? ingredients.get(patternSlot) : null;

                // Search for matching stack, then simulate extraction
                long got = 0;
                ItemStorageKey matchedKey = null;
                if (ing != null && !ing.isEmpty()) {
                    for (StorageStack<ItemStorageKey> stored
                            : network.getStorage().getStored(ItemStorageChannel.INSTANCE)) {
                        if (ing.test(stored.resource().toStack(1))) {
                            // Takes no more than what is stored minus what earlier inputs
                            // reserved, and no more than still needed. With 10 stored, 4 reserved,
                            // a need of 3 and 1 already found, canTake is min(6, 2) = 2.
                            long canTake = Math.min(stored.count() - reserved.getOrDefault(stored.resource(), 0L), ingredient.getCount() - got);
                            long took = canTake <= 0 ? 0 : network.getStorage().extract(
                                    ItemStorageChannel.INSTANCE, stored.resource(), canTake, Action.SIMULATE);
                            if (took > 0) {
                                got += took;
                                // matchedKey keeps the last stored key that yielded units; the
                                // second pass extracts the full amount from that key alone.
                                matchedKey = stored.resource();
                                if (got >= ingredient.getCount()) break;
                            }
                        }
                    }
                }

                // Fallback: try exact key match
                if (got == 0) {
                    long already = reserved.getOrDefault(ItemStorageKey.of(ingredient), 0L);
                    // Asks for the reserved amount plus this need and subtracts the reservation.
                    // With 3 reserved, a need of 2 and 4 stored, the simulation yields 4, so got =
                    // 4 - 3 = 1.
                    got = network.getStorage().extract(
                            ItemStorageChannel.INSTANCE,
                            ItemStorageKey.of(ingredient), already + ingredient.getCount(), Action.SIMULATE) - already;
                    matchedKey = ItemStorageKey.of(ingredient);
                }
                resolvedKeys[i] = matchedKey;
                // Reserves at most this input's count, even if the simulation returned more.
                reserved.merge(matchedKey, Math.min(got, ingredient.getCount()), Long::sum);

                if (got >= ingredient.getCount()) {
                    fromStorage[i] = ingredient.getCount();
                } else {
                    long missing = ingredient.getCount() - got;
                    // The shortfall can be covered only if the item decomposes into an empty
                    // container plus fluid; otherwise the extraction fails.
                    FluidContainerHelper.FluidContainerInfo info = FluidContainerHelper.decompose(ingredient);
                    if (info != null) {
                        long containerGot = network.getStorage().extract(
                                ItemStorageChannel.INSTANCE,
                                ItemStorageKey.of(info.emptyContainer()), missing, Action.SIMULATE);
                        // Fluid needed scales with the missing count: 2 missing items that each
                        // hold 1000 mB of fluid need 2000 mB, plus 2 empty containers.
                        long fluidNeededAmt = info.fluid().getAmount() * missing;
                        long fluidGot = network.getStorage().extract(
                                FluidStorageChannel.INSTANCE,
                                info.fluid(), fluidNeededAmt, Action.SIMULATE);
                        // Both the containers and the fluid must be fully available; the input
                        // then plans got units from storage and missing units to fill.
                        if (containerGot >= missing && fluidGot >= fluidNeededAmt) {
                            needsFluidFill[i] = true;
                            fluidInfos[i] = info;
                            fromStorage[i] = got;
                            fromFluid[i] = missing;
                        } else {
                            return false; // Fluid containers or fluid not available
                        }
                    } else {
                        return false; // Cannot decompose item
                    }
                }
            }
        }

        // Second pass: Execute all extractions
        Arrays.fill(ctx().phantomAmounts, 0);
        int slot = 0;

        for (int i = 0; i < needed.size(); i++) {
            ItemStack ingredient = needed.get(i);

            if (isPhantom[i]) {
                if (FilterPhantomItem.isChemicalPhantom(ingredient)) {
                    CompoundTag chemTag = FilterPhantomItem.getChemicalTag(ingredient);
                    long extracted = MekanismCraftingHelper.extractChemical(
                            network, chemTag, phantomNeeded[i], Action.EXECUTE);
                    // Records the amount actually extracted, so returning or pushing the phantom
                    // later moves exactly what left storage.
                    ctx().phantomAmounts[slot] = extracted;
                } else {
                    FluidStack fluid = FilterPhantomItem.getFluid(ingredient);
                    long extracted = network.getStorage().extract(
                            FluidStorageChannel.INSTANCE, fluid, phantomNeeded[i], Action.EXECUTE);
                    ctx().phantomAmounts[slot] = extracted;
                }
                // The phantom stack goes into the buffer as a marker; its real quantity lives in
                // phantomAmounts.
                ctx().internalBuffer.setStackInSlot(slot++, ingredient.copy());

            } else if (needsFluidFill[i]) {
                FluidContainerHelper.FluidContainerInfo info = fluidInfos[i];
                if (fromStorage[i] > 0) {
                    // Stored units come from the resolved key first; the rest are made by taking
                    // empty containers and the fluid that fills them.
                    extractTagAware(resolvedKeys[i], ingredient, fromStorage[i]);
                }
                network.getStorage().extract(ItemStorageChannel.INSTANCE,
                        ItemStorageKey.of(info.emptyContainer()), fromFluid[i], Action.EXECUTE);
                long fluidAmount = info.fluid().getAmount() * fromFluid[i];
                network.getStorage().extract(FluidStorageChannel.INSTANCE,
                        info.fluid(), fluidAmount, Action.EXECUTE);
                // The buffer holds the full input count: stored items plus filled containers, cast
                // to int for the stack.
                ctx().internalBuffer.setStackInSlot(slot++,
                        ingredient.copyWithCount((int)(fromStorage[i] + fromFluid[i])));

            } else {
                extractTagAware(resolvedKeys[i], ingredient, ingredient.getCount());
                // Puts the resolved item, not the pattern's stack, into the buffer, so a tag match
                // keeps the variant actually taken from storage.
                ItemStack resolved = resolvedKeys[i] != null
                        ? resolvedKeys[i].toStack((int) fromStorage[i])
                        : ingredient.copy();
                ctx().internalBuffer.setStackInSlot(slot++, resolved);
            }
        }
        return true;
    }

    /**
     * Extract with tag-aware key resolution.
     * If a resolved key is available, use it; otherwise fall back to exact key match.
     */
    private void extractTagAware(ItemStorageKey resolvedKey, ItemStack fallback, long amount) {
        if (resolvedKey != null) {
            network.getStorage().extract(
                    ItemStorageChannel.INSTANCE, resolvedKey, amount, Action.EXECUTE);
        } else {
            network.getStorage().extract(
                    ItemStorageChannel.INSTANCE, ItemStorageKey.of(fallback), amount, Action.EXECUTE);
        }
    }

    /**
     * Insert crafting result back into the network, and handle crafting remainders.
     */
    private void insertResult() {
        ICraftingPattern pattern = ctx().job.getPattern();

        // Handle crafting remainders — insert back into network
        for (int i = 0; i < ctx().internalBuffer.getSlots(); i++) {
            ItemStack stack = ctx().internalBuffer.getStackInSlot(i);
            if (!stack.isEmpty() && stack.getItem().hasCraftingRemainingItem()) {
                Item remainder = stack.getItem().getCraftingRemainingItem();
                if (remainder != null) {
                    insertOrDrop(new ItemStack(remainder, stack.getCount()));
                }
            }
        }

        // Clear buffer
        for (int i = 0; i < ctx().internalBuffer.getSlots(); i++) {
            ctx().internalBuffer.setStackInSlot(i, ItemStack.EMPTY);
        }

        // Insert pattern outputs into network
        for (ItemStack out : pattern.getOutputs()) {
            insertOrDrop(out.copy());
        }
    }

    /**
     * Insert process pattern output from internal buffer back into the network (direct, no job state).
     */
    private void insertProcessResult() {
        for (int i = 0; i < ctx().internalBuffer.getSlots(); i++) {
            ItemStack stack = ctx().internalBuffer.getStackInSlot(i);
            if (!stack.isEmpty()) {
                if (ctx().phantomAmounts[i] > 0 && FilterPhantomItem.isPhantom(stack)) {
                    insertPhantomToNetwork(stack, ctx().phantomAmounts[i]);
                    ctx().phantomAmounts[i] = 0;
                } else {
                    insertOrDrop(stack);
                }
                ctx().internalBuffer.setStackInSlot(i, ItemStack.EMPTY);
            }
        }
    }

    /**
     * Logs the failure and returns the current slot's buffer to the network, then marks the job
     * FAILED and frees the slot. Buffer contents are returned only while a network is attached,
     * because the loop skips every stack when it is null.
     */
    private void failJob() {
        CraftingJob currentJob = ctx().job;
        if (currentJob != null) {
            LOGGER.warn("[GS CPU] Job FAILED at cycle {}/{} for {}",
                    currentJob.getCompletedCrafts(), currentJob.getCraftCount(),
                    currentJob.getPattern().getOutput().getHoverName().getString());
        }
        for (int i = 0; i < ctx().internalBuffer.getSlots(); i++) {
            ItemStack stack = ctx().internalBuffer.getStackInSlot(i);
            if (!stack.isEmpty() && network != null) {
                // A phantom with a positive amount goes back to its fluid or chemical channel;
                // other stacks are inserted as items, and whatever storage refuses drops at the
                // CPU.
                if (ctx().phantomAmounts[i] > 0 && FilterPhantomItem.isPhantom(stack)) {
                    insertPhantomToNetwork(stack, ctx().phantomAmounts[i]);
                    ctx().phantomAmounts[i] = 0;
                } else if (!stack.isEmpty()) {
                    insertOrDrop(stack);
                }
                ctx().internalBuffer.setStackInSlot(i, ItemStack.EMPTY);
            }
        }
        Arrays.fill(ctx().phantomAmounts, 0);
        currentJob.setState(CraftingJobState.FAILED);
        ctx().clear();
        // The block stays lit only if another slot still holds a job.
        updateActiveState(getActiveJobCount() > 0);
    }

    /**
     * Insert items into the network; what storage refuses drops at the CPU.
     */
    private void insertOrDrop(ItemStack stack) {
        long inserted = network.getStorage().insert(ItemStorageChannel.INSTANCE,
                ItemStorageKey.of(stack), stack.getCount(), Action.EXECUTE);
        if (inserted < stack.getCount()) {
            Containers.dropItemStack(level, worldPosition.getX(), worldPosition.getY(), worldPosition.getZ(),
                    stack.copyWithCount(stack.getCount() - (int) inserted));
        }
    }

    /**
     * Insert phantom ingredient back into the appropriate storage channel.
     */
    private void insertPhantomToNetwork(ItemStack phantomStack, long amount) {
        // Does nothing without a network or a positive amount, and chemicals are skipped when the
        // mekanism mod is not loaded.
        if (network == null || amount <= 0) return;

        if (FilterPhantomItem.isChemicalPhantom(phantomStack)) {
            if (ModList.get().isLoaded("mekanism")) {
                CompoundTag chemTag = FilterPhantomItem.getChemicalTag(phantomStack);
                if (chemTag != null) {
                    MekanismCraftingHelper.insertChemical(
                            network, chemTag, amount, Action.EXECUTE);
                }
            }
        } else if (FilterPhantomItem.isFluidPhantom(phantomStack)) {
            FluidStack fluid = FilterPhantomItem.getFluid(phantomStack);
            if (fluid != null) {
                network.getStorage().insert(FluidStorageChannel.INSTANCE, fluid, amount, Action.EXECUTE);
            }
        }
    }

    /**
     * Changes the block only when the ACTIVE property exists and differs from the wanted value, so
     * repeated calls cause no extra block updates.
     */
    private void updateActiveState(boolean active) {
        if (removing || level == null || level.isClientSide) return;

        BlockState state = getBlockState();
        if (state.hasProperty(CraftingCPUBlock.ACTIVE)
                && state.getValue(CraftingCPUBlock.ACTIVE) != active) {
            // Flag 2 sends the change to clients without notifying neighboring blocks.
            level.setBlock(worldPosition,
                    state.setValue(CraftingCPUBlock.ACTIVE, active), 2);
        }
    }

    // --- Persistence ---

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        ListTag contextsList = new ListTag();
        for (JobContext jc : jobContexts) {
            CompoundTag ctxTag = new CompoundTag();
            ctxTag.put("buffer", jc.internalBuffer.serializeNBT(registries));
            if (jc.job != null && !jc.job.isDone()) {
                ctxTag.put("job", jc.job.save(registries));
                ctxTag.putInt("processingTick", jc.processingTick);
                ctxTag.putBoolean("pushedToMachine", jc.pushedToMachine);
            }
            contextsList.add(ctxTag);
        }
        tag.put("jobContexts", contextsList);
        tag.put("upgrades", upgradeHandler.serializeNBT(registries));
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // A top-level buffer with no context list is the single-buffer layout; it is loaded into
        // slot 0 and no job is restored.
        if (tag.contains("buffer") && !tag.contains("jobContexts")) {
            // Backward compat: load old single-buffer format into slot 0
            jobContexts[0].internalBuffer.deserializeNBT(registries, tag.getCompound("buffer"));
        } else if (tag.contains("jobContexts")) {
            // Type 10 selects the compound entries of the list.
            ListTag contextsList = tag.getList("jobContexts", 10); // 10 = CompoundTag
            // Extra saved contexts beyond this tier's slot count are ignored, and missing ones
            // leave their slots empty.
            for (int i = 0; i < Math.min(contextsList.size(), jobContexts.length); i++) {
                CompoundTag ctxTag = contextsList.getCompound(i);
                if (ctxTag.contains("buffer")) {
                    jobContexts[i].internalBuffer.deserializeNBT(registries, ctxTag.getCompound("buffer"));
                }
                if (ctxTag.contains("job")) {
                    CraftingJob loaded = CraftingJob.load(
                            ctxTag.getCompound("job"), registries, level);
                    // A job that fails to load leaves the slot free, while any buffer already read
                    // into it stays.
                    if (loaded != null) {
                        jobContexts[i].job = loaded;
                        jobContexts[i].processingTick = ctxTag.getInt("processingTick");
                        jobContexts[i].pushedToMachine = ctxTag.getBoolean("pushedToMachine");
                    }
                }
            }
        }
        if (tag.contains("upgrades")) {
            upgradeHandler.deserializeNBT(registries, tag.getCompound("upgrades"));
        }
    }
}
