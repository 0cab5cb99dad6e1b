/*
 * Block entity that holds a nine-slot crafting grid and a two-slot pattern inventory (blank input,
 * encoded output), along with a mode tab index and terminal sort settings. tryEncode turns one
 * blank pattern plus a recipe into an encoded pattern. It is also a network node: on load it joins
 * through an adjacent node, and it mirrors the network's active state into its ACTIVE property
 * while it has that property. As a MenuProvider it opens PatternEncoderMenu over itself. Handler
 * edits and setters call setChanged, so grid, patterns, mode and sort settings are saved to NBT.
 * drops spills both inventories at a given position.
 */
package net.solvetro.greatstorage.block.entity;

import javax.annotation.Nullable;

import net.solvetro.greatstorage.api.network.INetwork;
import net.solvetro.greatstorage.api.network.INetworkNode;
import net.solvetro.greatstorage.block.PatternEncoderBlock;
import net.solvetro.greatstorage.config.GreatStorageConfig;
import net.solvetro.greatstorage.init.GreatStorageModBlockEntities;
import net.solvetro.greatstorage.item.BlankPatternItem;
import net.solvetro.greatstorage.item.CraftingPatternItem;
import net.solvetro.greatstorage.network.Network;
import net.solvetro.greatstorage.network.NetworkManager;
import net.solvetro.greatstorage.world.inventory.PatternEncoderMenu;
import net.solvetro.greatstorage.world.inventory.TerminalMenu;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.NonNullList;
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

public class PatternEncoderBlockEntity extends BlockEntity implements INetworkNode, MenuProvider {

    /**
     * Index into patternHandler for blank patterns waiting to be encoded.
     */
    public static final int SLOT_BLANK = 0;
    /**
     * Index into patternHandler for the finished pattern; only tryEncode fills it.
     */
    public static final int SLOT_ENCODED = 1;

    @Nullable
    private INetwork network;
    private boolean removing = false;

    /**
     * Nine slots for the recipe grid; each edit marks the entity dirty so the grid is saved.
     */
    private final ItemStackHandler craftGridHandler = new ItemStackHandler(9) {
        @Override
        protected void onContentsChanged(int slot) {
            setChanged();
        }
    };

    private final ItemStackHandler patternHandler = new ItemStackHandler(2) {
        @Override
        public boolean isItemValid(int slot, ItemStack stack) {
            // Only blank patterns are accepted in the input slot.
            if (slot == SLOT_BLANK) return stack.getItem() instanceof BlankPatternItem;
            // The output slot refuses all insertion checked through isItemValid; tryEncode fills
            // it with setStackInSlot, which bypasses this check.
            if (slot == SLOT_ENCODED) return false;
            return false;
        }

        @Override
        protected void onContentsChanged(int slot) {
            setChanged();
        }
    };

    /**
     * Tab index, kept within 0..3 by setMode.
     */
    private int mode = 0;

    // Sort mode
    private TerminalMenu.SortMode sortMode = TerminalMenu.SortMode.NAME;
    private boolean sortAscending = true;

    public PatternEncoderBlockEntity(BlockPos pos, BlockState state) {
        super(GreatStorageModBlockEntities.PATTERN_ENCODER.get(), pos, state);
    }

    // --- Mode tab ---

    public int getMode() { return mode; }

    /**
     * Clamps the input; for example 5 becomes 3 and -1 becomes 0.
     */
    public void setMode(int m) { mode = Math.max(0, Math.min(3, m)); setChanged(); }

    // --- Sort ---

    public TerminalMenu.SortMode getSortMode() { return sortMode; }

    public void setSortMode(TerminalMenu.SortMode m) { sortMode = m; setChanged(); }

    public boolean isSortAscending() { return sortAscending; }

    public void setSortAscending(boolean asc) { sortAscending = asc; setChanged(); }

    // --- Handlers ---

    public ItemStackHandler getCraftGridHandler() { return craftGridHandler; }

    public ItemStackHandler getPatternHandler() { return patternHandler; }

    /** Get copies of the 9 craft slots as a NonNullList. */
    public NonNullList<ItemStack> getCraftSlots() {
        // Each stack is copied, so callers can edit the list without changing the grid.
        NonNullList<ItemStack> list = NonNullList.withSize(9, ItemStack.EMPTY);
        for (int i = 0; i < 9; i++) {
            list.set(i, craftGridHandler.getStackInSlot(i).copy());
        }
        return list;
    }

    /**
     * Reads slots 0 to 8, so the list needs at least nine entries; each stack is copied into the
     * grid so the caller's list stays separate.
     */
    public void saveCraftSlots(NonNullList<ItemStack> slots) {
        for (int i = 0; i < 9; i++) {
            craftGridHandler.setStackInSlot(i, slots.get(i).copy());
        }
        setChanged();
    }

    // --- Network ---

    @Override
    public void onLoad() {
        super.onLoad();
        if (level != null && !level.isClientSide) {
            // A network already assigned before load is kept as is; otherwise the first neighbour
            // with a network has that network rebuilt.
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
        // Once removal has begun, the network reference is frozen and no block state is written.
        if (removing) return;
        this.network = network;
        // Sync ACTIVE blockstate
        if (level != null && !level.isClientSide) {
            boolean active = network != null && network.isActive();
            BlockState state = getBlockState();
            // The hasProperty guard avoids the exception getValue throws when the current block
            // lacks ACTIVE.
            if (state.hasProperty(PatternEncoderBlock.ACTIVE)) {
                if (state.getValue(PatternEncoderBlock.ACTIVE) != active) {
                    level.setBlock(worldPosition, state.setValue(PatternEncoderBlock.ACTIVE, active), 2);
                }
            }
        }
    }

    @Override
    public void onNetworkStateChanged(boolean active) {
        // Uses the flag passed in by the network rather than re-reading network.isActive().
        if (removing) return;
        if (level != null && !level.isClientSide) {
            BlockState state = getBlockState();
            if (state.hasProperty(PatternEncoderBlock.ACTIVE)) {
                if (state.getValue(PatternEncoderBlock.ACTIVE) != active) {
                    level.setBlock(worldPosition, state.setValue(PatternEncoderBlock.ACTIVE, active), 2);
                }
            }
        }
    }

    @Override
    public void onNetworkTick() {
    }

    @Override
    public int getEnergyUsage() {
        return GreatStorageConfig.patternEncoderEnergy.get();
    }

    @Override
    public void setRemoved() {
        // Set before removeNode, so a setNetwork call triggered by the removal is ignored.
        removing = true;
        if (network instanceof Network net) {
            net.removeNode(this);
        }
        super.setRemoved();
    }

    public void markRemoving() { this.removing = true; }

    /**
     * Create an encoded pattern item from the given inputs and result.
     * Returns true if a pattern was produced.
     */
    public boolean tryEncode(NonNullList<ItemStack> inputs, ItemStack craftResult, HolderLookup.Provider registries) {
        // Returns false with nothing changed if the result is empty, no blank is present, or the
        // output slot is occupied. For example, with 3 blanks and an empty output slot, it leaves
        // 2 blanks and one encoded pattern.
        if (craftResult.isEmpty()) return false;

        ItemStack blank = patternHandler.getStackInSlot(SLOT_BLANK);
        if (blank.isEmpty() || !(blank.getItem() instanceof BlankPatternItem)) return false;

        // Check output slot is empty
        ItemStack currentOutput = patternHandler.getStackInSlot(SLOT_ENCODED);
        if (!currentOutput.isEmpty()) return false;

        // Consume one blank
        patternHandler.getStackInSlot(SLOT_BLANK).shrink(1);
        if (patternHandler.getStackInSlot(SLOT_BLANK).isEmpty()) {
            patternHandler.setStackInSlot(SLOT_BLANK, ItemStack.EMPTY);
        }

        // Create encoded pattern
        ItemStack encoded = CraftingPatternItem.encode(blank, inputs, craftResult, null, registries);
        // Goes through setStackInSlot, so the output slot's isItemValid refusal does not apply
        // here.
        patternHandler.setStackInSlot(SLOT_ENCODED, encoded);
        setChanged();
        return true;
    }

    // --- NBT ---

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        // The keys written here must match the ones loadAdditional checks.
        tag.put("craftGrid", craftGridHandler.serializeNBT(registries));
        tag.put("patterns", patternHandler.serializeNBT(registries));
        tag.putInt("mode", mode);
        tag.putString("SortMode", sortMode.name());
        tag.putBoolean("SortAscending", sortAscending);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        if (tag.contains("craftGrid")) craftGridHandler.deserializeNBT(registries, tag.getCompound("craftGrid"));
        if (tag.contains("patterns")) patternHandler.deserializeNBT(registries, tag.getCompound("patterns"));
        // Stored as written, without the clamp setMode applies.
        if (tag.contains("mode")) mode = tag.getInt("mode");
        if (tag.contains("SortMode")) {
            // An unknown stored name falls back to NAME instead of failing the load.
            try { sortMode = TerminalMenu.SortMode.valueOf(tag.getString("SortMode")); } catch (IllegalArgumentException e) { sortMode = TerminalMenu.SortMode.NAME; }
        }
        if (tag.contains("SortAscending")) sortAscending = tag.getBoolean("SortAscending");
    }

    // --- MenuProvider ---

    @Override
    public Component getDisplayName() {
        return Component.translatable("block.great_storage.pattern_encoder");
    }

    @Nullable
    @Override
    public AbstractContainerMenu createMenu(int containerId, Inventory playerInv, Player player) {
        return new PatternEncoderMenu(containerId, playerInv, this);
    }

    public void drops(Level level, BlockPos pos) {
        // The grid fills container slots 0 to 8 and the pattern slots follow at 9 and 10, offset
        // by the grid size.
        SimpleContainer inv = new SimpleContainer(craftGridHandler.getSlots() + patternHandler.getSlots());
        for (int i = 0; i < craftGridHandler.getSlots(); i++) {
            inv.setItem(i, craftGridHandler.getStackInSlot(i));
        }
        for (int i = 0; i < patternHandler.getSlots(); i++) {
            inv.setItem(craftGridHandler.getSlots() + i, patternHandler.getStackInSlot(i));
        }
        // Spawns every non-empty stack at pos; the handlers themselves are not cleared here.
        Containers.dropContents(level, pos, inv);
    }

}
