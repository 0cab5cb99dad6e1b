/*
 * Grows a held resonite crystal into an igne, glacial or resonant crystal. On each server tick it
 * checks the held item, water directly below and catalyst blocks on the other five sides, counts
 * up to GROWTH_TIME and then swaps the held item for the result. It reports its state through the
 * block's STAGE property: 0 when empty, 1 when waiting for water or a catalyst, 2 while growing,
 * and 3 for a non-resonite or finished item. insertItem and extractItem change the item and reset
 * progress. The full saved state is also sent to clients through the update tag and packet.
 */
package net.solvetro.greatstorage.block.entity;

import javax.annotation.Nullable;

import net.solvetro.greatstorage.block.CrystalGrowthBasinBlock;
import net.solvetro.greatstorage.init.GreatStorageModBlockEntities;
import net.solvetro.greatstorage.init.GreatStorageModItems;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class CrystalGrowthBasinBlockEntity extends BlockEntity {

    private static final int GROWTH_TIME = 1200; // 60 seconds

    public enum CrystalType { NONE, IGNE, GLACIAL, RESONANT }

    private ItemStack heldItem = ItemStack.EMPTY;
    private int growthProgress = 0;
    private CrystalType detectedType = CrystalType.NONE;

    public CrystalGrowthBasinBlockEntity(BlockPos pos, BlockState state) {
        super(GreatStorageModBlockEntities.CRYSTAL_GROWTH_BASIN.get(), pos, state);
    }

    public static void serverTick(Level level, BlockPos pos, BlockState state, CrystalGrowthBasinBlockEntity be) {
        if (be.heldItem.isEmpty()) {
            updateStage(level, pos, state, 0);
            return;
        }

        // A finished crystal is not resonite either, so after a conversion every later tick lands
        // here and growth stops until the item is taken out.
        if (!be.heldItem.is(GreatStorageModItems.RESONITE_CRYSTAL.get())) {
            // Non-crystal item: STAGE=3, growth halts, no auto-output
            updateStage(level, pos, state, 3);
            return;
        }

        // Check water below
        if (!level.getBlockState(pos.below()).is(Blocks.WATER)) {
            // Losing water resets progress to zero instead of pausing it.
            be.growthProgress = 0;
            be.detectedType = CrystalType.NONE;
            updateStage(level, pos, state, 1);
            return;
        }

        // Detect catalyst
        CrystalType catalyst = detectCatalyst(level, pos);
        if (catalyst == CrystalType.NONE) {
            be.growthProgress = 0;
            be.detectedType = CrystalType.NONE;
            updateStage(level, pos, state, 1);
            return;
        }

        // Catalyst changed → reset progress
        if (catalyst != be.detectedType) {
            be.detectedType = catalyst;
            be.growthProgress = 0;
        }

        be.growthProgress++;
        updateStage(level, pos, state, 2);

        // Fires on the tick where progress reaches 1200, that is 1200 ticks without water or
        // catalyst changing.
        if (be.growthProgress >= GROWTH_TIME) {
            ItemStack result = switch (be.detectedType) {
                // Each result is a single crystal, so an inserted stack of several resonite
                // crystals is replaced by one output.
                case IGNE -> new ItemStack(GreatStorageModItems.IGNE_CRYSTAL.get());
                case GLACIAL -> new ItemStack(GreatStorageModItems.GLACIAL_CRYSTAL.get());
                case RESONANT -> new ItemStack(GreatStorageModItems.RESONANT_CRYSTAL.get());
                default -> ItemStack.EMPTY;
            };
            if (!result.isEmpty()) {
                be.heldItem = result;
                be.growthProgress = 0;
                be.detectedType = CrystalType.NONE;
                be.setChanged();
                level.sendBlockUpdated(pos, state, state, Block.UPDATE_CLIENTS);
                // The block state is re-read because updateStage above may already have changed
                // it, and comparing against the old state could skip the change to stage 3.
                updateStage(level, pos, level.getBlockState(pos), 3);
            }
        }

        // Saves and syncs every 20 ticks of progress; after a conversion progress is 0, so this
        // also runs on that tick.
        if (be.growthProgress % 20 == 0) {
            be.setChanged();
            level.sendBlockUpdated(pos, level.getBlockState(pos), level.getBlockState(pos), Block.UPDATE_CLIENTS);
        }
    }

    private static void updateStage(Level level, BlockPos pos, BlockState state, int stage) {
        // The hasProperty check keeps this from throwing if the block at pos lacks STAGE.
        if (state.hasProperty(CrystalGrowthBasinBlock.STAGE) &&
                state.getValue(CrystalGrowthBasinBlock.STAGE) != stage) {
            level.setBlock(pos, state.setValue(CrystalGrowthBasinBlock.STAGE, stage), Block.UPDATE_CLIENTS);
        }
    }

    private static CrystalType detectCatalyst(Level level, BlockPos pos) {
        boolean hasLava = false, hasIce = false, hasAmethyst = false;

        for (Direction dir : Direction.values()) {
            // Five positions are checked: the four sides and the top.
            if (dir == Direction.DOWN) continue; // water is below; check the four sides + top
            BlockPos adj = pos.relative(dir);
            BlockState s = level.getBlockState(adj);
            var block = s.getBlock();
            if (block == Blocks.LAVA || block == Blocks.LAVA_CAULDRON) hasLava = true;
            if (block == Blocks.ICE || block == Blocks.PACKED_ICE || block == Blocks.BLUE_ICE
                    || block == Blocks.POWDER_SNOW || block == Blocks.POWDER_SNOW_CAULDRON) hasIce = true;
            if (block == Blocks.AMETHYST_BLOCK || block == Blocks.BUDDING_AMETHYST) hasAmethyst = true;
        }

        // Priority: Resonant > Glacial > Igne
        if (hasAmethyst) return CrystalType.RESONANT;
        if (hasIce) return CrystalType.GLACIAL;
        if (hasLava) return CrystalType.IGNE;
        return CrystalType.NONE;
    }

    public boolean hasItem() { return !heldItem.isEmpty(); }

    /** Returns true if this basin will accept the given item as input. */
    public boolean isValidInput(ItemStack stack) {
        return stack.is(GreatStorageModItems.RESONITE_CRYSTAL.get());
    }

    /** Inserts a copy of the given stack into the basin. */
    public void insertItem(ItemStack stack) {
        // Accepts any stack without checking it; a non-resonite stack then sits at stage 3 without
        // growing.
        this.heldItem = stack.copy();
        this.growthProgress = 0;
        this.detectedType = CrystalType.NONE;
        setChanged();
        if (level != null) level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
    }

    public ItemStack extractItem() {
        // Returns a copy of the held item, which is empty if the basin was empty.
        ItemStack result = heldItem.copy();
        heldItem = ItemStack.EMPTY;
        growthProgress = 0;
        detectedType = CrystalType.NONE;
        setChanged();
        if (level != null) level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
        return result;
    }

    public ItemStack getHeldItem() { return heldItem; }
    public int getGrowthProgress() { return growthProgress; }
    public int getGrowthTime() { return GROWTH_TIME; }

    /**
     * Returns a translation key describing why growth has stalled, or null if growing normally.
     */
    @Nullable
    public String getStatusMessage() {
        if (heldItem.isEmpty()) return "gui.great_storage.basin.empty";
        if (!heldItem.is(GreatStorageModItems.RESONITE_CRYSTAL.get())) return null; // no status for non-crystal items
        // Water is checked live, but the catalyst comes from detectedType, which only serverTick
        // sets. Right after insertion this reports needs_catalyst until the first tick that finds
        // one.
        if (level != null && !level.getBlockState(worldPosition.below()).is(Blocks.WATER))
            return "gui.great_storage.basin.needs_water";
        if (detectedType == CrystalType.NONE) return "gui.great_storage.basin.needs_catalyst";
        return null;
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        if (!heldItem.isEmpty()) tag.put("HeldItem", heldItem.save(registries));
        tag.putInt("GrowthProgress", growthProgress);
        // Saved as an ordinal; loadAdditional maps any out-of-range value to NONE, and reordering
        // the enum would change what saved values mean.
        tag.putInt("DetectedType", detectedType.ordinal());
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // saveAdditional leaves out HeldItem when the basin is empty, so a missing key must clear
        // the item; this matters when a client applies an update.
        heldItem = tag.contains("HeldItem")
                ? ItemStack.parse(registries, tag.getCompound("HeldItem")).orElse(ItemStack.EMPTY)
                : ItemStack.EMPTY;
        // getInt returns 0 when the key is missing, so older tags start with no progress.
        growthProgress = tag.getInt("GrowthProgress");
        int typeOrd = tag.getInt("DetectedType");
        detectedType = (typeOrd >= 0 && typeOrd < CrystalType.values().length)
                ? CrystalType.values()[typeOrd] : CrystalType.NONE;
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        CompoundTag tag = super.getUpdateTag(registries);
        // The update tag carries the full saved data, so clients receive the item, the progress
        // and the catalyst.
        saveAdditional(tag, registries);
        return tag;
    }

    @Override
    public ClientboundBlockEntityDataPacket getUpdatePacket() {
        // create(this) builds the packet from getUpdateTag, so sendBlockUpdated sends the same
        // data as a chunk load.
        return ClientboundBlockEntityDataPacket.create(this);
    }
}
