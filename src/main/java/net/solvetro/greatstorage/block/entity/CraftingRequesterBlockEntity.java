/*
 * Keeps stock levels: each of nine filter slots pairs an item with a minimum quantity. Every
 * COOLDOWN_TICKS network ticks, while the network is active, it reads each filtered item's count
 * from network item storage. When stock is below the minimum, it requests a craft for the
 * shortfall and records a per-slot status. Status changes mark the entity dirty and send a block
 * update, and getUpdateTag carries the filter, quantities and statuses to clients. On load it
 * joins a neighbour's network the same way the crafting monitor does, and the removing flag stops
 * both ticking and network calls during removal.
 */
package net.solvetro.greatstorage.block.entity;

import javax.annotation.Nullable;

import net.solvetro.greatstorage.api.crafting.CraftingJob;
import net.solvetro.greatstorage.api.network.INetwork;
import net.solvetro.greatstorage.api.network.INetworkNode;
import net.solvetro.greatstorage.api.storage.StorageStack;
import net.solvetro.greatstorage.init.GreatStorageModBlockEntities;
import net.solvetro.greatstorage.network.Network;
import net.solvetro.greatstorage.network.NetworkManager;
import net.solvetro.greatstorage.storage.channel.ItemStorageChannel;
import net.solvetro.greatstorage.storage.channel.ItemStorageKey;
import net.solvetro.greatstorage.world.inventory.CraftingRequesterMenu;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.items.ItemStackHandler;

public class CraftingRequesterBlockEntity extends BlockEntity implements INetworkNode, MenuProvider {
    private static final int FILTER_SLOTS = 9;
    /**
     * Counted in onNetworkTick calls, so the 100 here is network ticks, not world ticks.
     */
    private static final int COOLDOWN_TICKS = 100; // 5 seconds
    private static final int ENERGY_COST = 5;

    @Nullable private INetwork network;
    private boolean removing = false;
    private int cooldownTimer = 0;
    /**
     * Starts at 0, which leaves a slot inactive until setQuantity stores at least 1.
     */
    private final int[] quantities = new int[FILTER_SLOTS];
    // 0 = idle, 1 = enough in stock, 2 = craft requested, 3 = craft request failed
    private final int[] slotStatus = new int[FILTER_SLOTS];

    /**
     * Changing a filter item only marks the entity dirty. The new target takes effect at the next
     * cooldown pass.
     */
    private final ItemStackHandler filterHandler = new ItemStackHandler(FILTER_SLOTS) {
        @Override
        protected void onContentsChanged(int slot) {
            setChanged();
        }
    };

    public CraftingRequesterBlockEntity(BlockPos pos, BlockState state) {
        super(GreatStorageModBlockEntities.CRAFTING_REQUESTER.get(), pos, state);
    }

    /** Mark as being removed without modifying world state. */
    public void markRemoving() { this.removing = true; }

    public ItemStackHandler getFilterHandler() {
        return filterHandler;
    }

    /**
     * Out-of-range slots read as 0.
     */
    public int getQuantity(int slot) {
        return slot >= 0 && slot < FILTER_SLOTS ? quantities[slot] : 0;
    }

    public void setQuantity(int slot, int qty) {
        if (slot >= 0 && slot < FILTER_SLOTS) {
            // Floors at 1, so setQuantity(2, 0) stores 1. Out-of-range slots are ignored.
            quantities[slot] = Math.max(1, qty);
            setChanged();
        }
    }

    /**
     * Out-of-range slots read as 0, the idle status.
     */
    public int getSlotStatus(int slot) {
        return slot >= 0 && slot < FILTER_SLOTS ? slotStatus[slot] : 0;
    }

    @Override
    public void onNetworkTick() {
        // 移除过程中不 tick
        if (removing || level == null || level.isClientSide) return;
        if (network == null || !network.isActive()) return;
        // Pre-increment means the scan runs on the 100th call since the last reset, after which
        // the counter restarts.
        if (++cooldownTimer < COOLDOWN_TICKS) return;
        cooldownTimer = 0;

        boolean changed = false;

        for (int i = 0; i < FILTER_SLOTS; i++) {
            ItemStack target = filterHandler.getStackInSlot(i);
            if (target.isEmpty()) {
                if (slotStatus[i] != 0) { slotStatus[i] = 0; changed = true; }
                continue;
            }
            int minQty = quantities[i];
            // A zero quantity, whether never set or loaded as 0, disables the slot just like an
            // empty filter.
            if (minQty <= 0) {
                if (slotStatus[i] != 0) { slotStatus[i] = 0; changed = true; }
                continue;
            }

            // Linear scan of stored items; the first entry whose key equals the filter key gives
            // the stock.
            ItemStorageKey key = ItemStorageKey.of(target);
            long currentStock = 0;
            for (StorageStack<ItemStorageKey> stack : network.getStorage().getStored(ItemStorageChannel.INSTANCE)) {
                if (key.equals(stack.resource())) {
                    currentStock = stack.count();
                    break;
                }
            }

            if (currentStock >= minQty) {
                // Sufficient stock
                int newStatus = 1;
                if (slotStatus[i] != newStatus) { slotStatus[i] = newStatus; changed = true; }
            } else {
                // Requests only the shortfall: minimum 64 with 40 in stock asks for 24. A new
                // request is made on each pass while stock stays below the minimum.
                long needed = minQty - currentStock;
                CraftingJob job = network.getCrafting().requestCraft(target, needed);
                // A returned job means status 2; null means status 3.
                int newStatus = job != null ? 2 : 3;
                if (slotStatus[i] != newStatus) { slotStatus[i] = newStatus; changed = true; }
            }
        }

        // Dirtying and the client update happen only when some slot status changed on this pass.
        if (changed) {
            setChanged();
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
        }
    }

    @Override public void onLoad() {
        super.onLoad();
        // Server only, and only when no network has been assigned yet. The first neighbour with a
        // network has it split.
        if (level != null && !level.isClientSide && network == null) {
            for (Direction dir : Direction.values()) {
                BlockEntity be = level.getBlockEntity(worldPosition.relative(dir));
                if (be instanceof INetworkNode node && node.getNetwork() != null) {
                    NetworkManager.get().splitNetwork(level, node.getNetwork());
                    break;
                }
            }
        }
    }

    @Override
    public void setRemoved() {
        // Set before removeNode, so onNetworkTick returns early from here on.
        removing = true;
        if (network instanceof Network net) net.removeNode(this);
        super.setRemoved();
    }

    @Override public BlockPos getNodePos() { return worldPosition; }
    @Override public Level getNodeLevel() { return level; }
    @Nullable @Override public INetwork getNetwork() { return network; }
    @Override public void setNetwork(@Nullable INetwork network) { this.network = network; }
    @Override public int getEnergyUsage() { return ENERGY_COST; }

    @Override
    public Component getDisplayName() {
        return Component.translatable("block.great_storage.crafting_requester");
    }

    @Nullable
    @Override
    public AbstractContainerMenu createMenu(int containerId, Inventory playerInventory, Player player) {
        return new CraftingRequesterMenu(containerId, playerInventory, this);
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.put("Filter", filterHandler.serializeNBT(registries));
        // Slot statuses are not saved, so after a reload every slot restarts at 0 until the next
        // pass.
        tag.putIntArray("Quantities", quantities);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        if (tag.contains("Filter")) filterHandler.deserializeNBT(registries, tag.getCompound("Filter"));
        if (tag.contains("Quantities")) {
            int[] loaded = tag.getIntArray("Quantities");
            // Copies only as many values as both arrays hold. A shorter saved array leaves the
            // remaining slots at their current values.
            System.arraycopy(loaded, 0, quantities, 0, Math.min(loaded.length, FILTER_SLOTS));
        }
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        CompoundTag tag = super.getUpdateTag(registries);
        // Reuses the saved fields, filter and quantities, for the client copy, then adds the
        // statuses.
        saveAdditional(tag, registries);
        // Sync slot status to the client
        byte[] statuses = new byte[FILTER_SLOTS];
        // Each status (0 to 3) fits in one byte.
        for (int i = 0; i < FILTER_SLOTS; i++) statuses[i] = (byte) slotStatus[i];
        tag.putByteArray("SlotStatuses", statuses);
        return tag;
    }

    @Override
    public ClientboundBlockEntityDataPacket getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    public void drops(Level level, BlockPos pos) {
    }
}
