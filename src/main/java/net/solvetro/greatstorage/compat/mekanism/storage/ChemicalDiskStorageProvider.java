/*
 * Exposes the chemical disks sitting in a slot inventory as one chemical storage provider. Every
 * operation rescans the slots through getActiveDisks, which resolves each linked disk item to its
 * ChemicalStorageDisk in the level's ChemicalDiskManager. It creates missing disks and syncs each
 * disk's capacity with its item. Insert and extract walk the disks in slot order, and the queries
 * add up the figures from all the disks.
 */
package net.solvetro.greatstorage.compat.mekanism.storage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.UUID;

import mekanism.api.chemical.ChemicalStack;

import net.solvetro.greatstorage.api.storage.Action;
import net.solvetro.greatstorage.api.storage.IStorageChannel;
import net.solvetro.greatstorage.api.storage.IStorageProvider;
import net.solvetro.greatstorage.api.storage.StorageStack;
import net.solvetro.greatstorage.compat.mekanism.item.ChemicalDiskItem;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.IItemHandler;

/**
 * IStorageProvider for chemical disks in a disk slot inventory.
 * Delegates to ChemicalStorageDisk instances linked via the UUID in each ChemicalDiskItem.
 */
public class ChemicalDiskStorageProvider implements IStorageProvider<ChemicalStack> {

    private final IItemHandler diskSlots;
    private final ServerLevel level;

    public ChemicalDiskStorageProvider(IItemHandler diskSlots, ServerLevel level) {
        this.diskSlots = diskSlots;
        this.level = level;
    }

    @Override
    public IStorageChannel<ChemicalStack> getChannel() {
        return ChemicalStorageChannel.INSTANCE;
    }

    /**
     * Stacks that are not chemical disks, or disks without an id yet, are skipped, so they count
     * toward nothing.
     */
    private Collection<ChemicalStorageDisk> getActiveDisks() {
        ChemicalDiskManager manager = ChemicalDiskManager.get(level);
        Collection<ChemicalStorageDisk> disks = new ArrayList<>();
        for (int i = 0; i < diskSlots.getSlots(); i++) {
            ItemStack stack = diskSlots.getStackInSlot(i);
            if (stack.isEmpty() || !(stack.getItem() instanceof ChemicalDiskItem diskItem)) continue;
            UUID id = ChemicalDiskItem.getDiskId(stack);
            if (id == null) continue;
            ChemicalStorageDisk disk = manager.get(id);
            if (disk == null) {
                // A new disk gets the item's current capacity and a fixed type limit of 32.
                disk = manager.getOrCreate(id, diskItem.getCapacityInMB(), 32);
            } else if (disk.updateCapacity(diskItem.getCapacityInMB())) {
                manager.setDirty();
            }
            disks.add(disk);
        }
        return disks;
    }

    @Override
    public long insert(ChemicalStack resource, long count, Action action) {
        long remainder = count;
        // Fills disks in slot order: with 1000 to insert, a first disk taking 600 and a second
        // taking 400 returns 1000 and never reaches a third.
        for (ChemicalStorageDisk disk : getActiveDisks()) {
            long inserted = disk.insert(resource, remainder, action);
            remainder -= inserted;
            if (remainder <= 0) break;
        }
        long totalInserted = count - remainder;
        // Simulated moves or moves that change nothing leave the saved data clean.
        if (totalInserted > 0 && action == Action.EXECUTE) ChemicalDiskManager.get(level).setDirty();
        return totalInserted;
    }

    @Override
    public long extract(ChemicalStack resource, long count, Action action) {
        long remainder = count;
        for (ChemicalStorageDisk disk : getActiveDisks()) {
            long extracted = disk.extract(resource, remainder, action);
            remainder -= extracted;
            if (remainder <= 0) break;
        }
        long totalExtracted = count - remainder;
        if (totalExtracted > 0 && action == Action.EXECUTE) ChemicalDiskManager.get(level).setDirty();
        return totalExtracted;
    }

    @Override
    public Collection<StorageStack<ChemicalStack>> getStored() {
        Collection<StorageStack<ChemicalStack>> all = new ArrayList<>();
        for (ChemicalStorageDisk disk : getActiveDisks()) {
            // Lists are concatenated without merging, so a chemical stored on two disks appears as
            // two entries.
            all.addAll(disk.getStored());
        }
        return all;
    }

    @Override
    public long getCapacity() {
        long total = 0;
        for (ChemicalStorageDisk disk : getActiveDisks()) {
            total += disk.getCapacity();
        }
        return total;
    }

    @Override
    public long getUsed() {
        long total = 0;
        for (ChemicalStorageDisk disk : getActiveDisks()) {
            total += disk.getUsed();
        }
        return total;
    }

    @Override
    public int getPriority() {
        // Priority 0, above the external provider's -1.
        return 0;
    }

    /**
     * The result is the sum of the disks' limits, for example 96 for three newly created disks.
     */
    @Override
    public int getTypeLimit() {
        int total = 0;
        for (ChemicalStorageDisk disk : getActiveDisks()) {
            total += disk.getTypeLimit();
        }
        return total;
    }
}
