/*
 * Each query walks the handler's slots again, so the active disks are whatever sits in the slots
 * at call time. A disk with no id is skipped. A disk with an id but no record gets a record sized
 * from the item's capacity, and a record with a smaller capacity is raised. Insert and extract
 * fill or drain the disks in slot order, and a real transfer marks the manager dirty so the new
 * amounts are saved.
 */
package net.solvetro.greatstorage.compat.arsnouveau.storage;

import java.util.ArrayList;
import java.util.Collection;
import java.util.UUID;

import net.solvetro.greatstorage.compat.arsnouveau.item.SourceDiskItem;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.IItemHandler;

/**
 * Implements ISourceStorageProvider for Source drive disks in an IItemHandler.
 * Filters for SourceDiskItem instances and delegates to SourceDiskManager.
 */
public class SourceDiskStorageProvider implements ISourceStorageProvider {

	private final IItemHandler diskSlots;
	private final ServerLevel level;

	public SourceDiskStorageProvider(IItemHandler diskSlots, ServerLevel level) {
		this.diskSlots = diskSlots;
		this.level = level;
	}

	/**
	 * Because this can create or enlarge records, even the read-only totals can change saved data.
	 */
	private Collection<SourceStorageDisk> getActiveDisks() {
		SourceDiskManager manager = SourceDiskManager.get(level);
		Collection<SourceStorageDisk> disks = new ArrayList<>();
		for (int i = 0; i < diskSlots.getSlots(); i++) {
			ItemStack stack = diskSlots.getStackInSlot(i);
			if (!stack.isEmpty() && stack.getItem() instanceof SourceDiskItem diskItem) {
				UUID diskId = SourceDiskItem.getDiskId(stack);
				// Disks that inventoryTick has not yet given an id contribute nothing.
				if (diskId != null) {
					SourceStorageDisk disk = manager.get(diskId);
					if (disk == null) {
						disk = manager.getOrCreate(diskId, diskItem.getCapacity());
					} else if (disk.updateCapacity(diskItem.getCapacity())) {
						manager.setDirty();
					}
					disks.add(disk);
				}
			}
		}
		return disks;
	}

	@Override
	public long getSourceStored() {
		long total = 0;
		for (SourceStorageDisk disk : getActiveDisks()) {
			total += disk.getStored();
		}
		return total;
	}

	@Override
	public long getSourceCapacity() {
		long total = 0;
		for (SourceStorageDisk disk : getActiveDisks()) {
			total += disk.getCapacity();
		}
		return total;
	}

	@Override
	public long insertSource(long amount, boolean simulate) {
		long remaining = amount;
		for (SourceStorageDisk disk : getActiveDisks()) {
			long inserted;
			if (simulate) {
				// Simulation matches insert without changing the disk: with capacity 1000 and 600
				// stored, up to 400 counts.
				long space = disk.getCapacity() - disk.getStored();
				inserted = Math.min(remaining, space);
			} else {
				inserted = disk.insert(remaining);
			}
			remaining -= inserted;
			// The loop stops at the first disk that covers the rest. For example, inserting 500
			// into disks with 400 and 300 free takes 400, then 100.
			if (remaining <= 0) break;
		}
		long totalInserted = amount - remaining;
		if (totalInserted > 0 && !simulate) {
			// Disk fields change only in memory, and setDirty is what makes the manager write them
			// on the next save.
			SourceDiskManager.get(level).setDirty();
		}
		return totalInserted;
	}

	@Override
	public long extractSource(long amount, boolean simulate) {
		long remaining = amount;
		for (SourceStorageDisk disk : getActiveDisks()) {
			long extracted;
			if (simulate) {
				// Simulation matches extract: the lesser of what is still wanted and what this
				// disk holds.
				long canExtract = Math.min(remaining, disk.getStored());
				extracted = canExtract;
			} else {
				extracted = disk.extract(remaining);
			}
			remaining -= extracted;
			if (remaining <= 0) break;
		}
		long totalExtracted = amount - remaining;
		if (totalExtracted > 0 && !simulate) {
			SourceDiskManager.get(level).setDirty();
		}
		return totalExtracted;
	}
}
