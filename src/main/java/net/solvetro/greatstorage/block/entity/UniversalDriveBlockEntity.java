/*
 * Block entity for a drive with eight disk slots that sits on a storage network as a node and
 * offers its disks to that network as separate storage providers, one for each disk kind. A disk
 * placed in a slot on the server gets a random UUID if it has none, and that id links the stack to
 * a record kept by a per-level disk manager. The network sets itself through setNetwork, and the
 * drive mirrors whether that network is active into the block's ACTIVE property. Every 20 ticks
 * the server copies usage and type counts from the disk records onto the stacks and sends a block
 * update; the inventory travels under "Inventory" in both saves and update packets. Checks for the
 * optional mod disk classes catch NoClassDefFoundError, so the drive still works when those
 * classes cannot be loaded.
 */
package net.solvetro.greatstorage.block.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.solvetro.greatstorage.api.network.INetwork;
import net.solvetro.greatstorage.api.network.INetworkNode;
import net.solvetro.greatstorage.api.storage.IStorageProvider;
import net.solvetro.greatstorage.api.storage.IStorageProviderSource;
import net.solvetro.greatstorage.block.UniversalDriveBlock;
import net.solvetro.greatstorage.compat.arsnouveau.item.SourceDiskItem;
import net.solvetro.greatstorage.compat.arsnouveau.storage.ISourceStorageProvider;
import net.solvetro.greatstorage.compat.arsnouveau.storage.SourceDiskManager;
import net.solvetro.greatstorage.compat.arsnouveau.storage.SourceDiskStorageProvider;
import net.solvetro.greatstorage.compat.arsnouveau.storage.SourceStorageDisk;
import net.solvetro.greatstorage.compat.mekanism.item.ChemicalDiskItem;
import net.solvetro.greatstorage.compat.mekanism.storage.ChemicalDiskManager;
import net.solvetro.greatstorage.compat.mekanism.storage.ChemicalDiskStorageProvider;
import net.solvetro.greatstorage.compat.mekanism.storage.ChemicalStorageDisk;
import net.solvetro.greatstorage.config.GreatStorageConfig;
import net.solvetro.greatstorage.init.GreatStorageModBlockEntities;
import net.solvetro.greatstorage.item.FluidDiskItem;
import net.solvetro.greatstorage.item.StorageDiskItem;
import net.solvetro.greatstorage.network.Network;
import net.solvetro.greatstorage.network.NetworkManager;
import net.solvetro.greatstorage.storage.DiskStorageProvider;
import net.solvetro.greatstorage.storage.FluidDiskStorageProvider;
import net.solvetro.greatstorage.storage.disk.FluidDiskManager;
import net.solvetro.greatstorage.storage.disk.FluidStorageDisk;
import net.solvetro.greatstorage.storage.disk.StorageDisk;
import net.solvetro.greatstorage.storage.disk.StorageDiskManager;
import net.solvetro.greatstorage.world.inventory.UniversalDriveMenu;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Containers;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.ItemStackHandler;

public class UniversalDriveBlockEntity extends BlockEntity implements INetworkNode, IStorageProviderSource, MenuProvider {

    /**
     * Slot count shared by the backing inventory, by every FilteredDiskHandler view and by the
     * stat sync loop.
     */
    private static final int DISK_SLOTS = 8;

    private INetwork network;
    /**
     * Set only through markRemoving; once true, setRemoved no longer detaches from the network and
     * syncActiveState stops writing block states.
     */
    private boolean removing = false;
    /**
     * Counts server ticks passed to tick; only multiples of 20 trigger a stat sync.
     */
    private int tickCount = 0;

    /**
     * Single backing inventory; each storage provider reads it through its own FilteredDiskHandler
     * rather than owning a copy.
     */
    private final ItemStackHandler itemHandler = new ItemStackHandler(DISK_SLOTS) {
        @Override
        protected void onContentsChanged(int slot) {
            // Ids are assigned only on the server, so a disk that has never been in a server-side
            // drive slot may still carry no id.
            if (level != null && !level.isClientSide) {
                var stack = getStackInSlot(slot);
                if (!stack.isEmpty()) {
                    UUID id = getDiskId(stack);
                    if (id == null) {
                        setDiskId(stack, UUID.randomUUID());
                    }
                }
            }
            // setChanged marks the entity for saving; the block update with flag 2 makes clients
            // fetch getUpdateTag, which carries the whole inventory.
            setChanged();
            if (level != null && !level.isClientSide) {
                level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 2);
            }
        }

        @Override
        public boolean isItemValid(int slot, ItemStack stack) {
            // Accepts any of the four disk kinds here; sorting by kind happens later in
            // FilteredDiskHandler.
            return isAnyDiskItem(stack);
        }
    };

    public UniversalDriveBlockEntity(BlockPos pos, BlockState blockState) {
        super(GreatStorageModBlockEntities.UNIVERSAL_DRIVE.get(), pos, blockState);
    }

    /**
     * Empty stacks are rejected first. The core item and fluid disks are checked directly, and
     * each optional mod class is checked inside its own try, so a class that cannot be loaded
     * counts as "not that kind".
     */
    public static boolean isAnyDiskItem(ItemStack stack) {
        if (stack.isEmpty()) return false;
        if (stack.getItem() instanceof StorageDiskItem) return true;
        if (stack.getItem() instanceof FluidDiskItem) return true;
        try {
            if (stack.getItem() instanceof ChemicalDiskItem) return true;
        } catch (NoClassDefFoundError ignored) {
        }
        try {
            if (stack.getItem() instanceof SourceDiskItem) return true;
        } catch (NoClassDefFoundError ignored) {
        }
        return false;
    }

    @Nullable
    public static UUID getDiskId(ItemStack stack) {
        if (stack.getItem() instanceof StorageDiskItem) return StorageDiskItem.getDiskId(stack);
        if (stack.getItem() instanceof FluidDiskItem) return FluidDiskItem.getDiskId(stack);
        try {
            if (stack.getItem() instanceof ChemicalDiskItem) return ChemicalDiskItem.getDiskId(stack);
        } catch (NoClassDefFoundError ignored) {
        }
        try {
            if (stack.getItem() instanceof SourceDiskItem) return SourceDiskItem.getDiskId(stack);
        } catch (NoClassDefFoundError ignored) {
        }
        return null;
    }

    /**
     * Stacks that are not disks are left untouched without error; for chemical disks the early
     * return skips the source-disk check.
     */
    public static void setDiskId(ItemStack stack, UUID id) {
        if (stack.getItem() instanceof StorageDiskItem) {
            StorageDiskItem.setDiskId(stack, id);
        } else if (stack.getItem() instanceof FluidDiskItem) {
            FluidDiskItem.setDiskId(stack, id);
        } else {
            try {
                if (stack.getItem() instanceof ChemicalDiskItem) {
                    ChemicalDiskItem.setDiskId(stack, id);
                    return;
                }
            } catch (NoClassDefFoundError ignored) {
            }
            try {
                if (stack.getItem() instanceof SourceDiskItem) {
                    SourceDiskItem.setDiskId(stack, id);
                }
            } catch (NoClassDefFoundError ignored) {
            }
        }
    }

    /**
     * Lets a caller flag the entity before removal so that setRemoved and syncActiveState skip
     * their network and block-state work.
     */
    public void markRemoving() {
        this.removing = true;
    }

    @Override
    public void onLoad() {
        super.onLoad();
        // Runs on the server only, and only while this drive has no network yet.
        if (level == null || level.isClientSide || network != null)
            return;
        // Neighbours are scanned in Direction.values() order; the first one that already has a
        // network is handed to NetworkManager.splitNetwork and the scan stops, so at most one
        // neighbour's network is passed on.
        for (var dir : Direction.values()) {
            var neighbor = level.getBlockEntity(worldPosition.relative(dir));
            if (neighbor instanceof INetworkNode node && node.getNetwork() != null) {
                NetworkManager.get().splitNetwork(level, node.getNetwork());
                return;
            }
        }
    }

    @Override
    public void setRemoved() {
        // Detaches from the network only when the entity is not flagged as removing and the
        // network is the concrete Network class.
        if (!removing && network instanceof Network net) {
            net.removeNode(this);
        }
        super.setRemoved();
    }

    public void drops() {
        // Copies the eight slots into a SimpleContainer so Containers.dropContents can spill them
        // at the drive's position.
        SimpleContainer inventory = new SimpleContainer(itemHandler.getSlots());
        for (int i = 0; i < itemHandler.getSlots(); i++) {
            inventory.setItem(i, itemHandler.getStackInSlot(i));
        }
        Containers.dropContents(this.level, this.worldPosition, inventory);
    }

    @Override
    public BlockPos getNodePos() {
        return worldPosition;
    }

    @Override
    public Level getNodeLevel() {
        return level;
    }

    @Override
    @Nullable
    public INetwork getNetwork() {
        return network;
    }

    @Override
    public void setNetwork(@Nullable INetwork network) {
        this.network = network;
        // Joining or leaving a network may change whether the drive should show as active.
        syncActiveState();
    }

    @Override
    public void onNetworkStateChanged(boolean active) {
        syncActiveState();
    }

    private void syncActiveState() {
        if (level == null || level.isClientSide || removing)
            return;
        // No network counts as inactive. For example, setNetwork(null) sets ACTIVE to false
        // whenever it was true.
        boolean active = network != null && network.isActive();
        BlockState state = getBlockState();
        // Writes the block state only when ACTIVE actually differs, which avoids a block update on
        // every network notification.
        if (state.getValue(UniversalDriveBlock.ACTIVE) != active) {
            level.setBlock(worldPosition, state.setValue(UniversalDriveBlock.ACTIVE, active), 2);
        }
    }

    @Override
    public int getEnergyUsage() {
        // Read from config on each call, so a changed config value applies without reloading the
        // block.
        return GreatStorageConfig.universalDriveEnergy.get();
    }

    // --- IStorageProviderSource implementation ---

    @Override
    public Collection<IStorageProvider<?>> getStorageProviders() {
        // Builds new provider objects on each call, and none are returned on the client. Item and
        // fluid providers are always present; the chemical one is added only when the "mekanism"
        // mod is loaded. Source disks are not part of this list and come from
        // createSourceProvider.
        if (level == null || level.isClientSide)
            return Collections.emptyList();
        if (!(level instanceof ServerLevel serverLevel))
            return Collections.emptyList();

        List<IStorageProvider<?>> providers = new ArrayList<>();
        // With three item disks and two fluid disks loaded, the item provider sees three filled
        // slots and five empty ones, and the fluid provider sees two filled and six empty.
        providers.add(new DiskStorageProvider(new FilteredDiskHandler(StorageDiskItem.class), serverLevel));
        providers.add(new FluidDiskStorageProvider(new FilteredDiskHandler(FluidDiskItem.class), serverLevel));
        try {
            if (ModList.get().isLoaded("mekanism")) {
                providers.add(new ChemicalDiskStorageProvider(new FilteredDiskHandler(ChemicalDiskItem.class), serverLevel));
            }
        } catch (NoClassDefFoundError ignored) {
        }
        return providers;
    }

    @Nullable
    public ISourceStorageProvider createSourceProvider() {
        // Returns null on the client and when the "ars_nouveau" mod is not loaded.
        if (!(level instanceof ServerLevel serverLevel))
            return null;
        try {
            if (ModList.get().isLoaded("ars_nouveau")) {
                return new SourceDiskStorageProvider(new FilteredDiskHandler(SourceDiskItem.class), serverLevel);
            }
        } catch (NoClassDefFoundError ignored) {
        }
        return null;
    }

    /**
     * Wraps the shared ItemStackHandler to only expose slots containing
     * specific disk types, so each storage provider only sees its own disks.
     */
    private class FilteredDiskHandler implements IItemHandler {

        /**
         * Item class a slot must hold to be visible through this view.
         */
        private final Class<?> diskClass;

        FilteredDiskHandler(Class<?> diskClass) {
            this.diskClass = diskClass;
        }

        @Override
        public int getSlots() {
            // Reports all eight slots and hides the stacks of other kinds as empty, so slot
            // indices match the backing inventory one to one.
            return DISK_SLOTS;
        }

        @Override
        public ItemStack getStackInSlot(int slot) {
            ItemStack stack = itemHandler.getStackInSlot(slot);
            return diskClass.isInstance(stack.getItem()) ? stack : ItemStack.EMPTY;
        }

        @Override
        public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
            return itemHandler.insertItem(slot, stack, simulate);
        }

        @Override
        public ItemStack extractItem(int slot, int amount, boolean simulate) {
            return itemHandler.extractItem(slot, amount, simulate);
        }

        @Override
        public int getSlotLimit(int slot) {
            // Each slot holds at most one disk.
            return 1;
        }

        @Override
        public boolean isItemValid(int slot, ItemStack stack) {
            return diskClass.isInstance(stack.getItem());
        }
    }

    // --- NBT ---

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider provider) {
        // Carries only the inventory, with none of the base block entity data, since the inventory
        // is all a client needs here.
        CompoundTag tag = new CompoundTag();
        tag.put("Inventory", itemHandler.serializeNBT(provider));
        return tag;
    }

    @Override
    public net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket getUpdatePacket() {
        // The packet is built from getUpdateTag, so client updates contain the inventory and
        // nothing else.
        return net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket.create(this);
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider provider) {
        super.saveAdditional(tag, provider);
        // Uses the same "Inventory" key as getUpdateTag, so save data and update packets have the
        // same layout.
        tag.put("Inventory", itemHandler.serializeNBT(provider));
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider provider) {
        super.loadAdditional(tag, provider);
        itemHandler.deserializeNBT(provider, tag.getCompound("Inventory"));
    }

    @Override
    public Component getDisplayName() {
        return Component.translatable("block.great_storage.universal_drive");
    }

    @Nullable
    @Override
    public net.minecraft.world.inventory.AbstractContainerMenu createMenu(int id, Inventory playerInventory, Player player) {
        // The menu gets this entity directly, so it works on the live inventory.
        return new UniversalDriveMenu(id, playerInventory, this);
    }

    public IItemHandler getItemHandler() {
        return itemHandler;
    }

    public ItemStack getDiskStack(int slot) {
        // Returns the live stack from the backing inventory, not a copy made here.
        return itemHandler.getStackInSlot(slot);
    }

    /**
     * Static so it can serve as a block ticker; the counter lives on the entity. With 20 ticks per
     * second, syncs happen at counts 20, 40, 60 and so on.
     */
    public static void tick(Level level, BlockPos pos, BlockState state, UniversalDriveBlockEntity be) {
        be.tickCount++;
        // Sync disk stats every second (20 ticks)
        if (be.tickCount % 20 != 0) return;

        be.syncDiskStats();
    }

    /**
     * Does nothing outside a ServerLevel. The |= keeps going through every slot after the first
     * change, so all stale stacks are updated and only one block update is sent at the end.
     */
    private void syncDiskStats() {
        if (!(level instanceof ServerLevel serverLevel)) return;
        boolean changed = false;

        for (int i = 0; i < DISK_SLOTS; i++) {
            var stack = itemHandler.getStackInSlot(i);
            if (stack.isEmpty()) continue;

            if (stack.getItem() instanceof StorageDiskItem) {
                changed |= syncItemDiskStat(serverLevel, stack);
            } else if (stack.getItem() instanceof FluidDiskItem) {
                changed |= syncFluidDiskStat(serverLevel, stack);
            } else {
                changed |= syncModdedDiskStat(serverLevel, stack);
            }
        }

        if (changed) {
            setChanged();
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 2);
        }
    }

    /**
     * Returns false when the stack has no id or the manager has no record for it. Otherwise it
     * copies the used amount, then the type count and type limit as one pair, and reports whether
     * any value on the stack changed.
     */
    private boolean syncItemDiskStat(ServerLevel sl, ItemStack stack) {
        UUID id = StorageDiskItem.getDiskId(stack);
        if (id == null) return false;
        StorageDisk disk = StorageDiskManager.get(sl).get(id);
        if (disk == null) return false;
        boolean changed = false;
        long newUsed = disk.getUsed();
        if (StorageDiskItem.getDiskUsed(stack) != newUsed) {
            StorageDiskItem.setDiskUsed(stack, newUsed);
            changed = true;
        }
        int types = disk.getTypeCount();
        int typeLimit = disk.getTypeLimit();
        if (StorageDiskItem.getDiskTypes(stack) != types || StorageDiskItem.getDiskTypeLimit(stack) != typeLimit) {
            StorageDiskItem.setDiskTypes(stack, types, typeLimit);
            changed = true;
        }
        return changed;
    }

    /**
     * Mirrors syncItemDiskStat against the fluid disk manager and fluid stack data.
     */
    private boolean syncFluidDiskStat(ServerLevel sl, ItemStack stack) {
        UUID id = FluidDiskItem.getDiskId(stack);
        if (id == null) return false;
        FluidStorageDisk disk = FluidDiskManager.get(sl).get(id);
        if (disk == null) return false;
        boolean changed = false;
        long newUsed = disk.getUsed();
        if (FluidDiskItem.getDiskUsed(stack) != newUsed) {
            FluidDiskItem.setDiskUsed(stack, newUsed);
            changed = true;
        }
        int types = disk.getTypeCount();
        int typeLimit = disk.getTypeLimit();
        if (FluidDiskItem.getDiskTypes(stack) != types || FluidDiskItem.getDiskTypeLimit(stack) != typeLimit) {
            FluidDiskItem.setDiskTypes(stack, types, typeLimit);
            changed = true;
        }
        return changed;
    }

    /**
     * Chemical disks are tried first and source disks second, each guarded separately so one
     * missing class does not block the other. A stack matching neither returns false.
     */
    private boolean syncModdedDiskStat(ServerLevel sl, ItemStack stack) {
        try {
            if (stack.getItem() instanceof ChemicalDiskItem) {
                UUID id = ChemicalDiskItem.getDiskId(stack);
                if (id == null) return false;
                ChemicalDiskManager mgr = ChemicalDiskManager.get(sl);
                ChemicalStorageDisk disk = mgr.get(id);
                if (disk == null) return false;
                long newUsed = disk.getUsed();
                boolean changed = false;
                if (ChemicalDiskItem.getDiskUsed(stack) != newUsed) {
                    ChemicalDiskItem.setDiskUsed(stack, newUsed);
                    changed = true;
                }
                int types = disk.getTypeCount();
                int typeLimit = disk.getTypeLimit();
                if (ChemicalDiskItem.getDiskTypes(stack) != types || ChemicalDiskItem.getDiskTypeLimit(stack) != typeLimit) {
                    ChemicalDiskItem.setDiskTypes(stack, types, typeLimit);
                    changed = true;
                }
                return changed;
            }
        } catch (NoClassDefFoundError ignored) {
        }
        try {
            // Source disks keep only a used amount on the stack, with no type count or type limit.
            if (stack.getItem() instanceof SourceDiskItem) {
                UUID id = SourceDiskItem.getDiskId(stack);
                if (id == null) return false;
                SourceDiskManager mgr = SourceDiskManager.get(sl);
                SourceStorageDisk disk = mgr.get(id);
                if (disk == null) return false;
                // For source disks the stored amount is what is written to the stack as used.
                long newUsed = disk.getStored();
                if (SourceDiskItem.getDiskUsed(stack) != newUsed) {
                    SourceDiskItem.setDiskUsed(stack, newUsed);
                    return true;
                }
            }
        } catch (NoClassDefFoundError ignored) {
        }
        return false;
    }
}
