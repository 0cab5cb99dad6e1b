/*
 * A block entity that runs a two-stage crafting machine on a storage network. It checks that the
 * 3x3x3 block around it is made of frame blocks. While it is formed and its network is active,
 * each network tick spends energy to turn one resonite crystal into the core item chosen by the
 * selected mode. checkStructure keeps the FORMED block-state flags on the controller and its
 * frames in step and passes the affected network to NetworkManager.splitNetwork. onNetworkTick
 * moves phase and progress from idle through crystalize (600 ticks) and infuse (100 ticks). The
 * state is saved to NBT, sent to clients through the update tag, and shown by ResonanceForgeMenu.
 */
package net.solvetro.greatstorage.block.entity;

import javax.annotation.Nullable;

import net.solvetro.greatstorage.api.network.INetwork;
import net.solvetro.greatstorage.api.network.INetworkNode;
import net.solvetro.greatstorage.block.ResonanceForgeControllerBlock;
import net.solvetro.greatstorage.block.ResonanceForgeFrameBlock;
import net.solvetro.greatstorage.config.GreatStorageConfig;
import net.solvetro.greatstorage.init.GreatStorageModBlockEntities;
import net.solvetro.greatstorage.init.GreatStorageModBlocks;
import net.solvetro.greatstorage.init.GreatStorageModItems;
import net.solvetro.greatstorage.network.Network;
import net.solvetro.greatstorage.network.NetworkManager;
import net.solvetro.greatstorage.world.inventory.ResonanceForgeMenu;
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
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.items.ItemStackHandler;

public class ResonanceForgeControllerBlockEntity extends BlockEntity implements INetworkNode, MenuProvider {

    /**
     * Phase lengths count only ticks in which energy was paid, so one core takes 600 + 100 = 700
     * paid ticks, which is 700 * 60 = 42000 energy.
     */
    private static final int CRYSTAL_TIME = 600;
    private static final int INFUSE_TIME = 100;
    private static final int ENERGY_PER_TICK = 60;

    @Nullable private INetwork network;
    /**
     * Once this is set, setNetwork ignores reassignment and onNetworkTick stops, so a node being
     * removed cannot be reattached or keep crafting.
     */
    private boolean removing = false;
    /**
     * Cached result of validateStructure. It is changed only by checkStructure and loadAdditional,
     * and it is persisted so a reload starts with the last known state.
     */
    private boolean formed = false;

    private int selectedMode = 0; // 0=energy core, 1=storage core, 2=network core
    private int phase = 0;        // 0=idle, 1=crystalize, 2=infuse
    private int progress = 0;

    /**
     * Only resonite crystals pass isItemValid. The setChanged call marks the entity dirty so the
     * slot is saved.
     */
    private final ItemStackHandler inputHandler = new ItemStackHandler(1) {
        @Override
        public boolean isItemValid(int slot, ItemStack stack) {
            return stack.is(GreatStorageModItems.RESONITE_CRYSTAL.get());
        }
        @Override
        protected void onContentsChanged(int slot) {
            setChanged();
        }
    };

    /**
     * isItemValid rejects every item, so handler insertion can never fill the output. The machine
     * writes to it directly with setStackInSlot or grow.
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

    public ResonanceForgeControllerBlockEntity(BlockPos pos, BlockState state) {
        super(GreatStorageModBlockEntities.RESONANCE_FORGE_CONTROLLER.get(), pos, state);
    }

    // ========== Structure Validation ==========

    public void checkStructure() {
        // Structure state is decided on the server only. Clients learn it from the FORMED
        // block-state property.
        if (level == null || level.isClientSide) return;
        boolean wasFormed = formed;
        formed = validateStructure();
        if (formed != wasFormed) {
            BlockState state = getBlockState();
            if (state.hasProperty(ResonanceForgeControllerBlock.FORMED)) {
                // Flag 2 sends the new state to clients without a neighbour block update.
                level.setBlock(worldPosition, state.setValue(ResonanceForgeControllerBlock.FORMED, formed), 2);
            }
            // Breaking the structure throws away any craft in progress. The crystal is not used
            // up, because it is only shrunk when infusing ends.
            if (!formed) {
                phase = 0;
                progress = 0;
            }
            updateFrameStates(formed);
            setChanged();
            // Network operations on state change
            if (formed) {
                // With no network of its own, the controller gives the network of the first
                // neighbouring node that has one to splitNetwork, and only that first one.
                // Otherwise it gives its own network.
                if (network == null) {
                    for (Direction dir : Direction.values()) {
                        BlockEntity neighbor = level.getBlockEntity(worldPosition.relative(dir));
                        if (neighbor instanceof INetworkNode node && node.getNetwork() != null) {
                            NetworkManager.get().splitNetwork(level, node.getNetwork());
                            break;
                        }
                    }
                } else {
                    NetworkManager.get().splitNetwork(level, network);
                }
            } else if (network != null) {
                NetworkManager.get().splitNetwork(level, network);
            }
        }
    }

    /**
     * Scans a 3x3x3 cube whose front face is centred on the controller. The origin is one step
     * left and one step down, with no depth offset. For example, when facing north, back is south
     * and right is east, so the checked offsets are x -1..1, y -1..1 and z 0..2. Every one of the
     * 26 cells other than the controller, including the centre cell, must be a frame. The scan
     * returns false at the first mismatch.
     */
    private boolean validateStructure() {
        if (level == null) return false;
        Direction facing = getBlockState().getValue(ResonanceForgeControllerBlock.FACING);
        Direction back = facing.getOpposite();
        Direction right = facing.getClockWise();

        // Origin = controller position shifted to the bottom-left corner of the front face
        BlockPos origin = worldPosition
                .relative(right, -1)
                .relative(Direction.UP, -1)
                .relative(back, 0);

        Block frame = GreatStorageModBlocks.RESONANCE_FORGE_FRAME.get();

        for (int d = 0; d < 3; d++) {
            for (int h = 0; h < 3; h++) {
                for (int w = 0; w < 3; w++) {
                    BlockPos check = origin
                            .relative(back, d)
                            .relative(Direction.UP, h)
                            .relative(right, w);
                    if (check.equals(worldPosition)) continue;
                    BlockState state = level.getBlockState(check);
                    if (!state.is(frame)) return false;
                }
            }
        }
        return true;
    }

    public boolean isFormed() {
        return formed;
    }

    /**
     * Walks the same cube as validateStructure. Non-frame blocks are skipped, and a frame is
     * written only when its FORMED value differs. Flag 3 notifies neighbours and clients.
     */
    private void updateFrameStates(boolean newFormed) {
        if (level == null) return;
        Direction facing = getBlockState().getValue(ResonanceForgeControllerBlock.FACING);
        Direction back = facing.getOpposite();
        Direction right = facing.getClockWise();
        BlockPos origin = worldPosition.relative(right, -1).relative(Direction.UP, -1);

        Block frame = GreatStorageModBlocks.RESONANCE_FORGE_FRAME.get();
        for (int d = 0; d < 3; d++) {
            for (int h = 0; h < 3; h++) {
                for (int w = 0; w < 3; w++) {
                    BlockPos pos = origin.relative(back, d).relative(Direction.UP, h).relative(right, w);
                    if (pos.equals(worldPosition)) continue;
                    BlockState state = level.getBlockState(pos);
                    if (state.is(frame) && state.hasProperty(ResonanceForgeFrameBlock.FORMED)) {
                        if (state.getValue(ResonanceForgeFrameBlock.FORMED) != newFormed) {
                            level.setBlock(pos, state.setValue(ResonanceForgeFrameBlock.FORMED, newFormed), 3);
                        }
                    }
                }
            }
        }
    }

    // ========== Tick ==========

    @Override
    public void onNetworkTick() {
        // Runs on the server for each network tick.
        if (removing || level == null || level.isClientSide) return;

        // Losing the structure, the network, or network activity resets an active craft to idle.
        // setChanged is called only when something actually changed.
        if (!formed || network == null || !network.isActive()) {
            if (phase != 0) {
                phase = 0;
                progress = 0;
                setChanged();
            }
            return;
        }

        ItemStack input = inputHandler.getStackInSlot(0);

        // Start crystalizing if idle and input is valid
        if (phase == 0) {
            // An idle machine starts only when a crystal is present.
            if (input.isEmpty() || !input.is(GreatStorageModItems.RESONITE_CRYSTAL.get())) {
                return;
            }
            // Check if output has space for the core product
            ItemStack core = getCoreForMode(selectedMode);
            ItemStack output = outputHandler.getStackInSlot(0);
            // The output must be empty or hold the same core with room left. The check runs only
            // when a craft starts.
            if (!output.isEmpty() && (!ItemStack.isSameItemSameComponents(output, core) || output.getCount() >= output.getMaxStackSize())) {
                return;
            }
            phase = 1;
            progress = 0;
        }

        // Consume energy
        if (!network.getEnergy().canUse(ENERGY_PER_TICK)) return;
        network.getEnergy().use(ENERGY_PER_TICK);

        progress++;
        int maxProgress = phase == 1 ? CRYSTAL_TIME : INFUSE_TIME;

        // Phase 1 flows into phase 2 with progress reset. Finishing phase 2 consumes one crystal
        // and adds one core.
        if (progress >= maxProgress) {
            if (phase == 1) {
                // Crystalize complete -> start infusing
                phase = 2;
                progress = 0;
            } else {
                // Infuse complete -> produce core
                input.shrink(1);
                if (input.isEmpty()) {
                    // Replaces an emptied stack with ItemStack.EMPTY so the slot holds the shared
                    // empty instance.
                    inputHandler.setStackInSlot(0, ItemStack.EMPTY);
                }

                ItemStack core = getCoreForMode(selectedMode);
                ItemStack output = outputHandler.getStackInSlot(0);
                if (output.isEmpty()) {
                    outputHandler.setStackInSlot(0, core.copy());
                } else {
                    output.grow(1);
                }

                phase = 0;
                progress = 0;
            }
        }

        // Saves and syncs to clients whenever progress is a multiple of 10. This includes 0 right
        // after a phase change, such as reaching 600 and switching to infuse.
        if (progress % 10 == 0) {
            setChanged();
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), 2);
        }
    }

    /**
     * Mode 0 maps to the energy core, 1 to the storage core and 2 to the network core. Any other
     * value gives ItemStack.EMPTY.
     */
    private ItemStack getCoreForMode(int mode) {
        return switch (mode) {
            case 0 -> new ItemStack(GreatStorageModItems.ENERGY_CORE.get());
            case 1 -> new ItemStack(GreatStorageModItems.STORAGE_CORE.get());
            case 2 -> new ItemStack(GreatStorageModItems.NETWORK_CORE.get());
            default -> ItemStack.EMPTY;
        };
    }

    private ItemStack getCrystalForMode(int mode) {
        return switch (mode) {
            case 0 -> new ItemStack(GreatStorageModItems.IGNE_CRYSTAL.get());
            case 1 -> new ItemStack(GreatStorageModItems.GLACIAL_CRYSTAL.get());
            case 2 -> new ItemStack(GreatStorageModItems.RESONANT_CRYSTAL.get());
            default -> ItemStack.EMPTY;
        };
    }

    // ========== Getters / Setters ==========

    public ItemStackHandler getInputHandler() { return inputHandler; }
    public ItemStackHandler getOutputHandler() { return outputHandler; }
    public int getSelectedMode() { return selectedMode; }
    public void setSelectedMode(int mode) {
        // Clamps the mode into 0..2, so 5 becomes 2 and -1 becomes 0.
        this.selectedMode = Math.max(0, Math.min(2, mode));
        setChanged();
    }
    public int getPhase() { return phase; }
    public int getProgress() { return progress; }
    /**
     * Idle returns 1 rather than 0, which keeps a progress/max ratio defined while the machine is
     * idle.
     */
    public int getMaxProgress() {
        return switch (phase) {
            case 1 -> CRYSTAL_TIME;
            case 2 -> INFUSE_TIME;
            default -> 1;
        };
    }

    @Override
    public void onLoad() {
        super.onLoad();
        if (level != null && !level.isClientSide) {
            // Checks the structure first, so forming on load already does its own network
            // handling. The neighbour search then covers a controller that is still without a
            // network.
            checkStructure();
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
    }

    // ========== INetworkNode ==========

    @Override public BlockPos getNodePos() { return worldPosition; }
    @Override public Level getNodeLevel() { return level; }
    @Nullable @Override public INetwork getNetwork() { return network; }
    /**
     * Ignored while removing, so the network cannot hand this node back a reference during
     * teardown.
     */
    @Override public void setNetwork(@Nullable INetwork net) { if (!removing) network = net; }
    @Override public void onNetworkStateChanged(boolean active) {}
    /**
     * Energy usage comes from the config rather than ENERGY_PER_TICK. ENERGY_PER_TICK is what
     * onNetworkTick draws while crafting.
     */
    @Override public int getEnergyUsage() { return GreatStorageConfig.resonanceForgeEnergy.get(); }

    @Override
    public void setRemoved() {
        // removing is set before removeNode so that setNetwork calls during removal are ignored.
        removing = true;
        if (network instanceof Network n) n.removeNode(this);
        super.setRemoved();
    }

    /**
     * Sets the removal flag without detaching from the network.
     */
    public void markRemoving() { removing = true; }

    // ========== NBT ==========

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        // The NBT holds both slots, the mode, the phase, the progress and the formed flag, so a
        // reload resumes a craft where it stopped.
        tag.put("Input", inputHandler.serializeNBT(registries));
        tag.put("Output", outputHandler.serializeNBT(registries));
        tag.putInt("Mode", selectedMode);
        tag.putInt("Phase", phase);
        tag.putInt("Progress", progress);
        tag.putBoolean("Formed", formed);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        if (tag.contains("Input")) inputHandler.deserializeNBT(registries, tag.getCompound("Input"));
        if (tag.contains("Output")) outputHandler.deserializeNBT(registries, tag.getCompound("Output"));
        // Missing keys read as 0 or false, which means energy-core mode, idle, and not formed.
        selectedMode = tag.getInt("Mode");
        phase = tag.getInt("Phase");
        progress = tag.getInt("Progress");
        formed = tag.getBoolean("Formed");
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        CompoundTag tag = super.getUpdateTag(registries);
        // The update tag carries the full saved state, inventories included, for the client-side
        // menu and rendering.
        saveAdditional(tag, registries);
        return tag;
    }

    @Override
    public ClientboundBlockEntityDataPacket getUpdatePacket() {
        // ClientboundBlockEntityDataPacket.create(this) builds its payload from getUpdateTag.
        return ClientboundBlockEntityDataPacket.create(this);
    }

    // ========== MenuProvider ==========

    @Override
    public Component getDisplayName() {
        return Component.translatable("block.great_storage.resonance_forge_controller");
    }

    @Nullable
    @Override
    public AbstractContainerMenu createMenu(int containerId, Inventory playerInv, Player player) {
        return new ResonanceForgeMenu(containerId, playerInv, this);
    }

    // ========== Drops ==========

    public void drops(Level level, BlockPos pos) {
        // Copies both slot stacks into a two-slot container and spills them at pos.
        SimpleContainer inv = new SimpleContainer(2);
        inv.setItem(0, inputHandler.getStackInSlot(0));
        inv.setItem(1, outputHandler.getStackInSlot(0));
        Containers.dropContents(level, pos, inv);
    }
}
