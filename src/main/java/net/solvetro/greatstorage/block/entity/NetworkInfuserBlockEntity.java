/*
 * Runs a single-machine crafting process as a node on a storage network. It holds three one-slot
 * handlers: input, catalyst and output. On each network tick it picks one of two recipes: a
 * crystal turns into a core, or a disk plus a larger storage part turns into a larger disk that
 * keeps the old disk's metadata. Each working tick draws energy from the network, and progress
 * counts up to a process time that shortens as the network's energy fill and stored item count
 * grow. The `network` field is set through `setNetwork`, and the `removing` flag silences ticking
 * and state updates once removal starts. Slots and progress are saved to NBT and sent to clients
 * in block updates.
 */
package net.solvetro.greatstorage.block.entity;

import java.util.UUID;

import javax.annotation.Nullable;

import net.solvetro.greatstorage.api.network.INetwork;
import net.solvetro.greatstorage.api.network.INetworkNode;
import net.solvetro.greatstorage.api.storage.StorageStack;
import net.solvetro.greatstorage.block.NetworkInfuserBlock;
import net.solvetro.greatstorage.config.GreatStorageConfig;
import net.solvetro.greatstorage.init.GreatStorageModBlockEntities;
import net.solvetro.greatstorage.init.GreatStorageModItems;
import net.solvetro.greatstorage.item.FluidDiskItem;
import net.solvetro.greatstorage.item.StorageDiskItem;
import net.solvetro.greatstorage.network.Network;
import net.solvetro.greatstorage.network.NetworkManager;
import net.solvetro.greatstorage.storage.channel.ItemStorageChannel;
import net.solvetro.greatstorage.storage.channel.ItemStorageKey;
import net.solvetro.greatstorage.world.inventory.NetworkInfuserMenu;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.Containers;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.items.ItemStackHandler;

public class NetworkInfuserBlockEntity extends BlockEntity implements INetworkNode, MenuProvider {

    /**
     * Ticks of progress needed when there is no network, and the upper bound for
     * `calculateProcessTime`.
     */
    private static final int BASE_PROCESS_TIME = 200;
    /**
     * Energy taken from the network on every tick that progress advances; if the network cannot
     * supply it, progress stalls but is kept.
     */
    private static final int ENERGY_PER_TICK = 40;

    @Nullable
    private INetwork network;
    /**
     * Set by `setRemoved` or `markRemoving` and never cleared; once true, ticks, `setNetwork` and
     * ACTIVE state updates are all ignored.
     */
    private boolean removing = false;

    private int processProgress = 0;
    /**
     * Recomputed on every working tick, so speed follows the network's current state; it is saved
     * to NBT so clients receive it along with progress.
     */
    private int processTime = BASE_PROCESS_TIME;

    /**
     * Accepts crystals or disks; `isItemValid` is only checked on insertion, while the tick writes
     * through `setStackInSlot`, which does not check it.
     */
    private final ItemStackHandler inputHandler = new ItemStackHandler(1) {
        @Override
        public boolean isItemValid(int slot, ItemStack stack) {
            return isValidInput(stack) || isDisk(stack);
        }

        @Override
        protected void onContentsChanged(int slot) {
            // Marks the block entity dirty so the changed slot is saved.
            setChanged();
        }
    };

    /**
     * Accepts any item or fluid storage part; whether a part actually upgrades the disk in the
     * input slot is decided later by `getDiskUpgradeOutput`.
     */
    private final ItemStackHandler catalystHandler = new ItemStackHandler(1) {
        @Override
        public boolean isItemValid(int slot, ItemStack stack) {
            return isStoragePart(stack);
        }

        @Override
        protected void onContentsChanged(int slot) {
            setChanged();
        }
    };

    /**
     * Rejects every insertion, so outside callers can only extract; the tick fills this slot
     * through `setStackInSlot`, which skips this check.
     */
    private final ItemStackHandler outputHandler = new ItemStackHandler(1) {
        @Override
        public boolean isItemValid(int slot, ItemStack stack) {
            return false;
        }

        @Override
        protected void onContentsChanged(int slot) {
            setChanged();
        }
    };

    public NetworkInfuserBlockEntity(BlockPos pos, BlockState state) {
        super(GreatStorageModBlockEntities.NETWORK_INFUSER.get(), pos, state);
    }

    private static boolean isValidInput(ItemStack stack) {
        Item item = stack.getItem();
        return item == GreatStorageModItems.IGNE_CRYSTAL.get() ||
                item == GreatStorageModItems.GLACIAL_CRYSTAL.get() ||
                item == GreatStorageModItems.RESONANT_CRYSTAL.get();
    }

    private static boolean isDisk(ItemStack stack) {
        return stack.getItem() instanceof StorageDiskItem || stack.getItem() instanceof FluidDiskItem;
    }

    private static boolean isStoragePart(ItemStack stack) {
        Item item = stack.getItem();
        return item == GreatStorageModItems.ITEM_STORAGE_PART_1K.get() ||
                item == GreatStorageModItems.ITEM_STORAGE_PART_4K.get() ||
                item == GreatStorageModItems.ITEM_STORAGE_PART_16K.get() ||
                item == GreatStorageModItems.ITEM_STORAGE_PART_64K.get() ||
                item == GreatStorageModItems.FLUID_STORAGE_PART_64B.get() ||
                item == GreatStorageModItems.FLUID_STORAGE_PART_256B.get() ||
                item == GreatStorageModItems.FLUID_STORAGE_PART_1024B.get() ||
                item == GreatStorageModItems.FLUID_STORAGE_PART_4096B.get();
    }

    /**
     * Maps one crystal to one core; anything else, disks included, gives EMPTY, which makes the
     * tick reset progress and idle.
     */
    private ItemStack getRecipeOutput(ItemStack input) {
        if (input.is(GreatStorageModItems.IGNE_CRYSTAL.get())) {
            return new ItemStack(GreatStorageModItems.ENERGY_CORE.get());
        } else if (input.is(GreatStorageModItems.GLACIAL_CRYSTAL.get())) {
            return new ItemStack(GreatStorageModItems.STORAGE_CORE.get());
        } else if (input.is(GreatStorageModItems.RESONANT_CRYSTAL.get())) {
            return new ItemStack(GreatStorageModItems.NETWORK_CORE.get());
        }
        return ItemStack.EMPTY;
    }

    /**
     * Only upgrades to a strictly larger tier of the same kind. For example, a 4K disk with a 16K
     * part gives a 16K disk, while a 16K disk with a 4K part, or an item disk with a fluid part,
     * gives EMPTY. The 64K and 4096B disks have no entry, so they never upgrade.
     */
    private ItemStack getDiskUpgradeOutput(ItemStack disk, ItemStack part) {
        if (disk.isEmpty() || part.isEmpty()) {
            return ItemStack.EMPTY;
        }

        Item diskItem = disk.getItem();
        Item partItem = part.getItem();

        // Item disk upgrades
        if (diskItem instanceof StorageDiskItem) {
            if (diskItem == GreatStorageModItems.STORAGE_DISK_1K.get()) {
                if (partItem == GreatStorageModItems.ITEM_STORAGE_PART_4K.get()) {
                    return new ItemStack(GreatStorageModItems.STORAGE_DISK_4K.get());
                } else if (partItem == GreatStorageModItems.ITEM_STORAGE_PART_16K.get()) {
                    return new ItemStack(GreatStorageModItems.STORAGE_DISK_16K.get());
                } else if (partItem == GreatStorageModItems.ITEM_STORAGE_PART_64K.get()) {
                    return new ItemStack(GreatStorageModItems.STORAGE_DISK_64K.get());
                }
            } else if (diskItem == GreatStorageModItems.STORAGE_DISK_4K.get()) {
                if (partItem == GreatStorageModItems.ITEM_STORAGE_PART_16K.get()) {
                    return new ItemStack(GreatStorageModItems.STORAGE_DISK_16K.get());
                } else if (partItem == GreatStorageModItems.ITEM_STORAGE_PART_64K.get()) {
                    return new ItemStack(GreatStorageModItems.STORAGE_DISK_64K.get());
                }
            } else if (diskItem == GreatStorageModItems.STORAGE_DISK_16K.get()) {
                if (partItem == GreatStorageModItems.ITEM_STORAGE_PART_64K.get()) {
                    return new ItemStack(GreatStorageModItems.STORAGE_DISK_64K.get());
                }
            }
        }

        // Fluid disk upgrades
        if (diskItem instanceof FluidDiskItem) {
            if (diskItem == GreatStorageModItems.FLUID_DISK_64B.get()) {
                if (partItem == GreatStorageModItems.FLUID_STORAGE_PART_256B.get()) {
                    return new ItemStack(GreatStorageModItems.FLUID_DISK_256B.get());
                } else if (partItem == GreatStorageModItems.FLUID_STORAGE_PART_1024B.get()) {
                    return new ItemStack(GreatStorageModItems.FLUID_DISK_1024B.get());
                } else if (partItem == GreatStorageModItems.FLUID_STORAGE_PART_4096B.get()) {
                    return new ItemStack(GreatStorageModItems.FLUID_DISK_4096B.get());
                }
            } else if (diskItem == GreatStorageModItems.FLUID_DISK_256B.get()) {
                if (partItem == GreatStorageModItems.FLUID_STORAGE_PART_1024B.get()) {
                    return new ItemStack(GreatStorageModItems.FLUID_DISK_1024B.get());
                } else if (partItem == GreatStorageModItems.FLUID_STORAGE_PART_4096B.get()) {
                    return new ItemStack(GreatStorageModItems.FLUID_DISK_4096B.get());
                }
            } else if (diskItem == GreatStorageModItems.FLUID_DISK_1024B.get()) {
                if (partItem == GreatStorageModItems.FLUID_STORAGE_PART_4096B.get()) {
                    return new ItemStack(GreatStorageModItems.FLUID_DISK_4096B.get());
                }
            }
        }

        return ItemStack.EMPTY;
    }

    /**
     * Averages two 0..1 factors and scales the result by 0.75. For example, energy half full (0.5)
     * and 5000 stored items (0.5) give a boost of 0.375, so 200 * 0.625 = 125 ticks. The boost
     * tops out at 0.75, which gives 50 ticks; a capacity of 0 counts as an empty energy factor.
     */
    private int calculateProcessTime() {
        if (network == null) {
            return BASE_PROCESS_TIME;
        }

        int stored = network.getEnergy().getStored();
        int max = network.getEnergy().getCapacity();
        double energyFactor = max > 0 ? (double) stored / max : 0;

        long totalItems = 0;
        // Sums every stored item stack on each call, and this runs on every working tick, so the
        // cost grows with the number of distinct stored entries; `long` keeps large totals from
        // overflowing.
        for (StorageStack<ItemStorageKey> stack : network.getStorage().getStored(ItemStorageChannel.INSTANCE)) {
            totalItems += stack.count();
        }
        double itemFactor = Math.min(1.0, totalItems / 10000.0);

        double speedBoost = ((energyFactor + itemFactor) / 2) * 0.75;

        // The cast truncates toward zero, and the result is never below 50 ticks.
        return Math.max(50, (int) (BASE_PROCESS_TIME * (1 - speedBoost)));
    }

    @Override
    public void onNetworkTick() {
        if (removing || level == null || level.isClientSide) {
            return;
        }

        // Without an active network, progress is discarded rather than paused; the ACTIVE flag
        // here is left to `setNetwork` and `onNetworkStateChanged`.
        if (network == null || !network.isActive()) {
            if (processProgress > 0) {
                processProgress = 0;
                setChanged();
            }
            return;
        }

        ItemStack input = inputHandler.getStackInSlot(0);
        ItemStack catalyst = catalystHandler.getStackInSlot(0);

        // Check if this is a disk upgrade
        boolean isDiskUpgrade = isDisk(input) && !catalyst.isEmpty();
        ItemStack output;

        if (isDiskUpgrade) {
            // Try disk upgrade recipe
            output = getDiskUpgradeOutput(input, catalyst);
        } else {
            // Try crystal recipe
            output = getRecipeOutput(input);
        }

        // An empty input or an invalid pairing resets progress, so swapping the input or catalyst
        // mid-process loses the accumulated ticks.
        if (input.isEmpty() || output.isEmpty()) {
            if (processProgress > 0) {
                processProgress = 0;
                setChanged();
            }
            updateActiveState(false);
            return;
        }

        // A disk upgrade needs an empty output slot. A crystal recipe may stack onto a matching
        // output only while it is below its max stack size.
        ItemStack currentOutput = outputHandler.getStackInSlot(0);
        if (!currentOutput.isEmpty()) {
            if (isDiskUpgrade) {
                // Disk upgrades can't stack with other items
                updateActiveState(false);
                return;
            } else if (!ItemStack.isSameItemSameComponents(currentOutput, output) ||
                    currentOutput.getCount() >= currentOutput.getMaxStackSize()) {
                updateActiveState(false);
                return;
            }
        }

        // The energy check comes after the recipe checks and leaves progress untouched, unlike the
        // reset cases above.
        if (!network.getEnergy().canUse(ENERGY_PER_TICK)) {
            updateActiveState(false);
            return;
        }

        network.getEnergy().use(ENERGY_PER_TICK);
        // Process time is recomputed before the increment and compared with `>=`, so if the
        // network grows and the time drops below the current progress, the craft finishes on this
        // tick.
        processTime = calculateProcessTime();
        processProgress++;
        updateActiveState(true);

        if (processProgress >= processTime) {
            if (isDiskUpgrade) {
                // For disk upgrades, create the new disk in output slot
                ItemStack resultDisk = output.copy();

                // Transfer contents from old disk to new disk
                UUID diskId = null;
                // Carries the old disk's id (only when non-null), used amount, types and type
                // limit over onto the new stack through the matching item class.
                if (input.getItem() instanceof StorageDiskItem) {
                    diskId = StorageDiskItem.getDiskId(input);
                    if (diskId != null) {
                        StorageDiskItem.setDiskId(resultDisk, diskId);
                    }
                    // Copy disk usage and type info
                    StorageDiskItem.setDiskUsed(resultDisk, StorageDiskItem.getDiskUsed(input));
                    StorageDiskItem.setDiskTypes(resultDisk, StorageDiskItem.getDiskTypes(input), StorageDiskItem.getDiskTypeLimit(input));
                } else if (input.getItem() instanceof FluidDiskItem) {
                    diskId = FluidDiskItem.getDiskId(input);
                    if (diskId != null) {
                        FluidDiskItem.setDiskId(resultDisk, diskId);
                    }
                    // Copy disk usage and type info
                    FluidDiskItem.setDiskUsed(resultDisk, FluidDiskItem.getDiskUsed(input));
                    FluidDiskItem.setDiskTypes(resultDisk, FluidDiskItem.getDiskTypes(input), FluidDiskItem.getDiskTypeLimit(input));
                }

                // Consume both items (old disk and part)
                inputHandler.setStackInSlot(0, ItemStack.EMPTY);
                // `shrink` changes the slot's own stack in place without firing
                // `onContentsChanged`; the later `setStackInSlot` and `setChanged` calls cover the
                // slot update and saving. The input slot, by contrast, is cleared whole.
                catalyst.shrink(1);
                if (catalyst.isEmpty()) {
                    catalystHandler.setStackInSlot(0, ItemStack.EMPTY);
                }

                // Place new disk in output (always place in empty output slot)
                outputHandler.setStackInSlot(0, resultDisk);
            } else {
                // For crystal recipes, just consume input
                input.shrink(1);
                if (input.isEmpty()) {
                    inputHandler.setStackInSlot(0, ItemStack.EMPTY);
                }
                // Add to output
                if (currentOutput.isEmpty()) {
                    outputHandler.setStackInSlot(0, output.copy());
                } else {
                    // Grows the slot's stack in place; the max-stack check above guarantees there
                    // is room for one more.
                    currentOutput.grow(1);
                }
            }
            // Progress restarts from zero for the next item; the modulo check below then also
            // fires, so clients see the completion.
            processProgress = 0;
            setChanged();
        }

        // Every tenth progress value, and right after completion, marks the entity dirty and sends
        // a block update with flag 2, so client menus refresh progress without an update on every
        // tick.
        if (processProgress % 10 == 0) {
            setChanged();
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 2);
        }
    }

    /**
     * Writes the block state only when ACTIVE actually changes, which avoids a block update every
     * tick; blocks without the ACTIVE property are left alone.
     */
    private void updateActiveState(boolean active) {
        if (level == null || level.isClientSide || removing) {
            return;
        }
        BlockState state = getBlockState();
        if (state.hasProperty(NetworkInfuserBlock.ACTIVE)) {
            boolean currentlyActive = state.getValue(NetworkInfuserBlock.ACTIVE);
            if (currentlyActive != active) {
                // Flag 2 sends the change to clients without notifying neighbouring blocks.
                level.setBlock(worldPosition, state.setValue(NetworkInfuserBlock.ACTIVE, active), 2);
            }
        }
    }

    public ItemStackHandler getInputHandler() {
        return inputHandler;
    }

    public ItemStackHandler getCatalystHandler() {
        return catalystHandler;
    }

    public ItemStackHandler getOutputHandler() {
        return outputHandler;
    }

    /**
     * Progress and process time are exposed together so a menu can compute the fraction done.
     */
    public int getProcessProgress() {
        return processProgress;
    }

    public int getProcessTime() {
        return processTime;
    }

    /**
     * On the server, an infuser loaded with no network finds the first neighbouring node that has
     * a network and calls `splitNetwork` on that network; only the first such neighbour is used.
     */
    @Override
    public void onLoad() {
        super.onLoad();
        if (level == null || level.isClientSide) {
            return;
        }
        if (network == null) {
            for (Direction dir : Direction.values()) {
                BlockEntity neighbor = level.getBlockEntity(worldPosition.relative(dir));
                if (neighbor instanceof INetworkNode node && node.getNetwork() != null) {
                    NetworkManager.get().splitNetwork(level, node.getNetwork());
                    break;
                }
            }
        }
    }

    @Override
    public BlockPos getNodePos() {
        return worldPosition;
    }

    @Override
    public Level getNodeLevel() {
        return level;
    }

    @Nullable
    @Override
    public INetwork getNetwork() {
        return network;
    }

    /**
     * Stores the network even when it is null. ACTIVE is cleared when the network is missing or
     * inactive, or when the input slot is empty; it is never set to true here, which is left to
     * the next working tick.
     */
    @Override
    public void setNetwork(@Nullable INetwork network) {
        if (removing) {
            return;
        }
        this.network = network;
        if (level != null && !level.isClientSide) {
            boolean active = network != null && network.isActive();
            if (!active || inputHandler.getStackInSlot(0).isEmpty()) {
                updateActiveState(false);
            }
        }
    }

    /**
     * Only deactivation is handled; after reactivation, ACTIVE comes back on at the next tick that
     * actually makes progress.
     */
    @Override
    public void onNetworkStateChanged(boolean activeValue) {
        if (removing || level == null || level.isClientSide) {
            return;
        }
        if (!activeValue) {
            updateActiveState(false);
        }
    }

    /**
     * The usage reported to the network comes from config and is separate from the
     * `ENERGY_PER_TICK` the tick draws itself.
     */
    @Override
    public int getEnergyUsage() {
        return GreatStorageConfig.networkInfuserEnergy.get();
    }

    @Override
    public void setRemoved() {
        // The flag is set before `removeNode` so that any callbacks into this node during removal,
        // such as `setNetwork`, are ignored; only a concrete `Network` is detached.
        this.removing = true;
        if (this.network instanceof Network net) {
            net.removeNode(this);
        }
        super.setRemoved();
    }

    /**
     * Sets the removing flag without detaching from the network or removing the block entity.
     */
    public void markRemoving() {
        this.removing = true;
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.put("Input", inputHandler.serializeNBT(registries));
        tag.put("Catalyst", catalystHandler.serializeNBT(registries));
        tag.put("Output", outputHandler.serializeNBT(registries));
        // Saves the progress and the current process time so a partially finished craft resumes
        // after reload.
        tag.putInt("Progress", processProgress);
        tag.putInt("ProcessTime", processTime);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // A slot is only overwritten when its key is present; missing Progress or ProcessTime keys
        // read as 0.
        if (tag.contains("Input")) {
            inputHandler.deserializeNBT(registries, tag.getCompound("Input"));
        }
        if (tag.contains("Catalyst")) {
            catalystHandler.deserializeNBT(registries, tag.getCompound("Catalyst"));
        }
        if (tag.contains("Output")) {
            outputHandler.deserializeNBT(registries, tag.getCompound("Output"));
        }
        processProgress = tag.getInt("Progress");
        processTime = tag.getInt("ProcessTime");
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        // Adds the full saved data to the update tag so clients receive slots and progress;
        // `getUpdatePacket` sends this tag through `ClientboundBlockEntityDataPacket.create`.
        CompoundTag tag = super.getUpdateTag(registries);
        saveAdditional(tag, registries);
        return tag;
    }

    @Override
    public ClientboundBlockEntityDataPacket getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    @Override
    public Component getDisplayName() {
        return Component.translatable("block.great_storage.network_infuser");
    }

    @Nullable
    @Override
    public AbstractContainerMenu createMenu(int containerId, Inventory playerInv, Player player) {
        return new NetworkInfuserMenu(containerId, playerInv, this);
    }

    /**
     * Gathers the three slot stacks into a temporary three-slot container so
     * `Containers.dropContents` can spawn them at pos; the handlers themselves are not cleared
     * here.
     */
    public void drops(Level level, BlockPos pos) {
        SimpleContainer inv = new SimpleContainer(3);
        inv.setItem(0, inputHandler.getStackInSlot(0));
        inv.setItem(1, catalystHandler.getStackInSlot(0));
        inv.setItem(2, outputHandler.getStackInSlot(0));
        Containers.dropContents(level, pos, inv);
    }
}
