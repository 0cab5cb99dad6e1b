// Stand-in for Minecraft's net.minecraft.world.inventory.AbstractContainerMenu: slots, synced ints, the carried stack and click handling of a menu.
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import net.minecraft.core.NonNullList;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;

public abstract class AbstractContainerMenu {
    /** Slot id a click outside the menu window uses. */
    public static final int SLOT_CLICKED_OUTSIDE = -999;

    public final NonNullList<Slot> slots = NonNullList.create();
    public final int containerId;
    @Nullable
    private final MenuType<?> menuType;
    private final List<ContainerData> dataSources = new ArrayList<>();
    private final List<Integer> dataIndices = new ArrayList<>();
    private ItemStack carried = ItemStack.EMPTY;

    @Nullable
    private ContainerSynchronizer synchronizer;
    private final List<ItemStack> remoteSlots = new ArrayList<>();
    private final List<Integer> remoteData = new ArrayList<>();
    private ItemStack remoteCarried = ItemStack.EMPTY;

    protected AbstractContainerMenu(@Nullable MenuType<?> menuType, int containerId) {
        this.menuType = menuType;
        this.containerId = containerId;
    }

    public MenuType<?> getType() {
        if (menuType == null) {
            throw new UnsupportedOperationException("Unable to construct this menu by type");
        }
        return menuType;
    }

    protected static boolean stillValid(ContainerLevelAccess access, Player player, Block block) {
        return access.evaluate((level, pos) -> level.getBlockState(pos).getBlock() == block
                && player.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5) <= 64.0, true);
    }

    protected Slot addSlot(Slot slot) {
        slot.index = slots.size();
        slots.add(slot);
        remoteSlots.add(ItemStack.EMPTY);
        return slot;
    }

    protected void addDataSlots(ContainerData data) {
        for (int i = 0; i < data.getCount(); i++) {
            dataSources.add(data);
            dataIndices.add(i);
            remoteData.add(0);
        }
    }

    public Slot getSlot(int slotId) {
        return slots.get(slotId);
    }

    /** Client side: applies a synced int (ids count across all addDataSlots calls). */
    public void setData(int id, int value) {
        dataSources.get(id).set(dataIndices.get(id), value);
    }

    public ItemStack getCarried() {
        return carried;
    }

    public void setCarried(ItemStack stack) {
        this.carried = stack;
    }

    public void setSynchronizer(ContainerSynchronizer synchronizer) {
        this.synchronizer = synchronizer;
        sendAllDataToRemote();
    }

    public void sendAllDataToRemote() {
        if (synchronizer == null) return;
        for (int i = 0; i < slots.size(); i++) {
            ItemStack copy = slots.get(i).getItem().copy();
            remoteSlots.set(i, copy);
            synchronizer.sendSlotChange(this, i, copy.copy());
        }
        remoteCarried = carried.copy();
        synchronizer.sendCarriedChange(this, remoteCarried.copy());
        for (int i = 0; i < dataSources.size(); i++) {
            int value = dataSources.get(i).get(dataIndices.get(i));
            remoteData.set(i, value);
            synchronizer.sendDataChange(this, i, value);
        }
    }

    /** Sends every slot, the carried stack and every data int that changed since the last call to the synchronizer. */
    public void broadcastChanges() {
        // No slot listeners are told of changes here, unlike the real menu, which also passes each
        // changed slot and data value to its ContainerListener objects.
        if (synchronizer == null) return;
        for (int i = 0; i < slots.size(); i++) {
            ItemStack current = slots.get(i).getItem();
            if (!ItemStack.matches(remoteSlots.get(i), current)) {
                ItemStack copy = current.copy();
                remoteSlots.set(i, copy);
                synchronizer.sendSlotChange(this, i, copy.copy());
            }
        }
        if (!ItemStack.matches(remoteCarried, carried)) {
            remoteCarried = carried.copy();
            synchronizer.sendCarriedChange(this, remoteCarried.copy());
        }
        for (int i = 0; i < dataSources.size(); i++) {
            int value = dataSources.get(i).get(dataIndices.get(i));
            if (remoteData.get(i) != value) {
                remoteData.set(i, value);
                synchronizer.sendDataChange(this, i, value);
            }
        }
    }

    public void slotsChanged(Container container) {
        broadcastChanges();
    }

    public abstract ItemStack quickMoveStack(Player player, int index);

    public abstract boolean stillValid(Player player);

    /** Called when the menu closes: the carried stack goes back to the player. */
    public void removed(Player player) {
        // This returns the carried stack for any player; the real menu does so only for a server
        // player, and drops it instead when that player is dead or disconnected.
        if (!carried.isEmpty()) {
            player.getInventory().placeItemBackInInventory(carried);
            carried = ItemStack.EMPTY;
        }
    }

    /**
     * Only pickup, quick move, swap and throw clicks take effect here; the real menu also handles
     * clone, pick-up-all and drag clicks.
     */
    public void clicked(int slotId, int button, ClickType clickType, Player player) {
        if (clickType == ClickType.PICKUP && (button == 0 || button == 1)) {
            clickPickup(slotId, button, player);
        } else if (clickType == ClickType.QUICK_MOVE && (button == 0 || button == 1)) {
            if (slotId < 0) return;
            Slot slot = slots.get(slotId);
            if (!slot.mayPickup(player)) return;
            ItemStack moved = quickMoveStack(player, slotId);
            while (!moved.isEmpty() && ItemStack.isSameItem(slot.getItem(), moved)) {
                moved = quickMoveStack(player, slotId);
            }
        } else if (clickType == ClickType.SWAP && slotId >= 0) {
            clickSwap(slots.get(slotId), button, player);
        } else if (clickType == ClickType.THROW && carried.isEmpty() && slotId >= 0) {
            Slot slot = slots.get(slotId);
            if (!slot.hasItem() || !slot.mayPickup(player)) return;
            ItemStack thrown = slot.remove(button == 0 ? 1 : slot.getItem().getCount());
            slot.onTake(player, thrown);
            player.drop(thrown, true);
        }
    }

    /**
     * Item-specific stacking overrides, such as bundles taking items, are not consulted here as
     * they are in the real menu.
     */
    private void clickPickup(int slotId, int button, Player player) {
        if (slotId == SLOT_CLICKED_OUTSIDE) {
            if (!carried.isEmpty()) {
                player.drop(button == 0 ? carried : carried.split(1), true);
                if (button == 0 || carried.isEmpty()) carried = ItemStack.EMPTY;
            }
            return;
        }
        if (slotId < 0) return;
        Slot slot = slots.get(slotId);
        ItemStack inSlot = slot.getItem();
        if (inSlot.isEmpty()) {
            if (!carried.isEmpty() && slot.mayPlace(carried)) {
                int n = Math.min(button == 0 ? carried.getCount() : 1, slot.getMaxStackSize(carried));
                slot.set(carried.split(n));
                if (carried.isEmpty()) carried = ItemStack.EMPTY;
            }
            return;
        }
        if (!slot.mayPickup(player)) return;
        if (carried.isEmpty()) {
            int n = button == 0 ? inSlot.getCount() : (inSlot.getCount() + 1) / 2;
            ItemStack taken = slot.remove(Math.min(n, inSlot.getMaxStackSize()));
            carried = taken;
            slot.onTake(player, taken);
        } else if (slot.mayPlace(carried)) {
            if (ItemStack.isSameItemSameComponents(inSlot, carried)) {
                int n = Math.min(button == 0 ? carried.getCount() : 1, slot.getMaxStackSize(carried) - inSlot.getCount());
                if (n > 0) {
                    carried.shrink(n);
                    inSlot.grow(n);
                    slot.set(inSlot);
                    if (carried.isEmpty()) carried = ItemStack.EMPTY;
                }
            } else if (carried.getCount() <= slot.getMaxStackSize(carried)) {
                ItemStack previous = slot.remove(inSlot.getCount());
                slot.set(carried);
                carried = previous;
                slot.onTake(player, previous);
            }
        } else if (ItemStack.isSameItemSameComponents(inSlot, carried)) {
            int n = Math.min(inSlot.getCount(), carried.getMaxStackSize() - carried.getCount());
            if (n > 0) {
                ItemStack taken = slot.remove(n);
                carried.grow(taken.getCount());
                slot.onTake(player, taken);
            }
        }
    }

    private void clickSwap(Slot slot, int button, Player player) {
        Inventory inventory = player.getInventory();
        ItemStack hotbar = inventory.getItem(button);
        ItemStack inSlot = slot.getItem();
        if (hotbar.isEmpty() && inSlot.isEmpty()) return;
        if (hotbar.isEmpty()) {
            if (!slot.mayPickup(player)) return;
            ItemStack taken = slot.remove(inSlot.getCount());
            inventory.setItem(button, taken);
            slot.onTake(player, taken);
        } else if (inSlot.isEmpty()) {
            if (!slot.mayPlace(hotbar)) return;
            int n = Math.min(hotbar.getCount(), slot.getMaxStackSize(hotbar));
            slot.set(hotbar.split(n));
            inventory.setItem(button, hotbar.isEmpty() ? ItemStack.EMPTY : hotbar);
        } else if (slot.mayPickup(player) && slot.mayPlace(hotbar) && hotbar.getCount() <= slot.getMaxStackSize(hotbar)) {
            ItemStack taken = slot.remove(inSlot.getCount());
            slot.set(hotbar);
            inventory.setItem(button, taken);
            slot.onTake(player, taken);
        }
    }

    /**
     * Moves as much of {@code stack} as fits into slots [start, end): first onto matching stacks, then into
     * empty slots. Shrinks {@code stack}; returns whether anything moved.
     */
    protected boolean moveItemStackTo(ItemStack stack, int start, int end, boolean reverse) {
        boolean moved = false;
        if (stack.isStackable()) {
            for (int k = 0; k < end - start && !stack.isEmpty(); k++) {
                Slot slot = slots.get(reverse ? end - 1 - k : start + k);
                ItemStack inSlot = slot.getItem();
                if (!inSlot.isEmpty() && ItemStack.isSameItemSameComponents(stack, inSlot)) {
                    int room = slot.getMaxStackSize(inSlot) - inSlot.getCount();
                    if (room > 0) {
                        int n = Math.min(room, stack.getCount());
                        stack.shrink(n);
                        inSlot.grow(n);
                        slot.set(inSlot);
                        moved = true;
                    }
                }
            }
        }
        for (int k = 0; k < end - start && !stack.isEmpty(); k++) {
            Slot slot = slots.get(reverse ? end - 1 - k : start + k);
            if (!slot.hasItem() && slot.mayPlace(stack)) {
                int n = Math.min(stack.getCount(), slot.getMaxStackSize(stack));
                slot.set(stack.split(n));
                moved = true;
            }
        }
        return moved;
    }
}
