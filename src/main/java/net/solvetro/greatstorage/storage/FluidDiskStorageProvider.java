/*
 * Exposes the fluid disks placed in an item handler's slots as one fluid storage, backed by the
 * level's FluidDiskManager. Every operation rescans the slots and resolves each disk id to its
 * stored data, so results track the disks currently inserted. Inserts and extracts use the disks
 * in slot order and stop once the request is met. Executed changes that moved fluid mark the
 * manager dirty.
 */
package net.solvetro.greatstorage.storage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.UUID;

import net.solvetro.greatstorage.api.storage.Action;
import net.solvetro.greatstorage.api.storage.IStorageChannel;
import net.solvetro.greatstorage.api.storage.IStorageProvider;
import net.solvetro.greatstorage.api.storage.StorageStack;
import net.solvetro.greatstorage.item.FluidDiskItem;
import net.solvetro.greatstorage.storage.channel.FluidStorageChannel;
import net.solvetro.greatstorage.storage.disk.FluidDiskManager;
import net.solvetro.greatstorage.storage.disk.FluidStorageDisk;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.items.IItemHandler;

/**
 * Storage provider that wraps fluid storage disks inserted in an item handler.
 * This is a regular class (not a capability).
 */
public class FluidDiskStorageProvider implements IStorageProvider<FluidStack> {

    /**
     * Only read; each stack's disk id selects its data in the manager.
     */
    private final IItemHandler diskSlots;
    /**
     * Used to fetch this level's FluidDiskManager on every call.
     */
    private final ServerLevel level;

    public FluidDiskStorageProvider(IItemHandler diskSlots, ServerLevel level) {
        this.diskSlots = diskSlots;
        this.level = level;
    }

    @Override
    public IStorageChannel<FluidStack> getChannel() {
        return FluidStorageChannel.INSTANCE;
    }

    /**
     * Runs at the start of each public method, so a simulated call can still create disk data for
     * a newly seen disk.
     */
    private Collection<FluidStorageDisk> getActiveDisks() {
        FluidDiskManager manager = FluidDiskManager.get(level);
        Collection<FluidStorageDisk> disks = new ArrayList<>();
        for (int i = 0; i < diskSlots.getSlots(); i++) {
            ItemStack stack = diskSlots.getStackInSlot(i);
            // Empty slots, non-fluid-disk items and disks with no id are not included.
            if (!stack.isEmpty() && stack.getItem() instanceof FluidDiskItem diskItem) {
                UUID id = FluidDiskItem.getDiskId(stack);
                if (id != null) {
                    FluidStorageDisk disk = manager.get(id);
                    if (disk == null) {
                        // A disk with no stored data gets an entry sized by the item's capacity in
                        // MB, with the fixed value 32 passed as well.
                        disk = manager.getOrCreate(id, diskItem.getCapacityInMB(), 32);
                    } else if (disk.updateCapacity(diskItem.getCapacityInMB())) {
                        // A true result from updateCapacity means the saved data needs writing, so
                        // the manager is marked dirty.
                        manager.setDirty();
                    }
                    disks.add(disk);
                }
            }
        }
        return disks;
    }

    @Override
    public long insert(FluidStack resource, long count, Action action) {
        long remainder = count;
        // Each disk receives only what earlier disks could not hold. For example, 1000 with the
        // first disk taking 700 leaves 300 for the second.
        for (FluidStorageDisk disk : getActiveDisks()) {
            long inserted = disk.insert(resource, remainder, action);
            remainder -= inserted;
            if (remainder <= 0) break;
        }
        long totalInserted = count - remainder;
        // Nothing is marked dirty for simulations or for inserts that stored nothing.
        if (totalInserted > 0 && action == Action.EXECUTE) {
            FluidDiskManager.get(level).setDirty();
        }
        return totalInserted;
    }

    @Override
    public long extract(FluidStack resource, long count, Action action) {
        long remainder = count;
        // Drains disks in slot order until the requested amount is collected.
        for (FluidStorageDisk disk : getActiveDisks()) {
            long extracted = disk.extract(resource, remainder, action);
            remainder -= extracted;
            if (remainder <= 0) break;
        }
        long totalExtracted = count - remainder;
        if (totalExtracted > 0 && action == Action.EXECUTE) {
            FluidDiskManager.get(level).setDirty();
        }
        return totalExtracted;
    }

    @Override
    public Collection<StorageStack<FluidStack>> getStored() {
        Collection<StorageStack<FluidStack>> all = new ArrayList<>();
        // Entries are appended per disk without merging, so one fluid can appear once per disk.
        for (FluidStorageDisk disk : getActiveDisks()) {
            all.addAll(disk.getStored());
        }
        return all;
    }

    @Override
    public long getCapacity() {
        long total = 0;
        for (FluidStorageDisk disk : getActiveDisks()) {
            // Sums the capacities of the inserted disks; no disks gives 0.
            total += disk.getCapacity();
        }
        return total;
    }

    @Override
    public long getUsed() {
        long total = 0;
        for (FluidStorageDisk disk : getActiveDisks()) {
            total += disk.getUsed();
        }
        return total;
    }

    @Override
    public int getPriority() {
        return 0; // Default priority for disk storage
    }

    @Override
    public int getTypeLimit() {
        int total = 0;
        for (FluidStorageDisk disk : getActiveDisks()) {
            // Adds together each disk's own type limit.
            total += disk.getTypeLimit();
        }
        return total;
    }
}
