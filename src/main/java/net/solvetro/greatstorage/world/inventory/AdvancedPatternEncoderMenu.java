/*
 * Menu for the advanced pattern encoder. It has an input slot that accepts only encoded process
 * patterns, an output slot the player can only take from, and the player inventory. Ten face
 * values are copied from the block entity whenever changes are broadcast, and addDataSlots syncs
 * them to the client for getInputFace and getOutputFace. Menu slot order is input 0, output 1,
 * inventory 2-28 and hotbar 29-37, and quickMoveStack depends on that order.
 */
package net.solvetro.greatstorage.world.inventory;

import javax.annotation.Nullable;

import net.solvetro.greatstorage.block.entity.AdvancedPatternEncoderBlockEntity;
import net.solvetro.greatstorage.init.GreatStorageModBlocks;
import net.solvetro.greatstorage.init.GreatStorageModMenus;
import net.solvetro.greatstorage.item.ProcessPatternItem;
import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.ItemStackHandler;
import net.neoforged.neoforge.items.SlotItemHandler;

/**
 * Advanced Pattern Encoder menu: an encoded process pattern goes in, a face is
 * chosen per input (and one for the output), encoding puts a directional
 * pattern in the output slot. The faces are synced as data slots.
 */
public class AdvancedPatternEncoderMenu extends AbstractContainerMenu {

    public static final int INPUT_X = 26;
    public static final int INPUT_Y = 35;
    public static final int OUTPUT_X = 134;
    public static final int OUTPUT_Y = 35;
    public static final int PLAYER_INV_Y = 102;
    public static final int HOTBAR_Y = 160;

    private static final int SLOT_INPUT = AdvancedPatternEncoderBlockEntity.SLOT_INPUT;
    private static final int SLOT_OUTPUT = AdvancedPatternEncoderBlockEntity.SLOT_OUTPUT;
    /**
     * Exclusive menu-slot bounds that count the two pattern slots added first.
     */
    private static final int PLAYER_INV_START = 2;
    private static final int PLAYER_INV_END = 29;
    private static final int HOTBAR_END = 38;
    private static final int MAX_INPUTS = AdvancedPatternEncoderBlockEntity.MAX_INPUTS;

    @Nullable
    private final AdvancedPatternEncoderBlockEntity be;
    /**
     * NULL when there is no block entity or it has no level, which makes stillValid always pass.
     */
    private final ContainerLevelAccess access;
    // 0-8 input faces, 9 output face (Direction ordinals)
    private final SimpleContainerData faces = new SimpleContainerData(MAX_INPUTS + 1);

    /** Client constructor: [BlockPos]. */
    public AdvancedPatternEncoderMenu(int containerId, Inventory playerInv, RegistryFriendlyByteBuf buf) {
        // The client looks up the block entity at the sent position in its own level, so be may be
        // non-null on the client as well.
        this(containerId, playerInv, readEncoder(playerInv, buf));
    }

    public AdvancedPatternEncoderMenu(int containerId, Inventory playerInv, @Nullable AdvancedPatternEncoderBlockEntity be) {
        super(GreatStorageModMenus.ADVANCED_PATTERN_ENCODER.get(), containerId);
        this.be = be;
        this.access = be != null && be.getLevel() != null
                ? ContainerLevelAccess.create(be.getLevel(), be.getBlockPos())
                : ContainerLevelAccess.NULL;

        // Without a block entity, a fresh two-slot handler keeps both slot indices valid, so the
        // layout still matches the server's.
        ItemStackHandler handler = be != null ? be.getPatternHandler() : new ItemStackHandler(2);
        addSlot(new SlotItemHandler(handler, SLOT_INPUT, INPUT_X, INPUT_Y) {
            @Override
            public boolean mayPlace(ItemStack stack) {
                return ProcessPatternItem.isEncoded(stack);
            }
        });
        addSlot(new SlotItemHandler(handler, SLOT_OUTPUT, OUTPUT_X, OUTPUT_Y) {
            @Override
            public boolean mayPlace(ItemStack stack) {
                return false;
            }
        });

        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                // Inventory indices 9-35 fill the three rows; hotbar indices 0-8 fill the bottom
                // row.
                addSlot(new Slot(playerInv, col + (row + 1) * 9, 8 + col * 18, PLAYER_INV_Y + row * 18));
            }
        }
        for (int col = 0; col < 9; col++) {
            addSlot(new Slot(playerInv, col, 8 + col * 18, HOTBAR_Y));
        }

        // Filled before addDataSlots, so the first sync already carries the block entity's faces.
        copyFaces();
        addDataSlots(faces);
    }

    @Nullable
    private static AdvancedPatternEncoderBlockEntity readEncoder(Inventory inv, RegistryFriendlyByteBuf buf) {
        BlockPos pos = buf.readBlockPos();
        return inv.player.level().getBlockEntity(pos) instanceof AdvancedPatternEncoderBlockEntity e ? e : null;
    }

    private void copyFaces() {
        if (be == null) return;
        int[] inputFaces = be.getInputFaces();
        for (int i = 0; i < MAX_INPUTS; i++) {
            // Requires getInputFaces to return at least MAX_INPUTS entries.
            faces.set(i, inputFaces[i]);
        }
        faces.set(MAX_INPUTS, be.getOutputFace());
    }

    @Nullable
    public AdvancedPatternEncoderBlockEntity getBlockEntity() {
        return be;
    }

    /** Face (Direction ordinal) chosen for input {@code index}. */
    public int getInputFace(int index) {
        // Out-of-range indices read as 0, the ordinal of Direction.DOWN.
        return index >= 0 && index < MAX_INPUTS ? faces.get(index) : 0;
    }

    public int getOutputFace() {
        return faces.get(MAX_INPUTS);
    }

    /** Server: turns the input pattern into a directional pattern. */
    public boolean encode() {
        // Returns false on the client or without a level, so only the server changes the pattern.
        if (be == null || be.getLevel() == null || be.getLevel().isClientSide) return false;
        return be.tryEncode();
    }

    @Override
    public void broadcastChanges() {
        // Refreshes the faces before every broadcast, so a change on the block entity reaches the
        // client through the data slots.
        copyFaces();
        super.broadcastChanges();
    }

    @Override
    public boolean stillValid(Player player) {
        // Otherwise the encoder block must still be there and in reach, and on a network the
        // player needs block permission.
        if (access == ContainerLevelAccess.NULL || be == null) return true;
        if (!stillValid(access, player, GreatStorageModBlocks.ADVANCED_PATTERN_ENCODER.get())) return false;
        var network = be.getNetwork();
        return network == null || network.getPermissions(player).blocks();
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        Slot slot = slots.get(index);
        if (slot == null || !slot.hasItem()) return ItemStack.EMPTY;
        ItemStack current = slot.getItem();
        ItemStack result = current.copy();

        // From input or output, items go to the player slots, filling from the last hotbar slot
        // backward.
        if (index < PLAYER_INV_START) {
            if (!moveItemStackTo(current, PLAYER_INV_START, HOTBAR_END, true)) return ItemStack.EMPTY;
        } else if (!ProcessPatternItem.isEncoded(current)
                || !moveItemStackTo(current, SLOT_INPUT, SLOT_INPUT + 1, false)) {
            // Anything that is not an encoded pattern, or a pattern that found no room in the
            // input slot, moves between inventory and hotbar: index 10 goes to the hotbar, index
            // 30 to the inventory.
            if (index < PLAYER_INV_END) {
                if (!moveItemStackTo(current, PLAYER_INV_END, HOTBAR_END, false)) return ItemStack.EMPTY;
            } else if (!moveItemStackTo(current, PLAYER_INV_START, PLAYER_INV_END, false)) {
                return ItemStack.EMPTY;
            }
        }

        if (current.isEmpty()) slot.set(ItemStack.EMPTY);
        else slot.setChanged();
        return result;
    }
}
