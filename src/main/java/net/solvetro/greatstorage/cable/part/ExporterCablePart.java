/*
 * Moves items, fluids and, when those mods are loaded, Mekanism chemicals and Ars Nouveau source
 * out of the network into the block this cable face points at, once every tick interval. tick
 * drives every pass: it counts ticks, looks up the neighbour's item and fluid handlers on the side
 * facing the cable, and hands off to exportFiltered or exportAll and to exportFluids. The four
 * upgrade slots set the interval, the amount per operation, bulk export, keep-in-stock and
 * crafting requests, and the nine filter slots choose what leaves. Filter and upgrade contents and
 * the round-robin flag are saved, but the tick counter and round-robin index are not.
 */
package net.solvetro.greatstorage.cable.part;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.annotation.Nullable;

import net.solvetro.greatstorage.api.cable.CablePartType;
import net.solvetro.greatstorage.api.cable.ICablePart;
import net.solvetro.greatstorage.api.crafting.CraftingJob;
import net.solvetro.greatstorage.api.crafting.ICraftingComponent;
import net.solvetro.greatstorage.api.network.INetwork;
import net.solvetro.greatstorage.api.storage.Action;
import net.solvetro.greatstorage.api.storage.StorageStack;
import net.solvetro.greatstorage.block.entity.CableBlockEntity;
import net.solvetro.greatstorage.compat.arsnouveau.ArsNouveauImportExportHelper;
import net.solvetro.greatstorage.compat.mekanism.MekanismImportExportHelper;
import net.solvetro.greatstorage.config.GreatStorageConfig;
import net.solvetro.greatstorage.init.GreatStorageModItems;
import net.solvetro.greatstorage.init.GreatStorageModMenus;
import net.solvetro.greatstorage.item.FilterPhantomItem;
import net.solvetro.greatstorage.item.UpgradeItem;
import net.solvetro.greatstorage.storage.channel.FluidStorageChannel;
import net.solvetro.greatstorage.storage.channel.FluidStorageKey;
import net.solvetro.greatstorage.storage.channel.ItemStorageChannel;
import net.solvetro.greatstorage.storage.channel.ItemStorageKey;
import net.solvetro.greatstorage.world.inventory.IOPartMenu;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.Containers;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.level.Level;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.fluids.capability.IFluidHandlerItem;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.ItemStackHandler;

public class ExporterCablePart implements ICablePart {
    private static final int FILTER_SLOTS = 9;
    private static final int UPGRADE_SLOTS = 4;

    /**
     * Ticks since the last export pass; it is not saved, so it restarts from zero after loading.
     */
    private int tickCounter = 0;
    private boolean roundRobin = false;
    /**
     * Filter slot where the next round-robin pass begins; exportFiltered updates it, and it is not
     * saved.
     */
    private int roundRobinIndex = 0;

    private final ItemStackHandler filterHandler = new ItemStackHandler(FILTER_SLOTS);
    /**
     * Only UpgradeItem stacks fit, one per slot, so each count from countUpgrades is the number of
     * slots holding that type, at most four.
     */
    private final ItemStackHandler upgradeHandler = new ItemStackHandler(UPGRADE_SLOTS) {
        @Override
        public boolean isItemValid(int slot, ItemStack stack) {
            return stack.getItem() instanceof UpgradeItem;
        }

        @Override
        public int getSlotLimit(int slot) {
            return 1;
        }
    };

    public ItemStackHandler getFilterHandler() {
        return filterHandler;
    }

    public ItemStackHandler getUpgradeHandler() {
        return upgradeHandler;
    }

    @Override
    public CablePartType getType() {
        return CablePartType.EXPORTER;
    }

    @Override
    public int getEnergyUsage() {
        // Every occupied upgrade slot adds energy whatever its type, so two upgrades cost the base
        // plus twice the per-upgrade amount.
        int upgrades = 0;
        for (int i = 0; i < upgradeHandler.getSlots(); i++) {
            if (!upgradeHandler.getStackInSlot(i).isEmpty()) upgrades++;
        }
        return GreatStorageConfig.exporterBaseEnergy.get() + GreatStorageConfig.exporterEnergyPerUpgrade.get() * upgrades;
    }

    private int countUpgrades(UpgradeItem.Type type) {
        int count = 0;
        for (int i = 0; i < upgradeHandler.getSlots(); i++) {
            var s = upgradeHandler.getStackInSlot(i);
            if (s.getItem() instanceof UpgradeItem u && u.getUpgradeType() == type) count++;
        }
        return count;
    }

    private int getTickInterval() {
        // Each speed upgrade cuts two ticks, with a floor of two: a base of 10 with four speed
        // upgrades gives 2, and a base of 6 with three gives 0, clamped to 2.
        return Math.max(2, GreatStorageConfig.exporterBaseTickInterval.get() - 2 * countUpgrades(UpgradeItem.Type.SPEED));
    }

    private int getItemsPerOperation() {
        // One stack upgrade switches to the larger amount; further stack upgrades add nothing.
        return countUpgrades(UpgradeItem.Type.STACK) > 0
                ? GreatStorageConfig.exporterItemsPerOpStack.get()
                : GreatStorageConfig.exporterItemsPerOp.get();
    }

    private int getMbPerOperation() {
        return countUpgrades(UpgradeItem.Type.STACK) > 0
                ? GreatStorageConfig.exporterMbPerOpStack.get()
                : GreatStorageConfig.exporterMbPerOp.get();
    }

    /**
     * Any non-empty filter slot counts, so filters take precedence over bulk export for items in
     * tick.
     */
    private boolean hasFilters() {
        for (int i = 0; i < filterHandler.getSlots(); i++) {
            if (!filterHandler.getStackInSlot(i).isEmpty()) return true;
        }
        return false;
    }

    private boolean hasBulkExportUpgrade() {
        return countUpgrades(UpgradeItem.Type.BULK_EXPORT) > 0;
    }

    private boolean hasKeepInStockUpgrade() {
        return countUpgrades(UpgradeItem.Type.KEEP_IN_STOCK) > 0;
    }

    public boolean isRoundRobin() {
        return roundRobin;
    }

    public void setRoundRobin(boolean value) {
        this.roundRobin = value;
    }

    public void toggleRoundRobin() {
        this.roundRobin = !this.roundRobin;
    }

    private boolean hasCraftingUpgrade() {
        return countUpgrades(UpgradeItem.Type.CRAFTING) > 0;
    }

    // ========== Keep In Stock helpers ==========

    public static int getKeepInStockQuantity(ItemStack filter) {
        // Without a KiS_Qty entry, the filter stack's own count is the quantity to keep.
        if (!filter.has(DataComponents.CUSTOM_DATA)) return filter.getCount();
        CustomData data = filter.get(DataComponents.CUSTOM_DATA);
        if (data != null && data.contains("KiS_Qty")) {
            return data.copyTag().getInt("KiS_Qty");
        }
        return filter.getCount();
    }

    public static void setKeepInStockQuantity(ItemStack filter, int quantity) {
        // Writes the quantity into the filter's custom data, creating the component if needed, so
        // getKeepInStockQuantity reads it back before the stack count.
        CustomData.update(DataComponents.CUSTOM_DATA, filter, tag -> tag.putInt("KiS_Qty", quantity));
    }

    /**
     * Returns a copy without KiS_Qty so its key can match network items that carry no such entry;
     * if nothing else is left in the tag the whole component is removed, and a filter without the
     * entry is returned as the same instance.
     */
    private static ItemStack stripKisData(ItemStack filter) {
        if (!filter.has(DataComponents.CUSTOM_DATA)) return filter;
        CustomData data = filter.get(DataComponents.CUSTOM_DATA);
        if (data != null && data.contains("KiS_Qty")) {
            ItemStack clean = filter.copy();
            CompoundTag tag = data.copyTag();
            tag.remove("KiS_Qty");
            if (tag.isEmpty()) {
                clean.remove(DataComponents.CUSTOM_DATA);
            } else {
                clean.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
            }
            return clean;
        }
        return filter;
    }

    /**
     * Adds up matching counts across every target slot, giving keep-in-stock the total already
     * present.
     */
    private int countInTarget(IItemHandler target, ItemStorageKey key) {
        int total = 0;
        for (int slot = 0; slot < target.getSlots(); slot++) {
            ItemStack inSlot = target.getStackInSlot(slot);
            if (!inSlot.isEmpty() && ItemStorageKey.of(inSlot).equals(key)) {
                total += inSlot.getCount();
            }
        }
        return total;
    }

    @Override
    public void tick(INetwork network, Level level, BlockPos cablePos, Direction face) {
        // Returns before the counter moves, so time spent on the client side, with no network or
        // with an inactive network, does not count toward the interval.
        if (level.isClientSide() || network == null || !network.isActive()) return;

        tickCounter++;
        // The interval is recomputed each tick, so adding or removing speed upgrades takes effect
        // on the next tick.
        if (tickCounter < getTickInterval()) return;
        tickCounter = 0;

        BlockPos targetPos = cablePos.relative(face);
        // The neighbour's handlers are looked up on its side facing the cable.
        Direction fromFace = face.getOpposite();

        // Export items
        IItemHandler itemTarget = level.getCapability(Capabilities.ItemHandler.BLOCK, targetPos, fromFace);
        if (itemTarget != null) {
            // Filters win over bulk export; with neither, no items are exported, though fluids and
            // the mod resources are still tried.
            if (hasFilters()) {
                exportFiltered(network, itemTarget);
            } else if (hasBulkExportUpgrade()) {
                exportAll(network, itemTarget);
            }
        }

        // Export fluids
        IFluidHandler fluidTarget = level.getCapability(Capabilities.FluidHandler.BLOCK, targetPos, fromFace);
        if (fluidTarget != null) {
            exportFluids(network, fluidTarget);
        }

        // Export Mekanism chemicals
        if (ModList.get().isLoaded("mekanism")) {
            // Chemicals get the filter slots and the bulk flag, while source gets only the
            // per-operation amount.
            MekanismImportExportHelper.exportChemicals(network, level, targetPos, fromFace, getMbPerOperation(), hasBulkExportUpgrade(), filterHandler);
        }

        // Export Ars Nouveau source
        if (ModList.get().isLoaded("ars_nouveau")) {
            ArsNouveauImportExportHelper.exportSource(network, level, targetPos, fromFace, getMbPerOperation());
        }
    }

    /**
     * Bulk Export: export any item from the network to the target, up to the per-operation limit.
     */
    private void exportAll(INetwork network, IItemHandler target) {
        // Walks stored stacks in the order storage returns them, each taking what is left of the
        // budget: with a budget of 64, if the first stack moves 10 the second may move up to 54.
        var stored = network.getStorage().getStored(ItemStorageChannel.INSTANCE);
        int remaining = getItemsPerOperation();

        for (StorageStack<ItemStorageKey> stack : stored) {
            if (remaining <= 0) break;
            int moved = exportItem(network, target, stack.resource(), remaining);
            remaining -= moved;
        }
    }

    /**
     * Filtered export with optional Keep In Stock and Crafting logic.
     */
    private void exportFiltered(INetwork network, IItemHandler target) {
        boolean keepInStock = hasKeepInStockUpgrade();
        boolean roundRobin = isRoundRobin();
        boolean crafting = hasCraftingUpgrade();
        int remaining = getItemsPerOperation();
        int slots = filterHandler.getSlots();
        // Without round-robin every pass starts at slot 0, so earlier filter slots are served
        // first.
        int startIndex = roundRobin ? roundRobinIndex : 0;

        for (int j = 0; j < slots && remaining > 0; j++) {
            // Wraps around the slots: with 9 slots and a start of 7, the order is 7, 8, 0, 1 and
            // so on up to 6.
            int i = (startIndex + j) % slots;
            ItemStack filter = filterHandler.getStackInSlot(i);
            if (filter.isEmpty()) continue;

            // Strip KiS metadata for key matching
            ItemStack cleanFilter = stripKisData(filter);
            ItemStorageKey key = ItemStorageKey.of(cleanFilter);

            int maxExport = remaining;
            // Exports only the shortfall: a kept quantity of 64 with 40 already in the target
            // allows at most 24, and less if the budget is smaller.
            if (keepInStock) {
                int targetAmount = getKeepInStockQuantity(filter);
                int currentInTarget = countInTarget(target, key);
                int needed = targetAmount - currentInTarget;
                // This also skips any crafting request for a slot whose target is already stocked.
                if (needed <= 0) continue; // target already has enough
                maxExport = Math.min(remaining, needed);
            }

            int moved = exportItem(network, target, key, maxExport);
            remaining -= moved;

            // If crafting upgrade and we couldn't fulfill, request a craft
            if (crafting && moved < maxExport) {
                int shortage = maxExport - moved;
                requestCraftIfNeeded(network, cleanFilter, key, shortage);
            }

            // The next pass starts just after the last slot that moved something, so each success
            // hands priority to the following slot.
            if (roundRobin && moved > 0) {
                roundRobinIndex = (i + 1) % slots;
            }
        }

        if (roundRobin) {
            // When nothing moved at all, the start index steps forward one slot so a slot that
            // cannot export does not stay first.
            boolean anyMoved = remaining < getItemsPerOperation();
            if (!anyMoved) {
                roundRobinIndex = (roundRobinIndex + 1) % slots;
            }
        }
    }

    /**
     * Request a craft if the network has a pattern for this item
     * and no job is already running for it.
     */
    private void requestCraftIfNeeded(INetwork network, ItemStack item, ItemStorageKey key, int amount) {
        // Returns quietly when the network has no crafting component or no pattern for this item.
        ICraftingComponent craftingComp = network.getCrafting();
        if (craftingComp == null) return;
        if (!craftingComp.hasPattern(item)) return;

        // Check if there's already an active job for this item
        for (CraftingJob job : craftingComp.getActiveJobs()) {
            ItemStack jobOutput = job.getPattern().getOutput();
            if (!jobOutput.isEmpty() && ItemStorageKey.of(jobOutput).equals(key)) {
                return; // job already running
            }
        }

        craftingComp.requestCraft(item, amount);
    }

    private int exportItem(INetwork network, IItemHandler target, ItemStorageKey key, int maxAmount) {
        // A simulated extract finds how much the network can give, up to maxAmount.
        long available = network.getStorage().extract(ItemStorageChannel.INSTANCE, key, maxAmount, Action.SIMULATE);
        if (available <= 0) return 0;

        ItemStack sim = key.toStack((int) available);
        int accepted = 0;
        // Simulates insertion slot by slot, feeding each remainder to the next slot, to learn how
        // much the target accepts in total.
        for (int i = 0; i < target.getSlots() && !sim.isEmpty(); i++) {
            ItemStack remainder = target.insertItem(i, sim, true);
            accepted += sim.getCount() - remainder.getCount();
            sim = remainder;
        }

        if (accepted <= 0) return 0;

        // Only the accepted amount is really extracted, so the network gives up no more than the
        // simulation says will fit.
        long extracted = network.getStorage().extract(ItemStorageChannel.INSTANCE, key, accepted, Action.EXECUTE);
        if (extracted <= 0) return 0;

        ItemStack toInsert = key.toStack((int) extracted);
        // The real insert can take less than the simulation did, and any leftover goes back into
        // network storage.
        for (int i = 0; i < target.getSlots() && !toInsert.isEmpty(); i++) {
            toInsert = target.insertItem(i, toInsert, false);
        }
        if (!toInsert.isEmpty()) {
            network.getStorage().insert(ItemStorageChannel.INSTANCE, key, toInsert.getCount(), Action.EXECUTE);
        }

        // Returns what actually reached the target: 30 extracted with 2 returned gives 28.
        return (int) extracted - toInsert.getCount();
    }

    /**
     * Collect fluid filters from phantom items or fluid containers.
     */
    private List<FluidStorageKey> getFluidFilters() {
        // A phantom fluid takes precedence over the item's fluid container capability; a container
        // adds every non-empty tank, and the same fluid may appear more than once.
        List<FluidStorageKey> filters = new ArrayList<>();
        for (int i = 0; i < filterHandler.getSlots(); i++) {
            ItemStack filter = filterHandler.getStackInSlot(i);
            if (filter.isEmpty()) continue;
            // Phantom fluid item
            FluidStack phantomFluid = FilterPhantomItem.getFluid(filter);
            if (phantomFluid != null && !phantomFluid.isEmpty()) {
                filters.add(FluidStorageKey.of(phantomFluid));
                continue;
            }
            // Fluid container (buckets, etc.)
            IFluidHandlerItem fh = filter.getCapability(Capabilities.FluidHandler.ITEM);
            if (fh != null) {
                for (int tank = 0; tank < fh.getTanks(); tank++) {
                    FluidStack fs = fh.getFluidInTank(tank);
                    if (!fs.isEmpty()) {
                        filters.add(FluidStorageKey.of(fs));
                    }
                }
            }
        }
        return filters;
    }

    private void exportFluids(INetwork network, IFluidHandler fluidTarget) {
        boolean bulk = hasBulkExportUpgrade();
        List<FluidStorageKey> fluidFilters = getFluidFilters();
        // If no bulk and no fluid filters, nothing to export
        if (!bulk && fluidFilters.isEmpty()) return;

        Collection<StorageStack<FluidStack>> stored = network.getStorage().getStored(FluidStorageChannel.INSTANCE);
        int mbRemaining = getMbPerOperation();

        for (StorageStack<FluidStack> ss : stored) {
            if (mbRemaining <= 0) break;
            FluidStack resource = ss.resource();

            // Check if this fluid matches a filter (skip check for bulk export)
            if (!bulk && !fluidFilters.contains(FluidStorageKey.of(resource))) continue;

            // Caps the move at the stored amount and the millibuckets left in this pass, as an
            // int.
            int toExport = (int) Math.min(ss.count(), mbRemaining);

            FluidStack simFill = FluidStorageKey.of(resource).toStack(toExport);
            // The order is simulated fill, simulated extract, real extract, real fill, so the
            // network never gives up more than the target said it would accept.
            int canFill = fluidTarget.fill(simFill, IFluidHandler.FluidAction.SIMULATE);
            if (canFill <= 0) continue;

            FluidStack simExtract = FluidStorageKey.of(resource).toStack(canFill);
            long canExtract = network.getStorage().extract(FluidStorageChannel.INSTANCE, simExtract, canFill, Action.SIMULATE);
            if (canExtract <= 0) continue;

            long extracted = network.getStorage().extract(FluidStorageChannel.INSTANCE, simExtract, canExtract, Action.EXECUTE);
            if (extracted <= 0) continue;

            FluidStack toFill = FluidStorageKey.of(resource).toStack((int) extracted);
            int filled = fluidTarget.fill(toFill, IFluidHandler.FluidAction.EXECUTE);
            if (filled < (int) extracted) {
                FluidStack leftover = FluidStorageKey.of(resource).toStack((int) extracted - filled);
                network.getStorage().insert(FluidStorageChannel.INSTANCE, leftover, leftover.getAmount(), Action.EXECUTE);
            }
            // The budget drops by what was filled, not what was extracted, so any amount returned
            // to storage is not charged to this pass.
            mbRemaining -= filled;
        }
    }

    @Override
    public void save(CompoundTag tag, HolderLookup.Provider registries) {
        // Filter and upgrade slots are saved as whole handlers alongside the round-robin flag.
        tag.put("Filter", filterHandler.serializeNBT(registries));
        tag.put("Upgrades", upgradeHandler.serializeNBT(registries));
        tag.putBoolean("RoundRobin", roundRobin);
    }

    @Override
    public void load(CompoundTag tag, HolderLookup.Provider registries) {
        // Missing keys leave the current values in place rather than clearing them.
        if (tag.contains("Filter")) {
            filterHandler.deserializeNBT(registries, tag.getCompound("Filter"));
        }
        if (tag.contains("Upgrades")) {
            upgradeHandler.deserializeNBT(registries, tag.getCompound("Upgrades"));
        }
        if (tag.contains("RoundRobin")) {
            roundRobin = tag.getBoolean("RoundRobin");
        }
    }

    @Override
    public void dropContents(Level level, BlockPos pos) {
        // Only upgrade slots are dropped, one item each since their limit is one; filter slot
        // contents are not dropped.
        for (int i = 0; i < UPGRADE_SLOTS; i++) {
            Containers.dropItemStack(level, pos.getX(), pos.getY(), pos.getZ(), upgradeHandler.extractItem(i, 1, false));
        }
    }

    @Override
    public Item getDropItem() {
        return GreatStorageModItems.EXPORTER_PART.get();
    }

    @Override
    public MenuProvider createMenuProvider(CableBlockEntity cable, Direction face) {
        return new MenuProvider() {
            @Override
            public Component getDisplayName() {
                return Component.translatable("item.great_storage.exporter_part");
            }

            @Nullable
            @Override
            public AbstractContainerMenu createMenu(int id, Inventory inv, Player player) {
                return new IOPartMenu((MenuType) GreatStorageModMenus.EXPORTER_PART.get(), id, inv, cable, face);
            }
        };
    }
}
