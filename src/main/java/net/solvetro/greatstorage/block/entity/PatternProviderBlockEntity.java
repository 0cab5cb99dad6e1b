/*
 * Keeps up to 9, 18 or 27 pattern items and turns them into crafting patterns for a storage
 * network, and for processing patterns moves items and fluids into and out of the machines beside
 * it. The slot count picks the energy cost, the display name and the menu. The pattern list is
 * built lazily from the slots and cached, and any slot change clears the cache. Network membership
 * comes through setNetwork and onNetworkStateChanged, which mirror activity into the block's
 * ACTIVE property. A removing flag, set before teardown, stops those callbacks from changing the
 * block once removal starts.
 */
package net.solvetro.greatstorage.block.entity;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.solvetro.greatstorage.api.crafting.ICraftingPattern;
import net.solvetro.greatstorage.api.crafting.ICraftingPatternSource;
import net.solvetro.greatstorage.api.crafting.IProcessPatternHandler;
import net.solvetro.greatstorage.api.network.INetwork;
import net.solvetro.greatstorage.api.network.INetworkNode;
import net.solvetro.greatstorage.block.PatternProviderBlock;
import net.solvetro.greatstorage.config.GreatStorageConfig;
import net.solvetro.greatstorage.crafting.ItemCraftingPattern;
import net.solvetro.greatstorage.crafting.ProcessPattern;
import net.solvetro.greatstorage.init.GreatStorageModBlockEntities;
import net.solvetro.greatstorage.item.CraftingPatternItem;
import net.solvetro.greatstorage.item.ProcessPatternItem;
import net.solvetro.greatstorage.network.Network;
import net.solvetro.greatstorage.network.NetworkManager;
import net.solvetro.greatstorage.world.inventory.AdvancedPatternProviderMenu;
import net.solvetro.greatstorage.world.inventory.ElitePatternProviderMenu;
import net.solvetro.greatstorage.world.inventory.PatternProviderMenu;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.Containers;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.ItemHandlerHelper;
import net.neoforged.neoforge.items.ItemStackHandler;

/**
 * Pattern provider block entity extends BlockEntity to provide patterns to the crafting system.
 */
public class PatternProviderBlockEntity extends BlockEntity
        implements INetworkNode, ICraftingPatternSource, IProcessPatternHandler, MenuProvider {

    /**
     * Slot count of the base tier; 18 and 27 are the other counts the class checks when it picks
     * energy, name and menu.
     */
    public static final int PATTERN_SLOTS = 9;

    /**
     * Sizes the item handler and acts as the tier key: 27 means elite, 18 advanced, and any other
     * count falls back to the base behaviour.
     */
    private final int patternSlots;
    @Nullable
    private INetwork network;
    /**
     * Set by markRemoving or setRemoved and never cleared; once true, setNetwork and
     * onNetworkStateChanged return at once.
     */
    private boolean removing = false;

    // Cached patterns
    @Nullable
    private List<ICraftingPattern> cachedPatterns = null;

    /**
     * Pattern slots; each write goes through onContentsChanged, which marks the entity dirty and
     * clears cachedPatterns.
     */
    private final ItemStackHandler patternHandler;

    public PatternProviderBlockEntity(BlockPos pos, BlockState state) {
        this(GreatStorageModBlockEntities.PATTERN_PROVIDER.get(), pos, state, PATTERN_SLOTS);
    }

    public PatternProviderBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state, int slots) {
        super(type, pos, state);
        this.patternSlots = slots;
        this.patternHandler = new ItemStackHandler(slots) {
            @Override
            protected void onContentsChanged(int slot) {
                // Clearing cachedPatterns to null makes the next getPatterns call rebuild the list
                // from the current slots.
                setChanged();
                // Invalidate pattern cache
                cachedPatterns = null;
            }

            @Override
            public boolean isItemValid(int s, ItemStack stack) {
                // Only crafting or processing pattern items are accepted; the slot index is
                // ignored, so every slot takes either kind.
                return stack.getItem() instanceof CraftingPatternItem || stack.getItem() instanceof ProcessPatternItem;
            }
        };
    }

    public int getPatternSlots() {
        return patternSlots;
    }

    @Override
    public void onLoad() {
        super.onLoad();
        // Runs only on the server and only while no network is set; the first neighbour node that
        // has a network passes that network to NetworkManager.splitNetwork, and the loop stops
        // there.
        if (level != null && !level.isClientSide && network == null) {
            for (Direction dir : Direction.values()) {
                BlockEntity neighbor = level.getBlockEntity(worldPosition.relative(dir));
                if (neighbor instanceof INetworkNode netNode && netNode.getNetwork() != null) {
                    NetworkManager.get().splitNetwork(level, netNode.getNetwork());
                    break;
                }
            }
        }
    }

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
        // Once removal has started, assignments are ignored, so a null pushed in during removeNode
        // does not touch the block state.
        if (removing) return;
        this.network = network;
        if (level != null && !level.isClientSide) {
            // The block shows as active only with a non-null network that reports itself active; a
            // null network gives false.
            boolean active = network != null && network.isActive();
            BlockState state = getBlockState();
            if (state.hasProperty(PatternProviderBlock.ACTIVE)
                    && state.getValue(PatternProviderBlock.ACTIVE) != active) {
                // The block is written only when the stored value differs, and flag 2 sends the
                // change to clients without neighbour updates.
                level.setBlock(worldPosition, state.setValue(PatternProviderBlock.ACTIVE, active), 2);
            }
        }
    }

    @Override
    public void onNetworkStateChanged(boolean active) {
        if (removing || level == null || level.isClientSide) return;
        BlockState state = getBlockState();
        if (state.hasProperty(PatternProviderBlock.ACTIVE)
                && state.getValue(PatternProviderBlock.ACTIVE) != active) {
            level.setBlock(worldPosition, state.setValue(PatternProviderBlock.ACTIVE, active), 2);
        }
    }

    @Override
    public void onNetworkTick() {
        // Pattern providers don't have per-tick logic
    }

    @Override
    public int getEnergyUsage() {
        // Energy is picked by slot count, for example 27 reads the elite setting, 18 the advanced
        // one, and 9 or any other count the base setting.
        if (patternSlots == 27) return GreatStorageConfig.elitePatternProviderEnergy.get();
        if (patternSlots == 18) return GreatStorageConfig.advancedPatternProviderEnergy.get();
        return GreatStorageConfig.patternProviderEnergy.get();
    }

    @Override
    public void setRemoved() {
        // The flag is set before removeNode, so any setNetwork or onNetworkStateChanged call that
        // reaches this node during that call is ignored.
        removing = true;
        if (network instanceof Network net) {
            net.removeNode(this);
        }
        super.setRemoved();
    }

    /**
     * Lets a caller set the flag before the block entity is removed, so network callbacks made in
     * between are ignored.
     */
    public void markRemoving() {
        this.removing = true;
    }

    // ===== ICraftingPatternSource =====

    @Override
    public List<ICraftingPattern> getPatterns() {
        // Returns the cached list object itself; it stays valid until a slot change clears it.
        if (cachedPatterns != null) return cachedPatterns;

        List<ICraftingPattern> patterns = new ArrayList<>();
        // With no level an empty list is returned and not cached, so a later call tries again.
        if (level == null) return patterns;

        HolderLookup.Provider registries = level.registryAccess();
        // Any stack that is not a process pattern, an empty slot included, goes to
        // ItemCraftingPattern.fromItem, and only non-null results are kept, in slot order.
        for (int i = 0; i < patternSlots; i++) {
            ItemStack stack = patternHandler.getStackInSlot(i);

            // Try processing pattern first
            if (stack.getItem() instanceof ProcessPatternItem) {
                // This entity is passed in as the pattern's source, which ties each pattern back
                // to this provider.
                ProcessPattern processPattern = ProcessPattern.fromItem(stack, registries, this);
                if (processPattern != null) {
                    patterns.add(processPattern);
                }
            } else {
                // Try regular crafting pattern
                ItemCraftingPattern pattern = ItemCraftingPattern.fromItem(stack, registries, this, level);
                if (pattern != null) {
                    patterns.add(pattern);
                }
            }
        }

        // Even an empty result is cached, so repeated calls do no work until the slots change.
        cachedPatterns = patterns;
        return patterns;
    }

    // ===== IProcessPatternHandler =====

    /**
     * Finds all adjacent machine positions (any block entity that is not an INetworkNode).
     */
    private List<BlockPos> findAdjacentMachinePositions() {
        // Collects the six neighbours that have a block entity which is not a network node, so
        // cables and other nodes are never treated as machines.
        List<BlockPos> positions = new ArrayList<>();
        if (level == null) return positions;

        for (Direction dir : Direction.values()) {
            BlockPos neighbor = worldPosition.relative(dir);
            BlockEntity be = level.getBlockEntity(neighbor);
            if (be != null && !(be instanceof INetworkNode) && !positions.contains(neighbor)) {
                positions.add(neighbor);
            }
        }
        return positions;
    }

    /**
     * Gets all IItemHandler capabilities from a list of positions.
     * Tries all 6 sides plus the unsided capability.
     */
    private List<IItemHandler> getAllMachineHandlers(List<BlockPos> machinePositions) {
        // Handlers come in order: for each position the six faces in Direction order, then the
        // unsided query; contains() drops a handler already listed, so one that is returned for
        // several faces appears once.
        List<IItemHandler> handlers = new ArrayList<>();
        if (level == null) return handlers;

        for (BlockPos pos : machinePositions) {
            for (Direction face : Direction.values()) {
                IItemHandler handler = level.getCapability(Capabilities.ItemHandler.BLOCK, pos, face);
                if (handler != null && !handlers.contains(handler)) {
                    handlers.add(handler);
                }
            }
            // Also try without face (for machines that don't care about direction)
            IItemHandler handler = level.getCapability(Capabilities.ItemHandler.BLOCK, pos, null);
            if (handler != null && !handlers.contains(handler)) {
                handlers.add(handler);
            }
        }
        return handlers;
    }

    /**
     * Inserts ingredients into machine input slots.
     * Strategy: Simulate to check if all fit, then execute
     */
    @Override
    public boolean pushToMachine(List<ItemStack> ingredients) {
        List<BlockPos> positions = findAdjacentMachinePositions();
        List<IItemHandler> handlers = getAllMachineHandlers(positions);
        // With no reachable item handler nothing is attempted and the push fails.
        if (handlers.isEmpty()) return false;

        // Handlers are tried one at a time, and all ingredients must go into the same handler;
        // they are never split across machines.
        for (IItemHandler machine : handlers) {
            // Simulate: check if ALL ingredients can fit
            boolean allFit = true;
            for (ItemStack ingredient : ingredients) {
                // Each ingredient is simulated on its own against the handler's current contents;
                // copies keep the caller's stacks unchanged.
                ItemStack remainder = ItemHandlerHelper.insertItemStacked(machine, ingredient.copy(), true);
                if (!remainder.isEmpty()) {
                    allFit = false;
                    break;
                }
            }

            if (allFit) {
                // Execute: actually insert
                for (ItemStack ingredient : ingredients) {
                    // The inserted remainders are not checked; this handler was picked because
                    // every simulation left nothing over.
                    ItemHandlerHelper.insertItemStacked(machine, ingredient.copy(), false);
                }
                return true;
            }
        }

        // Reached when no single handler could take every ingredient.
        return false;
    }

    /**
     * Extracts outputs from machine output slots.
     * Strategy: Find a handler that holds all expected outputs, then extract from it
     */
    @Override
    public List<ItemStack> pullFromMachine(List<ItemStack> expectedOutputs) {
        List<BlockPos> positions = findAdjacentMachinePositions();
        List<IItemHandler> handlers = getAllMachineHandlers(positions);
        if (handlers.isEmpty()) return List.of();

        for (IItemHandler machine : handlers) {
            // Check if machine has all expected outputs
            boolean allAvailable = true;
            // Each expected output is counted across slots by simulated extraction, for example
            // expecting 4 with matching slots holding 3 and 2 gives min(4,3)=3, then min(1,2)=1,
            // for a total of 4, and the loop stops.
            for (ItemStack expected : expectedOutputs) {
                int needed = expected.getCount();
                int found = 0;

                // Count how much we can extract
                for (int slot = 0; slot < machine.getSlots(); slot++) {
                    ItemStack stackInSlot = machine.getStackInSlot(slot);
                    if (ItemStack.isSameItemSameComponents(stackInSlot, expected)) {
                        // Simulate extraction
                        ItemStack extracted = machine.extractItem(slot, Math.min(needed - found, stackInSlot.getCount()), true);
                        found += extracted.getCount();
                        if (found >= needed) break;
                    }
                }

                // One short output rules out this handler, and the next handler is checked from
                // the start.
                if (found < needed) {
                    allAvailable = false;
                    break;
                }
            }

            if (allAvailable) {
                // Execute extraction
                List<ItemStack> extracted = new ArrayList<>();
                for (ItemStack expected : expectedOutputs) {
                    int needed = expected.getCount();
                    int remaining = needed;

                    // Real extraction repeats the same slot walk and stops as soon as nothing more
                    // is needed.
                    for (int slot = 0; slot < machine.getSlots() && remaining > 0; slot++) {
                        ItemStack stackInSlot = machine.getStackInSlot(slot);
                        if (ItemStack.isSameItemSameComponents(stackInSlot, expected)) {
                            ItemStack result = machine.extractItem(slot, Math.min(remaining, stackInSlot.getCount()), false);
                            remaining -= result.getCount();
                        }
                    }

                    // The returned list mirrors expectedOutputs: one stack per entry, carrying the
                    // expected count.
                    extracted.add(expected.copyWithCount(needed));
                }
                return extracted;
            }
        }

        // An empty list means no single handler held every expected output.
        return List.of();
    }

    /**
     * Inserts fluid into machine fluid tanks.
     * Strategy: Simulate fill, then execute
     */
    @Override
    public boolean pushFluidToMachine(FluidStack fluid, long mb) {
        // Empty fluid or a non-positive amount fails before any machine is looked up.
        if (level == null || fluid.isEmpty() || mb <= 0) return false;

        List<BlockPos> positions = findAdjacentMachinePositions();
        // FluidStack amounts are ints, so mb is capped, for example 3,000,000,000 becomes
        // 2,147,483,647.
        FluidStack toInsert = fluid.copyWithAmount((int) Math.min(mb, Integer.MAX_VALUE));

        // Only the six sided fluid capabilities are queried here, not the unsided one.
        for (BlockPos pos : positions) {
            for (Direction face : Direction.values()) {
                IFluidHandler handler = level.getCapability(Capabilities.FluidHandler.BLOCK, pos, face);
                if (handler != null) {
                    // Simulate
                    int filled = handler.fill(toInsert.copy(), IFluidHandler.FluidAction.SIMULATE);
                    // A partial fill is rejected and the next face is tried; only a face that
                    // takes the full amount is filled for real.
                    if (filled >= toInsert.getAmount()) {
                        // Execute
                        handler.fill(toInsert, IFluidHandler.FluidAction.EXECUTE);
                        return true;
                    }
                }
            }
        }

        return false;
    }

    /**
     * Extracts fluid from machine fluid tanks.
     * Strategy: Simulate drain, then execute
     */
    @Override
    public long pullFluidFromMachine(FluidStack expectedFluid, long mb) {
        if (level == null || expectedFluid.isEmpty()) return 0L;

        List<BlockPos> positions = findAdjacentMachinePositions();
        FluidStack toDrain = expectedFluid.copyWithAmount((int) Math.min(mb, Integer.MAX_VALUE));

        for (BlockPos pos : positions) {
            for (Direction face : Direction.values()) {
                IFluidHandler handler = level.getCapability(Capabilities.FluidHandler.BLOCK, pos, face);
                if (handler != null) {
                    // Simulate drain
                    FluidStack drained = handler.drain(toDrain.copy(), IFluidHandler.FluidAction.SIMULATE);
                    // The simulated drain must reach mb in full; a partial result is skipped and
                    // the search goes on.
                    if (!drained.isEmpty() && drained.getAmount() >= mb) {
                        // Execute
                        FluidStack result = handler.drain(toDrain, IFluidHandler.FluidAction.EXECUTE);
                        // Returns the amount the real drain reported.
                        return result.getAmount();
                    }
                }
            }
        }

        return 0L;
    }

    /**
     * Checks if fluid output is ready without extracting.
     * Uses simulate drain to verify.
     */
    @Override
    public boolean isFluidOutputReady(FluidStack expectedFluid, long mb) {
        // Uses the same face walk and test as pullFluidFromMachine but never executes, so machine
        // contents stay unchanged.
        if (level == null || expectedFluid.isEmpty()) return false;

        List<BlockPos> positions = findAdjacentMachinePositions();
        FluidStack toDrain = expectedFluid.copyWithAmount((int) Math.min(mb, Integer.MAX_VALUE));

        for (BlockPos pos : positions) {
            for (Direction face : Direction.values()) {
                IFluidHandler handler = level.getCapability(Capabilities.FluidHandler.BLOCK, pos, face);
                if (handler != null) {
                    FluidStack drained = handler.drain(toDrain.copy(), IFluidHandler.FluidAction.SIMULATE);
                    if (!drained.isEmpty() && drained.getAmount() >= mb) {
                        return true;
                    }
                }
            }
        }

        return false;
    }

    @Override
    public List<BlockPos> getAdjacentMachinePositions() {
        // Exposes the same neighbour filter that the push and pull methods use.
        return findAdjacentMachinePositions();
    }

    // ===== Getters =====
    public ItemStackHandler getPatternHandler() {
        return patternHandler;
    }

    // ===== NBT =====
    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        // Only the pattern slots are saved, under "patterns"; network and cache state are rebuilt
        // at run time.
        tag.put("patterns", patternHandler.serializeNBT(registries));
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // A missing key leaves the slots as they are, which is empty for a fresh entity.
        if (tag.contains("patterns")) {
            patternHandler.deserializeNBT(registries, tag.getCompound("patterns"));
        }
    }

    // ===== MenuProvider =====
    @Override
    public Component getDisplayName() {
        // Same tier keys as getEnergyUsage, mapped to translation keys.
        if (patternSlots == 27) return Component.translatable("block.great_storage.elite_pattern_provider");
        if (patternSlots == 18) return Component.translatable("block.great_storage.advanced_pattern_provider");
        return Component.translatable("block.great_storage.pattern_provider");
    }

    @Nullable
    @Override
    public AbstractContainerMenu createMenu(int containerId, Inventory playerInv, Player player) {
        // The menu class follows the tier so its slot layout matches the handler size.
        if (patternSlots == 27) return new ElitePatternProviderMenu(containerId, playerInv, this);
        if (patternSlots == 18) return new AdvancedPatternProviderMenu(containerId, playerInv, this);
        return new PatternProviderMenu(containerId, playerInv, this);
    }

    public void drops(Level level, BlockPos pos) {
        // Slots are copied into a temporary container so Containers.dropContents can spill them;
        // the handler itself is not cleared here.
        SimpleContainer inv = new SimpleContainer(patternSlots);
        for (int i = 0; i < patternSlots; i++) {
            inv.setItem(i, patternHandler.getStackInSlot(i));
        }
        Containers.dropContents(level, pos, inv);
    }
}
