/*
 * Exposes the storage disks placed in an item handler's slots as one item storage. Each operation
 * first rescans the slots and resolves every disk's id to its data in the level's
 * StorageDiskManager, so results always follow the disks currently inserted. Inserts and extracts
 * walk the disks in slot order and stop once the request is met. Successful executed changes mark
 * the manager dirty.
 */
package net.solvetro.greatstorage.storage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.UUID;

import net.solvetro.greatstorage.api.storage.Action;
import net.solvetro.greatstorage.api.storage.IStorageChannel;
import net.solvetro.greatstorage.api.storage.IStorageProvider;
import net.solvetro.greatstorage.api.storage.StorageStack;
import net.solvetro.greatstorage.item.StorageDiskItem;
import net.solvetro.greatstorage.storage.channel.ItemStorageChannel;
import net.solvetro.greatstorage.storage.channel.ItemStorageKey;
import net.solvetro.greatstorage.storage.disk.StorageDisk;
import net.solvetro.greatstorage.storage.disk.StorageDiskManager;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.IItemHandler;

/**
 * Storage provider that wraps storage disks inserted in an item handler.
 * Disk data is kept in the level-based StorageDiskManager.
 */
public class DiskStorageProvider implements IStorageProvider<ItemStorageKey> {

    /**
     * Slots are read, not modified; disks are identified by the id on each stack.
     */
    private final IItemHandler diskSlots;
    /**
     * Used to fetch this level's StorageDiskManager on every call.
     */
    private final ServerLevel level;

    public DiskStorageProvider(IItemHandler diskSlots, ServerLevel level) {
        this.diskSlots = diskSlots;
        this.level = level;
    }

    @Override
    public IStorageChannel<ItemStorageKey> getChannel() {
        return ItemStorageChannel.INSTANCE;
    }

    /**
     * Gets all disks currently inserted and active.
     * Missing disk data is created and the stored capacity is synced with the disk item.
     */
    private Collection<StorageDisk> getActiveDisks() {
        // Called at the start of each public query, so even a simulated insert can create disk
        // data in the manager.
        StorageDiskManager manager = StorageDiskManager.get(level);
        Collection<StorageDisk> disks = new ArrayList<>();

        for (int i = 0; i < diskSlots.getSlots(); i++) {
            ItemStack stack = diskSlots.getStackInSlot(i);
            // Empty slots, non-disk items and disks without an id are skipped.
            if (!stack.isEmpty() && stack.getItem() instanceof StorageDiskItem diskItem) {
                UUID id = StorageDiskItem.getDiskId(stack);
                if (id != null) {
                    StorageDisk disk = manager.get(id);
                    if (disk == null) {
                        // A disk with no stored data yet gets entries sized by the item's
                        // capacity, with the fixed value 64 passed as well.
                        disk = manager.getOrCreate(id, diskItem.getCapacity(), 64);
                    } else if (disk.updateCapacity(diskItem.getCapacity())) {
                        // When updateCapacity reports true, the manager is marked dirty so the
                        // synced capacity is saved.
                        manager.setDirty();
                    }
                    disks.add(disk);
                }
            }
        }

        return disks;
    }

    @Override
    public long insert(ItemStorageKey resource, long count, Action action) {
        long remainder = count;
        // Disks are filled in slot order. For example, inserting 100 where the first disk takes 60
        // leaves 40 for the next; if that disk takes 40, the remainder reaches 0 and the loop
        // stops.
        for (StorageDisk disk : getActiveDisks()) {
            long inserted = disk.insert(resource, remainder, action);
            remainder -= inserted;
            if (remainder <= 0) break;
        }
        long totalInserted = count - remainder;
        // Simulated calls and calls that moved nothing leave the manager untouched.
        if (totalInserted > 0 && action == Action.EXECUTE) {
            StorageDiskManager.get(level).setDirty();
        }
        return totalInserted;
    }

    @Override
    public long extract(ItemStorageKey resource, long count, Action action) {
        long remainder = count;
        // Takes from disks in slot order until the requested count is gathered or the disks run
        // out.
        for (StorageDisk disk : getActiveDisks()) {
            long extracted = disk.extract(resource, remainder, action);
            remainder -= extracted;
            if (remainder <= 0) break;
        }
        long totalExtracted = count - remainder;
        // Only a real extraction that removed something marks the data for saving.
        if (totalExtracted > 0 && action == Action.EXECUTE) {
            StorageDiskManager.get(level).setDirty();
        }
        return totalExtracted;
    }

    @Override
    public Collection<StorageStack<ItemStorageKey>> getStored() {
        // Stacks are concatenated per disk without merging, so a key held on two disks appears
        // twice.
        Collection<StorageStack<ItemStorageKey>> all = new ArrayList<>();
        for (StorageDisk disk : getActiveDisks()) {
            all.addAll(disk.getStored());
        }
        return all;
    }

    @Override
    public long getCapacity() {
        long total = 0;
        for (StorageDisk disk : getActiveDisks()) {
            total += disk.getCapacity();
        }
        return total;
    }

    @Override
    public long getUsed() {
        long total = 0;
        for (StorageDisk disk : getActiveDisks()) {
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
        for (StorageDisk disk : getActiveDisks()) {
            // The total is the sum of each inserted disk's own limit; with no disks it is 0.
            total += disk.getTypeLimit();
        }
        return total;
    }
}
