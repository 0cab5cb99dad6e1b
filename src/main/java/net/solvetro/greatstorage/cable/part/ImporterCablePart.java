/*
 * Moves items, fluids and, when those mods are loaded, Mekanism chemicals and Ars Nouveau source
 * from the block this part faces into the attached network, once every few ticks. Each item or
 * fluid transfer first simulates a network insert to learn how much fits, then extracts only that
 * much from the neighbour, executes the insert and hands any shortfall back. The filter slots
 * limit which items and fluids are taken. The upgrade slots shorten the interval and raise the
 * per-operation amount and the energy cost. The round-robin flag and index rotate which container
 * slot is drained first from one operation to the next.
 */
package net.solvetro.greatstorage.cable.part;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.solvetro.greatstorage.api.cable.CablePartType;
import net.solvetro.greatstorage.api.cable.ICablePart;
import net.solvetro.greatstorage.api.network.INetwork;
import net.solvetro.greatstorage.api.storage.Action;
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
import net.minecraft.world.level.Level;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.fluids.capability.IFluidHandlerItem;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.ItemStackHandler;

/**
 * 导入器 Importer — pulls items/fluids from an adjacent block into the network,
 * optionally filtered. Upgrade slots accept upgrade items (speed/stack).
 *
 * 物品导入器 —— 将相邻方块中的物品/流体拉入网络（可按过滤器筛选）。
 * 升级槽接受升级物品（加速/堆叠）。
 */
public class ImporterCablePart implements ICablePart {

    /**
     * Nine filter slots serve both item filtering (matchesFilter) and fluid filtering
     * (getFluidFilters).
     */
    private static final int FILTER_SLOTS = 9;
    private static final int UPGRADE_SLOTS = 4;

    /**
     * Counts tick calls since the last operation and is reset to 0 each time an operation runs.
     * Neither it nor roundRobinIndex is saved, so both start at zero after a reload.
     */
    private int tickCounter = 0;
    private boolean roundRobin = false;
    /**
     * Container slot where the next round-robin scan begins. It is taken modulo the current slot
     * count before use, so a neighbour that has fewer slots cannot push it out of range.
     */
    private int roundRobinIndex = 0;

    private final ItemStackHandler filterHandler = new ItemStackHandler(FILTER_SLOTS);
    /**
     * Accepts only UpgradeItem stacks, one per slot, so the counting methods below see at most
     * four upgrades.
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
        return CablePartType.IMPORTER;
    }

    @Override
    public int getEnergyUsage() {
        // Every occupied upgrade slot adds the per-upgrade cost, whatever its upgrade type.
        int upgrades = 0;
        for (int i = 0; i < upgradeHandler.getSlots(); i++) {
            if (!upgradeHandler.getStackInSlot(i).isEmpty()) upgrades++;
        }
        return GreatStorageConfig.importerBaseEnergy.get()
                + GreatStorageConfig.importerEnergyPerUpgrade.get() * upgrades;
    }

    /**
     * Counts slots holding an UpgradeItem of the given type; with a slot limit of 1 this equals
     * the number of such upgrades.
     */
    private int countUpgrades(UpgradeItem.Type type) {
        int count = 0;
        for (int i = 0; i < upgradeHandler.getSlots(); i++) {
            ItemStack s = upgradeHandler.getStackInSlot(i);
            if (s.getItem() instanceof UpgradeItem u && u.getUpgradeType() == type) count++;
        }
        return count;
    }

    /** Ticks between operations — configured base, reduced by 2 per speed upgrade (min 2). */
    private int getTickInterval() {
        // Example: a configured base of 10 with two speed upgrades gives 10 - 4 = 6 ticks; a base
        // of 6 with four upgrades gives -2, which is clamped to 2.
        return Math.max(2, GreatStorageConfig.importerBaseTickInterval.get() - 2 * countUpgrades(UpgradeItem.Type.SPEED));
    }

    /** Items moved per operation — configurable; stack upgrades raise the per-operation cap. */
    private int getItemsPerOperation() {
        // One stack upgrade is enough to switch to the stack amount; more stack upgrades add
        // nothing here.
        return countUpgrades(UpgradeItem.Type.STACK) > 0
                ? GreatStorageConfig.importerItemsPerOpStack.get()
                : GreatStorageConfig.importerItemsPerOp.get();
    }

    /** Fluid mB moved per operation — stack upgrades raise the cap. */
    private int getMbPerOperation() {
        return countUpgrades(UpgradeItem.Type.STACK) > 0
                ? GreatStorageConfig.importerMbPerOpStack.get()
                : GreatStorageConfig.importerMbPerOp.get();
    }

    /** True if the filter has at least one non-empty slot (filter mode). */
    private boolean hasFilters() {
        // A slot holding only a fluid filter also counts, so it puts the item path into filter
        // mode as well.
        for (int i = 0; i < filterHandler.getSlots(); i++) {
            if (!filterHandler.getStackInSlot(i).isEmpty()) return true;
        }
        return false;
    }

    /**
     * Builds an ItemStorageKey from each non-empty filter stack and compares it by equality; empty
     * filter slots never match.
     */
    private boolean matchesFilter(ItemStorageKey key) {
        for (int i = 0; i < filterHandler.getSlots(); i++) {
            ItemStack f = filterHandler.getStackInSlot(i);
            if (!f.isEmpty() && ItemStorageKey.of(f).equals(key)) return true;
        }
        return false;
    }

    /** Import round-robin: rotate which container slot is drained first. */
    public boolean isRoundRobin() {
        return roundRobin;
    }

    public void setRoundRobin(boolean value) {
        this.roundRobin = value;
    }

    public void toggleRoundRobin() {
        this.roundRobin = !this.roundRobin;
    }

    @Override
    public void tick(INetwork network, Level level, BlockPos cablePos, Direction face) {
        // Runs only on the server and only while a network is present and active; otherwise the
        // counter does not advance either.
        if (level.isClientSide || network == null || !network.isActive()) return;

        // Pre-increment: with an interval of 6, the sixth call after a reset runs the operation.
        if (++tickCounter < getTickInterval()) return;
        tickCounter = 0;

        BlockPos targetPos = cablePos.relative(face);
        // Capabilities are queried on the side of the neighbour that faces this cable.
        Direction fromFace = face.getOpposite();

        // --- Items ---
        IItemHandler itemTarget = level.getCapability(Capabilities.ItemHandler.BLOCK, targetPos, fromFace);
        if (itemTarget != null) {
            boolean filtered = hasFilters();
            boolean roundRobin = isRoundRobin();
            int remaining = getItemsPerOperation();
            int totalSlots = itemTarget.getSlots();
            // Without round-robin every scan starts at slot 0. Math.max guards the modulo when the
            // container has no slots, and in that case the loop does not run.
            int startSlot = roundRobin ? roundRobinIndex % Math.max(1, totalSlots) : 0;
            for (int j = 0; j < totalSlots && remaining > 0; j++) {
                // Wraps around: with 27 slots and a start of 25, the scan visits 25, 26, 0, 1 and
                // so on.
                int slot = (startSlot + j) % totalSlots;
                ItemStack inSlot = itemTarget.getStackInSlot(slot);
                if (inSlot.isEmpty()) continue;
                ItemStorageKey key = ItemStorageKey.of(inSlot);
                if (filtered && !matchesFilter(key)) continue;

                // Asks for no more than the slot holds or the budget has left.
                int toMove = Math.min(inSlot.getCount(), remaining);
                // Simulating first means only the amount the network will accept is pulled out of
                // the container.
                long accepted = network.getStorage().insert(ItemStorageChannel.INSTANCE, key, toMove, Action.SIMULATE);
                if (accepted > 0) {
                    ItemStack extracted = itemTarget.extractItem(slot, (int) accepted, false);
                    if (!extracted.isEmpty()) {
                        long inserted = network.getStorage().insert(ItemStorageChannel.INSTANCE, ItemStorageKey.of(extracted), extracted.getCount(), Action.EXECUTE);
                        // If the real insert takes less than the simulation promised, the rest
                        // goes back into the same slot.
                        if (inserted < extracted.getCount()) itemTarget.insertItem(slot, extracted.copyWithCount(extracted.getCount() - (int) inserted), false);
                        // The budget is charged with the full extracted count, including any part
                        // returned to the container.
                        remaining -= extracted.getCount();
                        // The next operation starts just past the last slot that gave items; for
                        // example, moving from slot 26 of 27 sets the index to 0.
                        if (roundRobin) roundRobinIndex = (slot + 1) % totalSlots;
                    }
                }
            }
            // When nothing moved in this operation, the start shifts by one slot, so the next scan
            // begins one slot later.
            if (roundRobin && remaining == getItemsPerOperation()) {
                roundRobinIndex = (roundRobinIndex + 1) % Math.max(1, totalSlots);
            }
        }

        // --- Fluids ---
        IFluidHandler fluidTarget = level.getCapability(Capabilities.FluidHandler.BLOCK, targetPos, fromFace);
        if (fluidTarget != null) {
            // An empty list means fluids are not filtered; filter stacks that yield no fluid key
            // do not restrict fluids.
            List<FluidStorageKey> fluidFilters = getFluidFilters();
            int mbRemaining = getMbPerOperation();
            for (int tank = 0; tank < fluidTarget.getTanks() && mbRemaining > 0; tank++) {
                FluidStack inTank = fluidTarget.getFluidInTank(tank);
                if (inTank.isEmpty()) continue;
                if (!fluidFilters.isEmpty() && !fluidFilters.contains(FluidStorageKey.of(inTank))) continue;

                // Follows the same simulate, drain, execute and return steps as items, with one mB
                // budget shared across all tanks.
                int toTake = Math.min(inTank.getAmount(), mbRemaining);
                FluidStack probe = FluidStorageKey.of(inTank).toStack(toTake);
                long accepted = network.getStorage().insert(FluidStorageChannel.INSTANCE,
                        probe, toTake, Action.SIMULATE);
                if (accepted > 0) {
                    // Drains by fluid identity rather than by tank index, so the handler decides
                    // which tank the amount comes from.
                    FluidStack drained = fluidTarget.drain(FluidStorageKey.of(inTank).toStack((int) accepted), IFluidHandler.FluidAction.EXECUTE);
                    if (!drained.isEmpty()) {
                        long inserted = network.getStorage().insert(FluidStorageChannel.INSTANCE, drained, drained.getAmount(), Action.EXECUTE);
                        // Any amount the network refused is filled back into the handler.
                        if (inserted < drained.getAmount()) fluidTarget.fill(drained.copyWithAmount(drained.getAmount() - (int) inserted), IFluidHandler.FluidAction.EXECUTE);
                        mbRemaining -= drained.getAmount();
                    }
                }
            }
        }

        // --- Mekanism chemicals ---
        if (ModList.get().isLoaded("mekanism")) {
            // Chemicals here and source below each receive the full mB budget, regardless of how
            // much fluid was moved above.
            MekanismImportExportHelper.importChemicals(network, level, targetPos, fromFace, getMbPerOperation());
        }

        // --- Ars Nouveau source ---
        if (ModList.get().isLoaded("ars_nouveau")) {
            ArsNouveauImportExportHelper.importSource(network, level, targetPos, fromFace, getMbPerOperation());
        }
    }

    private List<FluidStorageKey> getFluidFilters() {
        List<FluidStorageKey> filters = new ArrayList<>();
        for (int i = 0; i < filterHandler.getSlots(); i++) {
            ItemStack filter = filterHandler.getStackInSlot(i);
            if (filter.isEmpty()) continue;
            // A phantom filter's stored fluid takes precedence. Otherwise every non-empty tank of
            // a fluid-holding item adds a key, so one multi-tank item can add several.
            FluidStack phantomFluid = FilterPhantomItem.getFluid(filter);
            if (phantomFluid != null && !phantomFluid.isEmpty()) {
                filters.add(FluidStorageKey.of(phantomFluid));
            } else {
                IFluidHandlerItem fh = filter.getCapability(Capabilities.FluidHandler.ITEM);
                if (fh != null) {
                    for (int tank = 0; tank < fh.getTanks(); tank++) {
                        FluidStack fs = fh.getFluidInTank(tank);
                        if (!fs.isEmpty()) filters.add(FluidStorageKey.of(fs));
                    }
                }
            }
        }
        return filters;
    }

    @Override
    public void save(CompoundTag tag, HolderLookup.Provider registries) {
        // Only the filter slots, the upgrade slots and the round-robin flag are persisted.
        tag.put("Filter", filterHandler.serializeNBT(registries));
        tag.put("Upgrades", upgradeHandler.serializeNBT(registries));
        tag.putBoolean("RoundRobin", roundRobin);
    }

    @Override
    public void load(CompoundTag tag, HolderLookup.Provider registries) {
        // Each key is optional; a missing key leaves the current value unchanged.
        if (tag.contains("Filter")) filterHandler.deserializeNBT(registries, tag.getCompound("Filter"));
        if (tag.contains("Upgrades")) upgradeHandler.deserializeNBT(registries, tag.getCompound("Upgrades"));
        if (tag.contains("RoundRobin")) roundRobin = tag.getBoolean("RoundRobin");
    }

    @Override
    public void dropContents(Level level, BlockPos pos) {
        for (int i = 0; i < UPGRADE_SLOTS; i++) {
            // Only upgrade slots are emptied here. Each holds at most one item, so extracting 1
            // takes the whole slot.
            Containers.dropItemStack(level, pos.getX(), pos.getY(), pos.getZ(), upgradeHandler.extractItem(i, 1, false));
        }
    }

    @Override
    public Item getDropItem() {
        return GreatStorageModItems.IMPORTER_PART.get();
    }

    @Override
    public MenuProvider createMenuProvider(CableBlockEntity cable, Direction face) {
        return new MenuProvider() {
            @Override
            public Component getDisplayName() {
                return Component.translatable("item.great_storage.importer_part");
            }

            @Nullable
            @Override
            public AbstractContainerMenu createMenu(int id, Inventory inv, Player player) {
                // Opens the shared IOPartMenu type registered for the importer, bound to this
                // cable and face.
                return new IOPartMenu((MenuType) GreatStorageModMenus.IMPORTER_PART.get(), id, inv, cable, face);
            }
        };
    }
}
