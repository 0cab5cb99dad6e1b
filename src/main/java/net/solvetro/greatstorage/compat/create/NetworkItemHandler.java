/*
 * Shows each item type stored in the block entity's network as one slot, in the order the storage
 * returns them. getSlots, getStackInSlot and extractItem each call refreshIfNeeded first. Slot
 * indices therefore hold only between rebuilds, and a successful real extraction marks the
 * snapshot dirty so the next call sees new counts. Reads come from the snapshot while extraction
 * goes to the live storage, so what is taken can differ from what a slot showed.
 */
package net.solvetro.greatstorage.compat.create;

import java.util.ArrayList;
import java.util.List;

import net.solvetro.greatstorage.api.network.INetwork;
import net.solvetro.greatstorage.api.storage.Action;
import net.solvetro.greatstorage.api.storage.StorageStack;
import net.solvetro.greatstorage.compat.create.block.SchematicInterfaceBlockEntity;
import net.solvetro.greatstorage.storage.channel.ItemStorageChannel;
import net.solvetro.greatstorage.storage.channel.ItemStorageKey;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.IItemHandler;

/**
 * Snapshot-based IItemHandler that exposes the storage network's items.
 *
 * Supports extraction from a cached snapshot of network items, rebuilt when
 * marked dirty or at most every 20 ticks.
 * insertItem always returns the full stack.
 */
public class NetworkItemHandler implements IItemHandler {

	private final SchematicInterfaceBlockEntity be;
	private List<StorageStack<ItemStorageKey>> snapshot = new ArrayList<>();
	/**
	 * With dirty starting true, the first call always builds the snapshot, whatever this holds.
	 */
	private long lastBuildTick = Long.MIN_VALUE;
	private boolean dirty = true;

	public NetworkItemHandler(SchematicInterfaceBlockEntity be) {
		this.be = be;
	}

	/** Triggers a snapshot rebuild on next access. */
	public void markDirty() {
		this.dirty = true;
	}

	private void refreshIfNeeded() {
		// Without a level the time stays 0, so the timed rebuild needs the block entity to be in a
		// level. A snapshot built at tick 100 is rebuilt from tick 120 on.
		long now = be.getLevel() != null ? be.getLevel().getGameTime() : 0L;
		if (dirty || now - lastBuildTick >= 20L) {
			INetwork network = be.getNetwork();
			// A missing or inactive network gives zero slots instead of stale entries.
			if (network != null && network.isActive()) {
				snapshot = new ArrayList<>(network.getStorage().getStored(ItemStorageChannel.INSTANCE));
			} else {
				snapshot = new ArrayList<>();
			}
			lastBuildTick = now;
			dirty = false;
		}
	}

	@Override
	public int getSlots() {
		refreshIfNeeded();
		return snapshot.size();
	}

	@Override
	public ItemStack getStackInSlot(int slot) {
		refreshIfNeeded();
		if (slot < 0 || slot >= snapshot.size()) return ItemStack.EMPTY;
		var s = snapshot.get(slot);
		// The shown count is capped at the item's max stack size, so 500 cobblestone shows 64.
		// Math.max(1, …) keeps the stack non-empty even for a zero count.
		int max = s.resource().toStack(1).getMaxStackSize();
		int count = (int) Math.min(s.count(), max);
		return s.resource().toStack(Math.max(1, count));
	}

	@Override
	public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
		// Insertion is not supported through this handler.
		return stack;
	}

	@Override
	public ItemStack extractItem(int slot, int amount, boolean simulate) {
		refreshIfNeeded();
		if (slot < 0 || slot >= snapshot.size() || amount <= 0) return ItemStack.EMPTY;

		INetwork network = be.getNetwork();
		if (network == null || !network.isActive()) return ItemStack.EMPTY;

		var key = snapshot.get(slot).resource();
		// The live storage may hand back less than amount, or nothing if the snapshot is out of
		// date.
		long got = network.getStorage().extract(ItemStorageChannel.INSTANCE, key, amount,
				simulate ? Action.SIMULATE : Action.EXECUTE);
		if (got <= 0) return ItemStack.EMPTY;

		// Simulated calls leave the snapshot unchanged.
		if (!simulate) {
			markDirty();
		}

		return key.toStack((int) got);
	}

	@Override
	public int getSlotLimit(int slot) {
		// Reports no per-slot limit, so shown counts come only from getStackInSlot.
		return Integer.MAX_VALUE;
	}

	@Override
	public boolean isItemValid(int slot, ItemStack stack) {
		// Rejects every stack, matching insertItem, which always returns the stack it was given.
		return false;
	}
}
