/*
 * Runs one storage network: the nodes joined to a controller position, plus three components built
 * over them for pooled storage, energy and autocrafting. Queries walk the current node set each
 * time they are made, so results follow node joins and removals at once. Node order settles ties:
 * which controller supplies energy, which security manager answers, and which CPU takes a job.
 * tick runs nodes only while getState reports ACTIVE, and energy checks can count Ars Nouveau
 * source held in universal drives when that mod is loaded. Crafting plans recursively with
 * simulated extractions only; a job is handed to a CPU only through requestCraft.
 */
package net.solvetro.greatstorage.network;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.solvetro.greatstorage.api.crafting.CraftPlan;
import net.solvetro.greatstorage.api.crafting.CraftPlanEntry;
import net.solvetro.greatstorage.api.crafting.CraftingJob;
import net.solvetro.greatstorage.api.crafting.CraftingJobState;
import net.solvetro.greatstorage.api.crafting.ICraftingComponent;
import net.solvetro.greatstorage.api.crafting.ICraftingPattern;
import net.solvetro.greatstorage.api.crafting.ICraftingPatternSource;
import net.solvetro.greatstorage.api.network.INetwork;
import net.solvetro.greatstorage.api.network.INetworkEnergyComponent;
import net.solvetro.greatstorage.api.network.INetworkNode;
import net.solvetro.greatstorage.api.network.INetworkStorageComponent;
import net.solvetro.greatstorage.api.network.NetworkState;
import net.solvetro.greatstorage.api.security.SecurityPermissions;
import net.solvetro.greatstorage.api.storage.Action;
import net.solvetro.greatstorage.api.storage.IStorageChannel;
import net.solvetro.greatstorage.api.storage.IStorageProvider;
import net.solvetro.greatstorage.api.storage.IStorageProviderSource;
import net.solvetro.greatstorage.api.storage.StorageStack;
import net.solvetro.greatstorage.block.entity.ControllerBlockEntity;
import net.solvetro.greatstorage.block.entity.CraftingCPUBlockEntity;
import net.solvetro.greatstorage.block.entity.CreativeControllerBlockEntity;
import net.solvetro.greatstorage.block.entity.SecurityManagerBlockEntity;
import net.solvetro.greatstorage.block.entity.UniversalDriveBlockEntity;
import net.solvetro.greatstorage.compat.arsnouveau.block.SourceConverterBlockEntity;
import net.solvetro.greatstorage.compat.arsnouveau.storage.ISourceStorageProvider;
import net.solvetro.greatstorage.compat.mekanism.MekanismCraftingHelper;
import net.solvetro.greatstorage.config.BlacklistHelper;
import net.solvetro.greatstorage.crafting.FluidContainerHelper;
import net.solvetro.greatstorage.crafting.ItemCraftingPattern;
import net.solvetro.greatstorage.crafting.ProcessPattern;
import net.solvetro.greatstorage.item.FilterPhantomItem;
import net.solvetro.greatstorage.storage.channel.FluidStorageChannel;
import net.solvetro.greatstorage.storage.channel.ItemStorageChannel;
import net.solvetro.greatstorage.storage.channel.ItemStorageKey;
import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.fluids.FluidStack;

public class Network implements INetwork {

    private final UUID id;
    private final BlockPos controllerPos;
    private final Level level;
    /**
     * Insertion-ordered so every walk over nodes is repeatable. That order breaks ties between
     * equal-priority storage providers, and picks the first controller, security manager or free
     * CPU found.
     */
    private final Set<INetworkNode> nodes = new LinkedHashSet<>();

    private final INetworkStorageComponent storageComponent;
    private final INetworkEnergyComponent energyComponent;
    private final ICraftingComponent craftingComponent;
    /**
     * Built with this network, so it can read the network's state when recordTick is called at the
     * end of each active tick.
     */
    private final NetworkStatsTracker statsTracker = new NetworkStatsTracker(this);

    public Network(Level level, BlockPos controllerPos, UUID id) {
        this.id = id;
        this.level = level;
        this.controllerPos = controllerPos;
        // The components keep a back-reference to this network and read nodes and storageComponent
        // directly, so they must be built after the fields they depend on exist.
        this.storageComponent = new NetworkStorageComponent(this);
        this.energyComponent = new NetworkEnergyComponent(this);
        this.craftingComponent = new NetworkCraftingComponent(this);
    }

    public Level getLevel() { return level; }

    @Override public UUID getId() { return id; }
    @Override public BlockPos getControllerPos() { return controllerPos; }

    @Override public boolean isActive() { return getState() == NetworkState.ACTIVE; }

    /**
     * Reads the live block entity at controllerPos rather than the node set, so a controller that
     * has been broken or unloaded makes this false even while its node is still listed.
     */
    private boolean hasController() {
        var be = level.getBlockEntity(controllerPos);
        return be instanceof ControllerBlockEntity || be instanceof CreativeControllerBlockEntity;
    }

    /**
     * Scans the node set, so a creative controller counts wherever it sits among the nodes, not
     * only at controllerPos.
     */
    boolean isCreativeNetwork() {
        for (var node : nodes) {
            if (node instanceof CreativeControllerBlockEntity) return true;
        }
        return false;
    }

    @Override
    public NetworkState getState() {
        // Order of checks: no controller and no creative node means INACTIVE; a creative node
        // means ACTIVE with no energy check; enough stored FE means ACTIVE; otherwise Ars Nouveau
        // source may cover the gap; any leftover FE gives LOW_POWER, none gives INACTIVE.
        if (!hasController() && !isCreativeNetwork()) {
            return NetworkState.INACTIVE;
        }
        if (isCreativeNetwork()) {
            return NetworkState.ACTIVE;
        }
        int consumption = energyComponent.getTotalConsumption();
        int stored = energyComponent.getStored();
        if (stored >= consumption) {
            return NetworkState.ACTIVE;
        }
        // Check if source storage can cover the deficit
        if (ModList.get().isLoaded("ars_nouveau")) {
            try {
                var provider = getAggregatedSourceProvider();
                if (provider != null) {
                    int ratio = SourceConverterBlockEntity.getSourceToFeRatio();
                    // Source is scaled to FE and added to the stored FE. For example, consumption
                    // 100, stored 40, 5 source at ratio 20 gives 40 + 100 = 140, which is at least
                    // 100, so the network is ACTIVE.
                    long sourceFE = provider.getSourceStored() * ratio;
                    if (stored + sourceFE >= consumption) {
                        return NetworkState.ACTIVE;
                    }
                }
            } catch (NoClassDefFoundError ignored) {}
        }
        if (stored > 0) {
            return NetworkState.LOW_POWER;
        }
        return NetworkState.INACTIVE;
    }

    @Override public INetworkStorageComponent getStorage() { return storageComponent; }
    @Override public INetworkEnergyComponent getEnergy() { return energyComponent; }
    @Override public ICraftingComponent getCrafting() { return craftingComponent; }

    @Override
    public Collection<INetworkNode> getNodes() { return Collections.unmodifiableCollection(nodes); }

    @Override
    public void rebuildGraph() { NetworkManager.get().splitNetwork(level, this); }

    @Override
    @Nullable
    public UUID getOwnerUUID() {
        // The owner is read from whichever controller type sits at controllerPos; a missing or
        // other block entity gives null, and then no player matches as owner.
        var be = level.getBlockEntity(controllerPos);
        if (be instanceof ControllerBlockEntity controller) {
            return controller.getOwnerUUID();
        }
        if (be instanceof CreativeControllerBlockEntity creative) {
            return creative.getOwnerUUID();
        }
        return null;
    }

    @Override
    public SecurityPermissions getPermissions(Player player) {
        UUID owner = getOwnerUUID();
        // The owner always gets FULL, whatever any security manager says.
        if (owner != null && owner.equals(player.getUUID())) {
            return SecurityPermissions.FULL;
        }
        // Only the first security manager in node order is asked; a network with none grants FULL
        // to every player.
        for (INetworkNode node : nodes) {
            if (node instanceof SecurityManagerBlockEntity secMgr) {
                return secMgr.getPermissions(player.getUUID());
            }
        }
        return SecurityPermissions.FULL;
    }

    public NetworkStatsTracker getStatsTracker() { return statsTracker; }

    @Override
    public void tick() {
        if (!isActive()) return;
        // Iterating over a copy lets a node join or leave the network inside its tick callback
        // without a ConcurrentModificationException on the LinkedHashSet.
        for (var node : new ArrayList<>(nodes)) node.onNetworkTick();
        statsTracker.recordTick();
    }

    public void broadcastStateChange(boolean active) {
        // Runs over a copy so that listeners may change the node set while being notified.
        for (var node : new ArrayList<>(nodes)) {
            node.onNetworkStateChanged(active);
        }
    }

    public void addNode(INetworkNode node) {
        // setNetwork is called only when the node was not already present, so adding a node twice
        // does not notify it twice.
        if (nodes.add(node)) {
            node.setNetwork(this);
        }
    }

    public void removeNode(INetworkNode node) {
        // Only a node that was actually removed is told it has no network.
        if (nodes.remove(node)) node.setNetwork(null);
    }

    public void removeAll() {
        // Goes through removeNode on a copy so every node is detached with setNetwork(null).
        for (var node : new ArrayList<>(nodes)) removeNode(node);
    }

    public void destroyForUnload() {
        // Unlike removeAll, this drops the nodes without calling setNetwork(null) on any of them.
        nodes.clear();
    }

    /**
     * Collects every provider from provider-source nodes whose channel id equals the requested
     * channel's id. The unchecked cast is justified by that id match, and the list is built fresh
     * on every call.
     */
    private <T> List<IStorageProvider<T>> getProviders(IStorageChannel<T> channel) {
        var providers = new ArrayList<IStorageProvider<T>>();
        for (var node : new ArrayList<>(nodes)) {
            if (node instanceof IStorageProviderSource source) {
                for (var p : source.getStorageProviders()) {
                    @SuppressWarnings("unchecked")
                    IStorageProvider<T> cast = (IStorageProvider<T>) p;
                    if (cast.getChannel().getId().equals(channel.getId())) providers.add(cast);
                }
            }
        }
        // Stable sort: equal-priority providers keep their node iteration order
        providers.sort(Comparator.comparingInt(IStorageProvider<T>::getPriority).reversed());
        return providers;
    }

    /** Combines the source storage of all universal drives into one provider, or null if there is none. */
    @Nullable
    public ISourceStorageProvider getAggregatedSourceProvider() {
        // A fresh list of drive providers is made on each call, so the returned object reflects
        // the drives present at the moment it was built.
        var providers = new ArrayList<ISourceStorageProvider>();
        for (var node : new ArrayList<>(nodes)) {
            if (node instanceof UniversalDriveBlockEntity uDrive) {
                // Drives that return null (no source storage) are left out of the aggregate.
                var p = uDrive.createSourceProvider();
                if (p != null) providers.add(p);
            }
        }
        if (providers.isEmpty()) return null;
        return new ISourceStorageProvider() {
            @Override
            public long getSourceStored() {
                long total = 0;
                // Stored and capacity are plain sums over the drives captured when this provider
                // was created.
                for (var p : providers) total += p.getSourceStored();
                return total;
            }

            @Override
            public long getSourceCapacity() {
                long total = 0;
                for (var p : providers) total += p.getSourceCapacity();
                return total;
            }

            @Override
            public long insertSource(long amount, boolean simulate) {
                // Fills drives in node order, passing only the amount still left over to the next
                // drive, and stops once nothing remains. The return value is the total accepted,
                // so 0 means no drive took any.
                long remainder = amount;
                for (var p : providers) {
                    long inserted = p.insertSource(remainder, simulate);
                    remainder -= inserted;
                    if (remainder <= 0) break;
                }
                return amount - remainder;
            }

            @Override
            public long extractSource(long amount, boolean simulate) {
                // Drains drives in node order until the request is met; the result is the amount
                // actually extracted, which may be less than asked.
                long remainder = amount;
                for (var p : providers) {
                    long extracted = p.extractSource(remainder, simulate);
                    remainder -= extracted;
                    if (remainder <= 0) break;
                }
                return amount - remainder;
            }
        };
    }

    private static class NetworkStorageComponent implements INetworkStorageComponent {
        private final Network network;

        public NetworkStorageComponent(Network network) { this.network = network; }

        @Override
        public <T> long insert(IStorageChannel<T> channel, T resource, long count, Action action) {
            // Blacklisted resources are refused outright, so insert reports 0 accepted and no
            // provider is touched. Extraction has no such check.
            if (BlacklistHelper.isBlacklisted(channel, resource)) {
                return 0;
            }
            long remainder = count;
            // Highest-priority provider first; each provider is offered only the remainder. For
            // example, 64 items with providers taking 40 then 30 returns 64 after the second
            // provider, which is offered only 24.
            for (var provider : network.getProviders(channel)) {
                long inserted = provider.insert(resource, remainder, action);
                remainder -= inserted;
                if (remainder <= 0) break;
            }
            return count - remainder;
        }

        @Override
        public <T> long extract(IStorageChannel<T> channel, T resource, long count, Action action) {
            long remainder = count;
            // Same priority walk as insert; with Action.SIMULATE nothing is moved and the result
            // is what could be taken.
            for (var provider : network.getProviders(channel)) {
                long extracted = provider.extract(resource, remainder, action);
                remainder -= extracted;
                if (remainder <= 0) break;
            }
            return count - remainder;
        }

        @Override
        public <T> Collection<StorageStack<T>> getStored(IStorageChannel<T> channel) {
            // Aggregate duplicate keys from multiple providers
            var merged = new LinkedHashMap<Object, StorageStack<T>>();
            for (var provider : network.getProviders(channel)) {
                for (var stack : provider.getStored()) {
                    Object key = channel.toKey(stack.resource());
                    merged.merge(key, stack, (a, b) ->
                        new StorageStack<>(a.resource(), saturatingAdd(a.count(), b.count())));
                }
            }
            return merged.values();
        }

        @Override
        public void invalidate() {
            // No internal cache to clear
        }
    }

    /**
     * Signed overflow can happen only when both operands share a sign and the sum has the other
     * sign; then both XORs are negative, and so is their AND. For example, Long.MAX_VALUE + 1
     * wraps negative and is clamped to Long.MAX_VALUE.
     */
    private static long saturatingAdd(long a, long b) {
        long sum = a + b;
        if (((a ^ sum) & (b ^ sum)) < 0) return Long.MAX_VALUE;
        return sum;
    }

    private static class NetworkEnergyComponent implements INetworkEnergyComponent {
        private final Network network;

        public NetworkEnergyComponent(Network network) { this.network = network; }

        /**
         * Energy comes from the first ControllerBlockEntity in node order only. A creative
         * controller is not that type, so this reports 0 for it.
         */
        @Override
        public int getStored() {
            for (var node : new ArrayList<>(network.nodes)) {
                if (node instanceof ControllerBlockEntity controller) return controller.getEnergyStored();
            }
            return 0;
        }

        @Override
        public int getCapacity() {
            for (var node : new ArrayList<>(network.nodes)) {
                if (node instanceof ControllerBlockEntity controller) return controller.getMaxEnergyStored();
            }
            return 0;
        }

        @Override
        public int getTotalConsumption() {
            // Total draw is the sum of getEnergyUsage across all nodes, the controller included,
            // read over a copy of the set.
            return new ArrayList<>(network.nodes).stream().mapToInt(INetworkNode::getEnergyUsage).sum();
        }

        @Override
        public boolean canUse(int amount) {
            // Creative networks accept any amount. Otherwise stored FE is checked first, then FE
            // plus source converted at the configured ratio.
            if (network.isCreativeNetwork()) return true;
            int feStored = getStored();
            if (feStored >= amount) return true;
            // Check if source storage can cover the deficit
            if (ModList.get().isLoaded("ars_nouveau")) {
                try {
                    var provider = network.getAggregatedSourceProvider();
                    // With Ars Nouveau loaded, having no drive with source storage is a definite
                    // no; it does not fall through to the final return.
                    if (provider == null) return false;
                    int ratio = SourceConverterBlockEntity.getSourceToFeRatio();
                    long sourceAvailable = provider.getSourceStored();
                    long fePotential = sourceAvailable * ratio;
                    return feStored + fePotential >= amount;
                } catch (NoClassDefFoundError ignored) {}
            }
            return false;
        }

        @Override
        public void use(int amount) {
            // Creative networks consume nothing. Only the first controller in node order is
            // drained, and with no controller node nothing happens.
            if (network.isCreativeNetwork()) return;
            // First try to extract from controller's FE buffer
            for (var node : new ArrayList<>(network.nodes)) {
                if (node instanceof ControllerBlockEntity controller) {
                    int available = controller.getEnergyStored();
                    if (available >= amount) {
                        controller.drainForNetwork(amount);
                    } else {
                        // Drain what we have, then try source conversion for the rest
                        controller.drainForNetwork(available);
                        int deficit = amount - available;
                        if (ModList.get().isLoaded("ars_nouveau")) {
                            try {
                                coverDeficitFromSource(controller, deficit);
                            } catch (NoClassDefFoundError ignored) {}
                        }
                    }
                    // Returns after the first controller whether or not the deficit was covered.
                    return;
                }
            }
        }

        /**
         * Converts drive source into FE to pay the part of a use() call the controller could not
         * cover. Source comes whole, so any surplus FE from the last unit of source is put back
         * into the controller.
         */
        private void coverDeficitFromSource(ControllerBlockEntity controller, int feDeficit) {
            var provider = network.getAggregatedSourceProvider();
            if (provider == null) return;
            int ratio = SourceConverterBlockEntity.getSourceToFeRatio();
            // Find enough source to cover the FE deficit (round up)
            long sourceNeeded = (feDeficit + ratio - 1) / ratio;
            long extracted = provider.extractSource(sourceNeeded, false);
            if (extracted > 0) {
                int recoveredFE = (int)(extracted * ratio);
                // Only the excess over the deficit is injected. With the numbers above, 3 source
                // gives 30 FE, the 25 deficit is consumed and 5 FE goes into the controller. A
                // partial extraction below the deficit injects 0.
                controller.injectEnergy(Math.max(0, recoveredFE - feDeficit));
            }
        }
    }

    private static class NetworkCraftingComponent implements ICraftingComponent {
        private final Network network;
        /**
         * Jobs known to this network by id, in the order they were accepted or re-registered.
         * Finished jobs are pruned lazily when getActiveJobs is called.
         */
        private final Map<UUID, CraftingJob> activeJobs = new LinkedHashMap<>();

        NetworkCraftingComponent(Network network) { this.network = network; }

        @Override
        public List<ICraftingPattern> getPatterns() {
            // Gathered fresh from every pattern-source node on each call, so findPattern and the
            // planners always see the current patterns.
            var patterns = new ArrayList<ICraftingPattern>();
            for (var node : new ArrayList<>(network.nodes)) {
                if (node instanceof ICraftingPatternSource source) {
                    patterns.addAll(source.getPatterns());
                }
            }
            return patterns;
        }

        @Override
        public List<ItemStack> getCraftableItems() {
            List<ItemStack> result = new ArrayList<>();
            for (var pattern : getPatterns()) {
                // Only valid patterns count, and outputs are copied so callers cannot alter the
                // pattern's own stack.
                if (pattern.isValid()) result.add(pattern.getOutput().copy());
            }
            return result;
        }

        @Override
        public boolean canCraft(ItemStack output) {
            if (output.isEmpty()) return false;
            // Asks for a full one-item plan, so it is true only when every ingredient, including
            // ones that must be sub-crafted, can be sourced right now.
            return planJob(output, 1, new HashSet<>()) != null;
        }

        @Override
        public boolean hasPattern(ItemStack output) {
            if (output.isEmpty()) return false;
            // Unlike canCraft, this checks only that a matching pattern exists, not whether its
            // ingredients are available.
            return findPattern(output) != null;
        }

        @Override
        @Nullable
        public CraftingJob requestCraft(ItemStack output, long count) {
            // Planning runs only on an active network with a non-empty output and a positive
            // count.
            if (!network.isActive() || output.isEmpty() || count <= 0) return null;
            var job = planJob(output, count, new HashSet<>());
            if (job == null) return null;
            // Require an available CPU to accept the job
            var cpu = findAvailableCPU();
            // A plan with no free CPU is dropped and null is returned, so a caller cannot tell
            // this apart from an infeasible plan.
            if (cpu == null) return null;
            cpu.assignJob(job);
            activeJobs.put(job.getId(), job);
            return job;
        }

        @Nullable
        private CraftingCPUBlockEntity findAvailableCPU() {
            for (var node : new ArrayList<>(network.nodes)) {
                if (node instanceof CraftingCPUBlockEntity cpu && cpu.isAvailable()) {
                    return cpu;
                }
            }
            return null;
        }

        @Override
        public List<CraftingJob> getActiveJobs() {
            // Done jobs are removed from the map here, so the returned list holds only unfinished
            // jobs, as a snapshot copy.
            activeJobs.entrySet().removeIf(e -> e.getValue().isDone());
            return new ArrayList<>(activeJobs.values());
        }

        @Override
        public void cancelJob(UUID jobId) {
            var job = activeJobs.remove(jobId);
            // A job that is not tracked here is left untouched; a tracked one is marked FAILED and
            // forgotten.
            if (job != null) job.setState(CraftingJobState.FAILED);
        }

        @Override
        public void registerExistingJob(CraftingJob job) {
            // Null and already-finished jobs are ignored, so only live jobs are re-registered.
            if (job != null && !job.isDone()) {
                activeJobs.put(job.getId(), job);
            }
        }

        @Nullable
        private CraftingJob planJob(ItemStack output, long count, Set<ItemStorageKey> visited) {
            var pattern = findPattern(output);
            if (pattern == null) return null;

            int perCraft = Math.max(1, pattern.getOutput().getCount());
            // Ceiling division turns an item count into whole crafts. For example, 10 items from a
            // pattern making 4 needs 3 crafts.
            long craftCount = (count + perCraft - 1) / perCraft;
            var job = new CraftingJob(pattern, craftCount);
            var outputKey = ItemStorageKey.of(output);
            // The key is added only after the pattern is found, so an item reached twice on one
            // path makes this branch return null instead of recursing forever.
            if (!visited.add(outputKey)) return null;

            // Use the pattern's tag-aware Ingredient list alongside the resolved stacks,
            // so tag recipes accept any matching variant.
            List<Ingredient> ingredients = (pattern instanceof ItemCraftingPattern icp)
                ? icp.getIngredients() : null;
            var inputs = pattern.getInputs();
            Map<ItemStorageKey, Long> taken = new HashMap<>(); // by the cells before, as the CPU counts

            for (int slotIdx = 0; slotIdx < inputs.size(); slotIdx++) {
                ItemStack ingredient = inputs.get(slotIdx);
                // Empty slots in the pattern's input grid need nothing.
                if (ingredient.isEmpty()) continue;

                // Handle chemical phantom ingredients (not Ingredient-based)
                if (FilterPhantomItem.isChemicalPhantom(ingredient)) {
                    long mbPerCraft = FilterPhantomItem.getChemicalAmount(ingredient);
                    long needed = mbPerCraft * craftCount;
                    // A chemical input needs a positive amount per craft and Mekanism loaded;
                    // otherwise the whole job fails.
                    if (mbPerCraft <= 0 || !ModList.get().isLoaded("mekanism")) {
                        job.setState(CraftingJobState.FAILED);
                        visited.remove(outputKey);
                        return null;
                    }
                    CompoundTag chemTag = FilterPhantomItem.getChemicalTag(ingredient);
                    if (chemTag == null) {
                        job.setState(CraftingJobState.FAILED);
                        visited.remove(outputKey);
                        return null;
                    }
                    // Simulated only: the chemical must be fully present in storage, because no
                    // sub-crafting is tried for chemicals.
                    long avail = MekanismCraftingHelper.extractChemical(network, chemTag, needed, Action.SIMULATE);
                    if (avail < needed) {
                        job.setState(CraftingJobState.FAILED);
                        visited.remove(outputKey);
                        return null;
                    }
                    continue;
                }

                // Handle fluid phantom ingredients (not Ingredient-based)
                if (FilterPhantomItem.isFluidPhantom(ingredient)) {
                    var fluid = FilterPhantomItem.getFluid(ingredient);
                    if (fluid == null || fluid.isEmpty()) {
                        job.setState(CraftingJobState.FAILED);
                        visited.remove(outputKey);
                        return null;
                    }
                    long mbPerCraft = fluid.getAmount();
                    long needed = mbPerCraft * craftCount;
                    // Fluids must also be fully in storage for all crafts at once; a shortfall
                    // fails the job instead of scheduling a fluid craft.
                    long avail = network.storageComponent.extract(FluidStorageChannel.INSTANCE, fluid, needed, Action.SIMULATE);
                    if (avail < needed) {
                        job.setState(CraftingJobState.FAILED);
                        visited.remove(outputKey);
                        return null;
                    }
                    continue;
                }

                // Regular item ingredient. Use the pattern's Ingredient for this slot
                // (tag-aware); fall back to the resolved stack if no Ingredient is
                // available.
                long needed = ingredient.getCount() * craftCount;
                // The Ingredient list is indexed like the input list; when it is shorter or
                // missing, the slot falls back to exact-stack matching.
                Ingredient ing = (ingredients != null && slotIdx < ingredients.size()) ? ingredients.get(slotIdx) : null;

                // Check what we already have in storage. If the Ingredient is tag-aware,
                // aggregate across all matching variants.
                long available = extractMatchingIngredient(ing, ingredient, needed, Action.SIMULATE, taken);
                long missing = needed - available;
                if (missing > 0) {
                    // Try to sub-craft. The sub-craft may target any variant that the
                    // Ingredient accepts — try the resolved stack first, then iterate the
                    // Ingredient's matching items to find a craftable variant.
                    CraftingJob subJob = planSubJobTagAware(ing, ingredient, missing, visited);
                    if (subJob == null) {
                        // No sub-craft possible; try fluid synthesis, otherwise the job fails.
                        if (!canSynthesizeFromFluid(ingredient, missing, visited, job)) {
                            job.setState(CraftingJobState.FAILED);
                            visited.remove(outputKey);
                            return null;
                        }
                    } else {
                        job.addSubJob(subJob);
                    }
                }
            }
            // Leaving the path: removing the key lets sibling branches plan the same item again.
            visited.remove(outputKey);
            return job;
        }

        /** Extract/simulate-extract matching the Ingredient pattern. Aggregates across
         * every stored variant in the ingredient's accepted set, else fall back to the
         * raw stack key. Returns the amount actually sourced. */
        private long extractMatchingIngredient(@Nullable Ingredient ing, ItemStack fallback, long needed, Action action,
                Map<ItemStorageKey, Long> taken) {
            // Walks stored item stacks in merged storage order and takes from each variant the
            // Ingredient accepts until needed is met. canTake subtracts what earlier slots already
            // took from that variant.
            if (ing != null && !ing.isEmpty()) {
                long extracted = 0;
                for (var stored : network.storageComponent.getStored(ItemStorageChannel.INSTANCE)) {
                    if (extracted >= needed) break;
                    if (ing.test(stored.resource().toStack(1))) {
                        long canTake = Math.min(stored.count() - taken.getOrDefault(stored.resource(), 0L), needed - extracted);
                        long took = canTake <= 0 ? 0 : network.storageComponent.extract(
                            ItemStorageChannel.INSTANCE, stored.resource(), canTake, action);
                        taken.merge(stored.resource(), took, Long::sum);
                        extracted += took;
                    }
                }
                // Falls back to the exact stack only when no accepted variant yielded anything.
                if (extracted > 0) return extracted;
            }
            long already = taken.getOrDefault(ItemStorageKey.of(fallback), 0L);
            long took = network.storageComponent.extract(
                ItemStorageChannel.INSTANCE, ItemStorageKey.of(fallback), already + needed, action) - already;
            taken.merge(ItemStorageKey.of(fallback), took, Long::sum);
            return took;
        }

        /** Try to build a sub-job targeting any variant the Ingredient accepts.
         * First tries the raw stack, then iterates the Ingredient's items. Returns
         * the first job that could be planned, or null if none could. */
        @Nullable
        private CraftingJob planSubJobTagAware(@Nullable Ingredient ing, ItemStack fallback, long missing, Set<ItemStorageKey> visited) {
            // Try the fallback variant first (whichever variant was resolved in the
            // pattern's display stack).
            CraftingJob j = planJob(fallback, missing, new HashSet<>(visited));
            if (j != null) return j;
            // Walk the tag-aware variants.
            if (ing != null && !ing.isEmpty()) {
                for (ItemStack tagItem : ing.getItems()) {
                    // The fallback stack was already tried above, so its exact match is skipped
                    // here.
                    if (ItemStack.isSameItemSameComponents(tagItem, fallback)) continue;
                    j = planJob(tagItem, missing, new HashSet<>(visited));
                    if (j != null) return j;
                }
            }
            return null;
        }

        /** Resolve the concrete key we'd reserve from for this ingredient — prefers
         * already-stored variants so stored and craft entries reference real items.
         * Falls back to the raw stack. */
        private ItemStorageKey resolveIngredientKey(@Nullable Ingredient ing, ItemStack fallback) {
            if (ing != null && !ing.isEmpty()) {
                for (var s : network.storageComponent.getStored(ItemStorageChannel.INSTANCE)) {
                    if (s.count() <= 0) continue;
                    if (ing.test(s.resource().toStack(1))) {
                        return s.resource();
                    }
                }
            }
            return ItemStorageKey.of(fallback);
        }

        /** Find the best variant that has a pattern to craft from. Preference order:
         * exact fallback stack, then first tag-aware variant with a pattern. */
        @Nullable
        private ItemStack findCraftableTagItem(@Nullable Ingredient ing, ItemStack fallback) {
            // The exact stack wins when it has a pattern; otherwise the first accepted variant
            // with a pattern is used, in the Ingredient's own item order.
            if (findPattern(fallback) != null) return fallback;
            if (ing != null && !ing.isEmpty()) {
                for (ItemStack tagItem : ing.getItems()) {
                    if (ItemStack.isSameItemSameComponents(tagItem, fallback)) continue;
                    if (findPattern(tagItem) != null) return tagItem;
                }
            }
            return null;
        }

        /** Check whether a missing ingredient can be synthesized by decomposing a fluid container. */
        private boolean canSynthesizeFromFluid(ItemStack ingredient, long missing, Set<ItemStorageKey> visited, CraftingJob job) {
            // A null decomposition means the item is not a filled fluid container, so it cannot be
            // synthesized this way.
            var info = FluidContainerHelper.decompose(ingredient);
            if (info == null) return false;

            // Check empty container availability; if missing, sub-craft it
            long containerAvail = network.storageComponent.extract(
                ItemStorageChannel.INSTANCE, ItemStorageKey.of(info.emptyContainer()), missing, Action.SIMULATE);
            long containerMissing = missing - containerAvail;
            if (containerMissing > 0) {
                CraftingJob containerJob = planJob(info.emptyContainer(), containerMissing, new HashSet<>(visited));
                if (containerJob == null) return false;
                job.addSubJob(containerJob);
            }

            // Check fluid availability
            long fluidPerItem = info.fluid().getAmount();
            // Fluid is needed per missing item. For example, 3 items at 1000 mB each need 3000 mB
            // in storage.
            long fluidNeeded = fluidPerItem * missing;
            long fluidAvail = network.storageComponent.extract(
                FluidStorageChannel.INSTANCE, info.fluid(), fluidNeeded, Action.SIMULATE);
            return fluidAvail >= fluidNeeded;
        }

        @Nullable
        private ICraftingPattern findPattern(ItemStack request) {
            // Returns the first match in node and pattern order. Crafting and process patterns use
            // their own matches() test; any other valid pattern, or one of those two types that
            // did not match, is then compared by exact item and components.
            for (ICraftingPattern p : getPatterns()) {
                // ItemCraftingPattern uses multi-variant matching via Ingredients
                if (p instanceof ItemCraftingPattern icp && icp.matches(request)) {
                    return icp;
                }
                if (p instanceof ProcessPattern pp && pp.matches(request)) {
                    return pp;
                }
                // Generic fallback
                if (p.isValid() && !p.getOutput().isEmpty()
                        && ItemStack.isSameItemSameComponents(p.getOutput(), request)) {
                    return p;
                }
            }
            return null;
        }

        @Override
        @Nullable
        public CraftPlan planCraft(ItemStack output, long count) {
            // Unlike planJob, this always builds a plan whenever a pattern exists; the feasible
            // flag tells the caller whether it can actually run.
            if (output.isEmpty() || count <= 0) return null;
            var pattern = findPattern(output);
            if (pattern == null) return null;

            // Each value is a three-slot array passed to CraftPlanEntry in order: slot 0 is the
            // amount taken from storage, slot 1 the amount to craft, slot 2 the amount missing.
            Map<ItemStorageKey, long[]> entryMap = new LinkedHashMap<>();
            boolean feasible = collectPlanEntries(output, count, entryMap, new HashSet<>());

            List<CraftPlanEntry> entries = new ArrayList<>();
            for (var e : entryMap.entrySet()) {
                long[] v = e.getValue();
                entries.add(new CraftPlanEntry(e.getKey().toStack(1), v[0], v[1], v[2]));
            }

            int perCraft = Math.max(1, pattern.getOutput().getCount());
            // The total is rounded up to whole crafts. For example, 10 requested from a pattern
            // making 4 gives 12.
            long totalOutput = ((count + perCraft - 1) / perCraft) * perCraft;
            return new CraftPlan(output.copyWithCount(1), totalOutput, entries, feasible);
        }

        /** Recursively gather ingredient needs into entryMap. Returns true if fully feasible. */
        private boolean collectPlanEntries(ItemStack output, long count,
                Map<ItemStorageKey, long[]> entryMap, Set<ItemStorageKey> visited) {
            // Find the pattern that produces this output
            var pattern = findPattern(output);
            if (pattern == null) return false;

            int perCraft = Math.max(1, pattern.getOutput().getCount());
            long craftCount = (count + perCraft - 1) / perCraft;

            var outputKey = ItemStorageKey.of(output);
            if (!visited.add(outputKey)) return false;

            // Record the output itself as a sub-craft target so it appears in the job list
            entryMap.computeIfAbsent(outputKey, k -> new long[3]);
            // The whole batch, rounded up to full crafts, goes into the craft slot of this
            // output's entry.
            entryMap.get(outputKey)[1] += craftCount * perCraft;

            boolean allFeasible = true;
            var inputs = pattern.getInputs();

            // Handle phantom ingredients (not Ingredient-based, have direct measurements)
            for (int idx = 0; idx < inputs.size(); idx++) {
                ItemStack ingredient = inputs.get(idx);
                if (ingredient.isEmpty()) continue;
                if (FilterPhantomItem.isChemicalPhantom(ingredient)) {
                    long mbPerCraft = FilterPhantomItem.getChemicalAmount(ingredient);
                    long needed = mbPerCraft * craftCount;
                    var phantomKey = ItemStorageKey.of(ingredient);
                    var entry = entryMap.computeIfAbsent(phantomKey, k -> new long[3]);
                    if (ModList.get().isLoaded("mekanism")) {
                        CompoundTag chemTag = FilterPhantomItem.getChemicalTag(ingredient);
                        long avail = chemTag != null
                            ? MekanismCraftingHelper.extractChemical(network, chemTag, needed, Action.SIMULATE) : 0;
                        // Only the part that is present is counted as from storage; any shortfall
                        // goes to the missing slot and marks the plan infeasible. Without Mekanism
                        // the whole amount is missing.
                        entry[0] += Math.min(avail, needed);
                        if (avail < needed) { entry[2] += needed - avail; allFeasible = false; }
                    } else {
                        entry[2] += needed; allFeasible = false;
                    }
                } else if (FilterPhantomItem.isFluidPhantom(ingredient)) {
                    var fluid = FilterPhantomItem.getFluid(ingredient);
                    if (fluid == null || fluid.isEmpty()) {
                        // An unreadable fluid phantom makes the plan infeasible but adds no entry
                        // for it.
                        allFeasible = false;
                        continue;
                    }
                    long mbPerCraft = fluid.getAmount();
                    long needed = mbPerCraft * craftCount;
                    var phantomKey = ItemStorageKey.of(ingredient);
                    var entry = entryMap.computeIfAbsent(phantomKey, k -> new long[3]);
                    long avail = network.storageComponent.extract(
                        FluidStorageChannel.INSTANCE, fluid, needed, Action.SIMULATE);
                    entry[0] += Math.min(avail, needed);
                    if (avail < needed) { entry[2] += needed - avail; allFeasible = false; }
                }
            }

            // Walk the pattern's Ingredient list so tag recipes aggregate naturally.
            List<Ingredient> patternIngredients = (pattern instanceof ItemCraftingPattern icp)
                ? icp.getIngredients() : null;
            Map<ItemStorageKey, Long> ingredientTotals = new LinkedHashMap<>();
            Map<ItemStorageKey, Ingredient> ingredientByKey = new LinkedHashMap<>();
            for (int idx = 0; idx < inputs.size(); idx++) {
                ItemStack ingredient = inputs.get(idx);
                // Phantom slots were already handled in the loop above, so only real items are
                // gathered here.
                if (ingredient.isEmpty() || FilterPhantomItem.isPhantom(ingredient)) continue;
                Ingredient ing = (patternIngredients != null && idx < patternIngredients.size())
                    ? patternIngredients.get(idx) : null;
                ItemStorageKey key = resolveIngredientKey(ing, ingredient);
                // Slots that resolve to the same key are summed before any storage check. For
                // example, two slots of one stick each over 4 crafts become 8 sticks checked
                // against storage once.
                ingredientTotals.merge(key, ingredient.getCount() * craftCount, Long::sum);
                // The first Ingredient seen for a key is the one later used to look for craftable
                // variants.
                if (ing != null && !ingredientByKey.containsKey(key)) {
                    ingredientByKey.put(key, ing);
                }
            }

            for (var ing : ingredientTotals.entrySet()) {
                ItemStorageKey key = ing.getKey();
                long needed = ing.getValue();
                long available = network.storageComponent.extract(
                    ItemStorageChannel.INSTANCE, key, needed, Action.SIMULATE);
                var entryRef = entryMap.computeIfAbsent(key, k -> new long[3]);
                long missing = needed - available;
                if (missing <= 0) {
                    // Fully in storage: the whole need is counted as from storage and nothing is
                    // crafted.
                    entryRef[0] += needed;
                } else {
                    entryRef[0] += available;
                    // Prefer a variant in the ingredient's accepted set that we
                    // already have a pattern for.
                    ItemStack craftTarget = findCraftableTagItem(ingredientByKey.get(key), key.toStack(1));
                    if (craftTarget != null) {
                        var craftKey = ItemStorageKey.of(craftTarget);
                        var craftEntry = entryMap.computeIfAbsent(craftKey, k -> new long[3]);
                        // The sub-plan records its own craft amount under the craft target's key,
                        // so this call does not add missing to the craft slot itself.
                        boolean subOk = collectPlanEntries(craftTarget, missing, entryMap, new HashSet<>(visited));
                        if (!subOk) {
                            // Sub-craft not feasible. Best answer depends on whether
                            // the variant itself is fluid-synthesizable:
                            //   - Yes → add to its craft bucket (synth can handle)
                            //   - No  → mark as shortfall so the UI doesn't lie about craftability
                            var info = FluidContainerHelper.decompose(craftTarget);
                            if (info != null) {
                                // A failed sub-plan is still counted as craftable when the target
                                // decomposes into a fluid container, without checking fluid or
                                // container stock here.
                                craftEntry[1] += missing;
                            } else {
                                craftEntry[2] += missing;
                                allFeasible = false;
                            }
                        }
                    } else {
                        // No pattern for any variant in this ingredient. Try fluid
                        // synthesis on the missing variant before giving up.
                        var info = FluidContainerHelper.decompose(key.toStack(1));
                        if (info != null) {
                            long fluidPerItem = info.fluid().getAmount();
                            long fluidNeeded = fluidPerItem * missing;
                            long fluidAvail = network.storageComponent.extract(
                                FluidStorageChannel.INSTANCE, info.fluid(), fluidNeeded, Action.SIMULATE);
                            long containerAvail = network.storageComponent.extract(
                                ItemStorageChannel.INSTANCE, ItemStorageKey.of(info.emptyContainer()), missing, Action.SIMULATE);
                            // Both the fluid and the empty containers must be fully stored; this
                            // branch does not try to sub-craft containers, unlike
                            // canSynthesizeFromFluid.
                            if (fluidAvail >= fluidNeeded && containerAvail >= missing) {
                                entryRef[1] += missing;
                            } else {
                                entryRef[2] += missing;
                                allFeasible = false;
                            }
                        } else {
                            entryRef[2] += missing;
                            allFeasible = false;
                        }
                    }
                }
            }

            // The key is removed from the path so sibling branches may plan this item again.
            visited.remove(outputKey);
            return allFeasible;
        }

        /**
         * Binary search for the maximum craftable quantity of an item.
         * Returns 0 if impossible.
         */
        @Override
        public long calculateMaxCraftable(ItemStack output) {
            if (output.isEmpty()) return 0;
            var pattern = findPattern(output);
            if (pattern == null) return 0;
            int perCraft = Math.max(1, pattern.getOutput().getCount());

            // Binary search over 0 to 999999 crafts
            long lo = 0, hi = 999999;
            // A one-item plan is checked first so that an output that cannot be crafted at all
            // returns 0 without a search.
            if (planJob(output, 1, new HashSet<>()) == null) return 0;

            while (lo < hi) {
                // The midpoint rounds up so that lo = mid always moves forward and the loop ends.
                // The search counts crafts, so mid * perCraft items need exactly mid crafts.
                long mid = lo + (hi - lo + 1) / 2;
                long itemCount = mid * perCraft;
                // Each probe is a full recursive simulated plan over current storage, so about
                // twenty probes run across the 0 to 999999 range.
                if (planJob(output, itemCount, new HashSet<>()) != null) {
                    lo = mid;
                } else {
                    hi = mid - 1;
                }
            }
            // The result is a whole number of crafts converted back into items, so it is always a
            // multiple of the pattern's output size.
            return lo * perCraft;
        }
    }
}
