/*
 * Gives a block a two-slot pattern inventory and turns an encoded process pattern into a
 * directional pattern. The player picks a face for each input item and one output face, stored as
 * Direction indices 0–5. tryEncode reads the item list from the input pattern and pairs each item
 * with a chosen face by its position. It hands these to DirectionalPatternItem.encode and moves
 * the result into the output slot, which consumes the input. As a network node, the block mirrors
 * network activity onto its ACTIVE block property and leaves its network when removed. Slots,
 * faces and output face are saved in NBT.
 */
package net.solvetro.greatstorage.block.entity;

import java.util.List;

import javax.annotation.Nullable;

import net.solvetro.greatstorage.api.network.INetwork;
import net.solvetro.greatstorage.api.network.INetworkNode;
import net.solvetro.greatstorage.block.AdvancedPatternEncoderBlock;
import net.solvetro.greatstorage.config.GreatStorageConfig;
import net.solvetro.greatstorage.init.GreatStorageModBlockEntities;
import net.solvetro.greatstorage.item.ProcessPatternItem;
import net.solvetro.greatstorage.network.Network;
import net.solvetro.greatstorage.network.NetworkManager;
import net.solvetro.greatstorage.world.inventory.AdvancedPatternEncoderMenu;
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
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.items.ItemStackHandler;

/**
 * Advanced Pattern Encoder block entity.
 * <p>
 * Input slot (SLOT_INPUT): accepts an encoded ProcessPatternItem.
 * On encode, the input is removed and a directional pattern carrying the
 * items' payload + inputFaces[] + outputFace is placed in SLOT_OUTPUT.
 */
public class AdvancedPatternEncoderBlockEntity extends BlockEntity implements INetworkNode, MenuProvider {
    public static final int SLOT_INPUT = 0;
    public static final int SLOT_OUTPUT = 1;
    /**
     * Caps how many per-input faces can be chosen; in tryEncode, inputs past this count get face
     * 0.
     */
    public static final int MAX_INPUTS = 9;

    @Nullable
    private INetwork network;
    /**
     * Once set by setRemoved or markRemoving, setNetwork and onNetworkStateChanged ignore every
     * call; nothing shown resets it.
     */
    private boolean removing = false;

    private final ItemStackHandler patternHandler = new ItemStackHandler(2) {
        // The output slot rejects every insert, so the only way in shown here is tryEncode's
        // setStackInSlot.
        @Override
        public boolean isItemValid(int slot, ItemStack stack) {
            if (slot == SLOT_INPUT) {
                return ProcessPatternItem.isEncoded(stack);
            }
            return false;
        }

        @Override
        protected void onContentsChanged(int slot) {
            // Any change to the input slot wipes the face choices, including tryEncode clearing
            // it, so a fresh pattern starts from all-DOWN faces.
            if (slot == SLOT_INPUT) {
                resetFaces();
            }
            setChanged();
        }
    };

    private final int[] inputFaces = new int[MAX_INPUTS];
    private int outputFace = 0; // Direction index: 0=DOWN,1=UP,2=NORTH,3=SOUTH,4=WEST,5=EAST

    public AdvancedPatternEncoderBlockEntity(BlockPos pos, BlockState state) {
        super(GreatStorageModBlockEntities.ADVANCED_PATTERN_ENCODER.get(), pos, state);
    }

    public ItemStackHandler getPatternHandler() { return patternHandler; }
    /**
     * Returns the live array, so writes through it skip the clamping and setChanged done by
     * setInputFace.
     */
    public int[] getInputFaces() { return inputFaces; }
    public int getOutputFace() { return outputFace; }

    /** Set face for a specific input slot (0-8) by direction index (0-5) */
    public void setInputFace(int index, int faceOrdinal) {
        if (index >= 0 && index < MAX_INPUTS) {
            // Clamps the face to 0–5, e.g. 7 becomes 5 and -2 becomes 0; an index outside 0–8 is
            // ignored without error.
            inputFaces[index] = Math.max(0, Math.min(5, faceOrdinal));
            setChanged();
        }
    }

    /** Set output face by direction index (0-5) */
    public void setOutputFace(int faceOrdinal) {
        this.outputFace = Math.max(0, Math.min(5, faceOrdinal));
        setChanged();
    }

    /**
     * Does not call setChanged itself; onContentsChanged calls it right after.
     */
    private void resetFaces() {
        for (int i = 0; i < MAX_INPUTS; i++) inputFaces[i] = 0;
        outputFace = 0;
    }

    /**
     * Encodes the input pattern: takes the encoded ProcessPatternItem from the input slot
     * and places a pattern carrying its items' payload + selected face configuration in the output slot.
     */
    public boolean tryEncode() {
        ItemStack input = patternHandler.getStackInSlot(SLOT_INPUT);
        // Fails without side effects unless the input is an encoded pattern, the output slot is
        // empty and the level is present.
        if (!net.solvetro.greatstorage.item.ProcessPatternItem.isEncoded(input)) return false;
        ItemStack currentOutput = patternHandler.getStackInSlot(SLOT_OUTPUT);
        // Output slot must be empty
        if (!currentOutput.isEmpty()) return false;
        if (level == null) return false;

        HolderLookup.Provider registries = level.registryAccess();

        // Read items from input pattern and assign faces positionally (max 9)
        List<ItemStack> inputs = net.solvetro.greatstorage.item.ProcessPatternItem.getInputs(input, registries);
        // The face array matches the pattern's item count, not MAX_INPUTS. With 12 items, indexes
        // 0–8 take the chosen faces and 9–11 get 0 (DOWN). With 3 items, only the first three
        // choices are used.
        int inputCount = inputs.size();
        int[] faces = new int[inputCount];
        for (int i = 0; i < inputCount; i++) {
            faces[i] = (i < MAX_INPUTS) ? inputFaces[i] : 0;
        }

        // Produce encoded directional pattern
        ItemStack encoded = net.solvetro.greatstorage.item.DirectionalPatternItem.encode(input, faces, outputFace, registries);

        // Clear input slot, put encoded pattern in output slot
        patternHandler.setStackInSlot(SLOT_INPUT, ItemStack.EMPTY);
        // Clearing the input just before this fired onContentsChanged and reset the faces. That is
        // why encoding had to read inputFaces and outputFace first.
        patternHandler.setStackInSlot(SLOT_OUTPUT, encoded);
        setChanged();
        return true;
    }

    @Override
    public void onLoad() {
        super.onLoad();
        // Server side only: a node with no network looks at its six neighbours. The first one with
        // a network has that network split by NetworkManager, and the scan stops.
        if (level == null || level.isClientSide) return;
        if (network == null) {
            for (Direction dir : Direction.values()) {
                var neighborBE = level.getBlockEntity(worldPosition.relative(dir));
                if (neighborBE instanceof INetworkNode node && node.getNetwork() != null) {
                    NetworkManager.get().splitNetwork(level, node.getNetwork());
                    return;
                }
            }
        }
    }

    @Override public BlockPos getNodePos() { return worldPosition; }
    @Override public Level getNodeLevel() { return level; }
    @Override @Nullable public INetwork getNetwork() { return network; }

    @Override
    public void setNetwork(@Nullable INetwork network) {
        if (removing) return;
        this.network = network;
        if (level != null && !level.isClientSide) {
            // The block counts as active only with a non-null network that reports active. The
            // block state is rewritten only when the value differs, and flag 2 updates clients
            // without notifying neighbours.
            boolean active = network != null && network.isActive();
            var state = getBlockState();
            if (state.hasProperty(AdvancedPatternEncoderBlock.ACTIVE)) {
                if (state.getValue(AdvancedPatternEncoderBlock.ACTIVE) != active) {
                    level.setBlock(worldPosition, state.setValue(AdvancedPatternEncoderBlock.ACTIVE, active), 2);
                }
            }
        }
    }

    @Override
    public void onNetworkStateChanged(boolean active) {
        if (removing || level == null || level.isClientSide) return;
        var state = getBlockState();
        if (state.hasProperty(AdvancedPatternEncoderBlock.ACTIVE)) {
            if (state.getValue(AdvancedPatternEncoderBlock.ACTIVE) != active) {
                level.setBlock(worldPosition, state.setValue(AdvancedPatternEncoderBlock.ACTIVE, active), 2);
            }
        }
    }

    @Override public void onNetworkTick() {}
    @Override public int getEnergyUsage() { return GreatStorageConfig.advancedPatternEncoderEnergy.get(); }

    @Override
    public void setRemoved() {
        // The flag is raised before removeNode, so any setNetwork or onNetworkStateChanged that
        // comes in during or after removal is ignored.
        removing = true;
        if (network instanceof Network net) net.removeNode(this);
        super.setRemoved();
    }

    /**
     * Lets a caller raise the removal guard before setRemoved runs.
     */
    public void markRemoving() { removing = true; }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.put("patterns", patternHandler.serializeNBT(registries));
        tag.putIntArray("inputFaces", inputFaces);
        tag.putInt("outputFace", outputFace);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        if (tag.contains("patterns")) {
            patternHandler.deserializeNBT(registries, tag.getCompound("patterns"));
        }
        if (tag.contains("inputFaces")) {
            int[] loaded = tag.getIntArray("inputFaces");
            // Copies at most nine entries. A shorter saved array leaves the remaining entries
            // unchanged, and a longer one is cut off. Unlike the setters, neither faces nor
            // outputFace are clamped here.
            System.arraycopy(loaded, 0, inputFaces, 0, Math.min(loaded.length, MAX_INPUTS));
        }
        if (tag.contains("outputFace")) {
            outputFace = tag.getInt("outputFace");
        }
    }

    // MenuProvider
    @Override
    public Component getDisplayName() {
        return Component.translatable("block.great_storage.advanced_pattern_encoder");
    }

    @Nullable
    @Override
    public AbstractContainerMenu createMenu(int containerId, Inventory playerInv, Player player) {
        return new AdvancedPatternEncoderMenu(containerId, playerInv, this);
    }

    /**
     * Copies both slots into a temporary container and drops them at pos; the handler itself is
     * not emptied.
     */
    public void drops(Level level, BlockPos pos) {
        SimpleContainer inv = new SimpleContainer(patternHandler.getSlots());
        for (int i = 0; i < patternHandler.getSlots(); i++) {
            inv.setItem(i, patternHandler.getStackInSlot(i));
        }
        Containers.dropContents(level, pos, inv);
    }
}
