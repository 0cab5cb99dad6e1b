/*
 * Runs one synthesis cycle at a time. Each server tick, serverTick checks the slots and pays a
 * fixed energy cost through drawEnergy, then advances progress. When a cycle completes it consumes
 * the inputs, fills the output, and may call tryAutoReseed to rebuild the seed. The ACTIVE block
 * state follows whether the last tick ran. The removing flag, set by markRemoving or setRemoved,
 * stops ticking, state writes and network reassignment once teardown starts.
 */
package net.solvetro.greatstorage.block.entity;

import javax.annotation.Nullable;

import net.solvetro.greatstorage.api.network.INetwork;
import net.solvetro.greatstorage.api.network.INetworkNode;
import net.solvetro.greatstorage.block.ResoniteSynthesizerBlock;
import net.solvetro.greatstorage.config.GreatStorageConfig;
import net.solvetro.greatstorage.init.GreatStorageModBlockEntities;
import net.solvetro.greatstorage.init.GreatStorageModItems;
import net.solvetro.greatstorage.network.Network;
import net.solvetro.greatstorage.network.NetworkManager;
import net.solvetro.greatstorage.world.inventory.ResoniteSynthesizerMenu;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.Containers;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.energy.EnergyStorage;
import net.neoforged.neoforge.energy.IEnergyStorage;
import net.neoforged.neoforge.items.ItemStackHandler;

/**
 * Resonite Synthesizer - synthesizes Raw Synthetic Resonite from a Resonite
 * Seed and Deepslate. Quartz is used to re-create a seed when auto-reseed is
 * enabled. Power comes from the internal buffer first, then from the
 * connected network.
 */
public class ResoniteSynthesizerBlockEntity extends BlockEntity implements INetworkNode, MenuProvider {

    /**
     * Slot indices into inventory. OUTPUT_SLOT falls to the default branch of isItemValid, so
     * nothing can be inserted there through the handler. serverTick fills it with setStackInSlot,
     * which does not consult isItemValid.
     */
    public static final int SEED_SLOT = 0;
    public static final int DEEPSLATE_SLOT = 1;
    public static final int QUARTZ_SLOT = 2;
    public static final int OUTPUT_SLOT = 3;

    @Nullable
    private INetwork network;
    private boolean removing = false;
    /**
     * progress counts the paid ticks of the current cycle and drops to 0 whenever a tick cannot
     * run. processTime is refreshed from config only on running ticks and is never saved, so it
     * reads 0 after a load until the first running tick.
     */
    private int progress = 0;
    private int processTime = 0;

    private final ItemStackHandler inventory = new ItemStackHandler(4) {
        @Override
        public boolean isItemValid(int slot, ItemStack stack) {
            return switch (slot) {
                case SEED_SLOT -> stack.is(GreatStorageModItems.RESONITE_SEED.get());
                case DEEPSLATE_SLOT -> stack.is(Items.DEEPSLATE);
                case QUARTZ_SLOT -> stack.is(Items.QUARTZ);
                default -> false;
            };
        }

        @Override
        protected void onContentsChanged(int slot) {
            setChanged();
        }
    };

    /**
     * Capacity is read from config once, when the entity is built, and it also caps what
     * loadAdditional can restore.
     */
    private final EnergyStorage energy = new EnergyStorage(GreatStorageConfig.synthesizerFeBufferCapacity.get());

    public ResoniteSynthesizerBlockEntity(BlockPos pos, BlockState state) {
        super(GreatStorageModBlockEntities.RESONITE_SYNTHESIZER.get(), pos, state);
    }

    public ItemStackHandler getInventory() {
        return inventory;
    }

    public IEnergyStorage getEnergyStorage() {
        return energy;
    }

    public int getProgress() {
        return progress;
    }

    public int getProcessTime() {
        return processTime;
    }

    /**
     * Runs one server tick of synthesis. Energy is taken from the internal
     * buffer first and the rest from the connected network.
     */
    public void serverTick() {
        if (level == null || level.isClientSide || removing) return;
        // Config values are read fresh every tick, so a changed setting applies from the next tick
        // on.
        int fePerTick = GreatStorageConfig.synthesizerFePerTick.get();
        int cycleTicks = GreatStorageConfig.synthesizerCycleTicks.get();
        int multiplier = GreatStorageConfig.synthesizerOutputMultiplier.get();

        ItemStack seed = inventory.getStackInSlot(SEED_SLOT);
        ItemStack deepslate = inventory.getStackInSlot(DEEPSLATE_SLOT);
        ItemStack output = inventory.getStackInSlot(OUTPUT_SLOT);
        // The output must be empty, or already Raw Synthetic Resonite with room for a whole batch.
        // With a multiplier of 2, a stack of 63 with a maximum of 64 gives 65 > 64, so the machine
        // stalls rather than overfill.
        boolean outputOk = output.isEmpty()
                || (output.is(GreatStorageModItems.RAW_SYNTHETIC_RESONITE.get())
                && output.getCount() + multiplier <= output.getMaxStackSize());

        boolean canRun = !seed.isEmpty() && !deepslate.isEmpty() && outputOk;
        // Short-circuit evaluation means drawEnergy is reached only when canRun holds, so a
        // machine missing inputs draws nothing. Any stall discards the cycle's progress, and it
        // marks the entity dirty only if progress actually changed.
        if (!canRun || !drawEnergy(fePerTick)) {
            if (progress != 0) {
                progress = 0;
                setChanged();
            }
            updateActiveState(false);
            return;
        }

        processTime = cycleTicks;
        progress++;
        updateActiveState(true);

        // With cycleTicks 200, progress reaches 200 on the 200th paid tick, and the batch
        // completes on that same tick.
        if (progress >= processTime) {
            // shrink and grow change the stacks returned by getStackInSlot in place, without
            // passing through the handler's onContentsChanged. The setChanged further down is what
            // marks these edits for saving.
            seed.shrink(1);
            deepslate.shrink(1);

            // Quartz is only consumed when auto-reseed is on.
            if (output.isEmpty()) {
                inventory.setStackInSlot(OUTPUT_SLOT,
                        new ItemStack(GreatStorageModItems.RAW_SYNTHETIC_RESONITE.get(), multiplier));
            } else {
                output.grow(multiplier);
            }
            progress = 0;

            // Reseeding runs after the output has grown, so the Raw Synthetic Resonite it spends
            // can come from the batch just made.
            if (GreatStorageConfig.synthesizerAutoReseed.get()) {
                tryAutoReseed();
            }
            setChanged();
        }
        // Mid-cycle progress is marked for saving only every tenth tick. A tick that just finished
        // a batch resets progress to 0, so it also passes this check.
        if (progress % 10 == 0) {
            setChanged();
        }
    }

    /**
     * Returns true only once the whole amount is paid. Example: amount 20 with 5 buffered takes 5
     * from the buffer and needs 15 from the network; if the network cannot cover 15, neither
     * source is touched and false is returned. With 30 buffered, all 20 come from the buffer. Zero
     * or negative amounts succeed at once.
     */
    private boolean drawEnergy(int amount) {
        if (amount <= 0) return true;
        int fromBuffer = Math.min(amount, energy.getEnergyStored());
        int remaining = amount - fromBuffer;
        if (remaining > 0) {
            if (network == null || !network.getEnergy().canUse(remaining)) return false;
            energy.extractEnergy(fromBuffer, false);
            network.getEnergy().use(remaining);
        } else {
            energy.extractEnergy(fromBuffer, false);
        }
        return true;
    }

    /**
     * Refills only an empty seed slot, paying one Quartz and one Raw Synthetic Resonite from the
     * output for one seed. With a multiplier of 1 and an output that held only this batch, the
     * batch's single item goes straight back into a seed.
     */
    private void tryAutoReseed() {
        ItemStack seed = inventory.getStackInSlot(SEED_SLOT);
        if (!seed.isEmpty()) return;
        ItemStack quartz = inventory.getStackInSlot(QUARTZ_SLOT);
        ItemStack output = inventory.getStackInSlot(OUTPUT_SLOT);
        if (quartz.isEmpty() || output.isEmpty()) return;
        if (!output.is(GreatStorageModItems.RAW_SYNTHETIC_RESONITE.get())) return;

        quartz.shrink(1);
        output.shrink(1);
        if (output.isEmpty()) {
            // The slot is set to EMPTY explicitly once the shrunk stack reaches zero. The
            // setStackInSlot calls here fire onContentsChanged, unlike the in-place shrinks.
            inventory.setStackInSlot(OUTPUT_SLOT, ItemStack.EMPTY);
        }
        inventory.setStackInSlot(SEED_SLOT,
                new ItemStack(GreatStorageModItems.RESONITE_SEED.get(), 1));
    }

    /**
     * Writes the block state only when ACTIVE really differs, using UPDATE_CLIENTS so clients see
     * it. A block state without the ACTIVE property is left alone.
     */
    private void updateActiveState(boolean active) {
        if (level == null || level.isClientSide || removing) return;
        BlockState state = getBlockState();
        if (!state.hasProperty(ResoniteSynthesizerBlock.ACTIVE)) return;
        boolean current = state.getValue(ResoniteSynthesizerBlock.ACTIVE);
        if (current != active) {
            level.setBlock(worldPosition, state.setValue(ResoniteSynthesizerBlock.ACTIVE, active), Block.UPDATE_CLIENTS);
        }
    }

    /**
     * On the server, an entity loaded without a network searches its neighbours in
     * Direction.values() order. The first neighbour that belongs to a network has that network
     * passed to NetworkManager.splitNetwork, and the search stops there. With no networked
     * neighbour, nothing happens.
     */
    @Override
    public void onLoad() {
        super.onLoad();
        if (level == null || level.isClientSide) return;
        if (network != null) return;
        for (Direction dir : Direction.values()) {
            BlockEntity neighbor = level.getBlockEntity(worldPosition.relative(dir));
            if (neighbor instanceof INetworkNode node && node.getNetwork() != null) {
                NetworkManager.get().splitNetwork(level, node.getNetwork());
                return;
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

    @Override
    public void setNetwork(@Nullable INetwork network) {
        // Ignored once removing is set, so a node being torn down is not reattached.
        if (removing) return;
        this.network = network;
    }

    @Override
    public int getEnergyUsage() {
        // Reports 0 because this machine pays its per-tick cost itself through drawEnergy in
        // serverTick.
        return 0;
    }

    @Override
    public void setRemoved() {
        // removing is raised before removeNode, so any setNetwork call made while the node leaves
        // the network is ignored, and serverTick stops.
        removing = true;
        if (network instanceof Network net) {
            net.removeNode(this);
        }
        super.setRemoved();
    }

    /**
     * Raises the removing flag ahead of setRemoved, which halts serverTick, updateActiveState and
     * setNetwork immediately.
     */
    public void markRemoving() {
        removing = true;
    }

    @Override
    public Component getDisplayName() {
        return Component.translatable("block.great_storage.resonite_synthesizer");
    }

    @Nullable
    @Override
    public AbstractContainerMenu createMenu(int containerId, Inventory playerInv, Player player) {
        return new ResoniteSynthesizerMenu(containerId, playerInv, this);
    }

    /**
     * Copies each slot's stack into a temporary SimpleContainer so Containers.dropContents can
     * spill the stacks at pos. The handler's own slots are not cleared here.
     */
    public void drops(Level level, BlockPos pos) {
        SimpleContainer inv = new SimpleContainer(inventory.getSlots());
        for (int i = 0; i < inventory.getSlots(); i++) {
            inv.setItem(i, inventory.getStackInSlot(i));
        }
        Containers.dropContents(level, pos, inv);
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.put("Inventory", inventory.serializeNBT(registries));
        // Only stored energy and progress are written alongside the slots, because processTime is
        // rebuilt from config.
        tag.putInt("Energy", energy.getEnergyStored());
        tag.putInt("Progress", progress);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        if (tag.contains("Inventory")) {
            inventory.deserializeNBT(registries, tag.getCompound("Inventory"));
        }
        if (tag.contains("Energy")) {
            // receiveEnergy adds to the stored amount and is capped by the config capacity, so a
            // save made with a larger buffer loses the excess.
            energy.receiveEnergy(tag.getInt("Energy"), false);
        }
        // getInt yields 0 when the key is absent, so such a save starts its cycle over.
        progress = tag.getInt("Progress");
    }
}
