/*
 * Menu for the Resonance Forge controller: one input slot that takes only resonite crystals, one
 * output slot that refuses placement, then 27 inventory and 9 hotbar slots. On the server,
 * broadcastChanges copies the forge's mode, phase, progress, max progress and formed flag into
 * five synced data slots before each sync, and the getters read that synced copy on either side.
 * Mode changes go through setSelectedMode, which clamps the value and writes it to the forge only
 * on the server.
 */
package net.solvetro.greatstorage.world.inventory;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import net.solvetro.greatstorage.block.entity.ResonanceForgeControllerBlockEntity;
import net.solvetro.greatstorage.init.GreatStorageModBlocks;
import net.solvetro.greatstorage.init.GreatStorageModItems;
import net.solvetro.greatstorage.init.GreatStorageModMenus;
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
 * Resonance Forge menu: crystal input, core output, the selected core mode
 * (0 energy, 1 storage, 2 network), progress of the current phase, player inventory.
 */
public class ResonanceForgeMenu extends AbstractContainerMenu {

    /**
     * Screen pixel positions; the player rows step 18 pixels down from PLAYER_INV_Y, so the three
     * rows sit at y 102, 120 and 138.
     */
    public static final int INPUT_X = 44;
    public static final int INPUT_Y = 35;
    public static final int OUTPUT_X = 116;
    public static final int OUTPUT_Y = 35;
    public static final int PLAYER_INV_Y = 102;
    public static final int HOTBAR_Y = 160;

    private static final int INPUT_SLOT = 0;
    private static final int OUTPUT_SLOT = 1;
    /**
     * Menu slot indices with exclusive ends, as moveItemStackTo expects: 2 to 28 are the 27
     * inventory slots and 29 to 37 the hotbar.
     */
    private static final int PLAYER_INV_START = 2;
    private static final int PLAYER_INV_END = 29;
    private static final int HOTBAR_END = 38;

    /**
     * Null on the client when no controller block entity is found at the received position, and
     * the menu then runs on placeholders.
     */
    @Nullable
    private final ResonanceForgeControllerBlockEntity forge;
    private final ContainerLevelAccess access;
    // 0 selected mode, 1 phase, 2 progress, 3 max progress, 4 formed (0/1)
    private final SimpleContainerData data = new SimpleContainerData(5);

    /** Client constructor: [BlockPos]. */
    public ResonanceForgeMenu(int containerId, Inventory playerInv, RegistryFriendlyByteBuf buf) {
        // The position is read before the delegate constructor runs, so the buffer must hold
        // exactly the BlockPos written when the menu was opened.
        this(containerId, playerInv, readForge(playerInv, buf));
    }

    public ResonanceForgeMenu(int containerId, Inventory playerInv, @Nullable ResonanceForgeControllerBlockEntity forge) {
        super(GreatStorageModMenus.RESONANCE_FORGE.get(), containerId);
        this.forge = forge;
        // Without a level the access stays NULL, which makes stillValid skip the distance and
        // block checks.
        this.access = forge != null && forge.getLevel() != null
                ? ContainerLevelAccess.create(forge.getLevel(), forge.getBlockPos())
                : ContainerLevelAccess.NULL;

        // One-slot placeholder handlers keep the slot count equal to the server's, so slot indices
        // in click packets still line up when the forge is missing.
        var input = forge != null ? forge.getInputHandler() : new ItemStackHandler(1);
        var output = forge != null ? forge.getOutputHandler() : new ItemStackHandler(1);
        addSlot(new SlotItemHandler(input, 0, INPUT_X, INPUT_Y) {
            @Override
            public boolean mayPlace(ItemStack stack) {
                return stack.is(GreatStorageModItems.RESONITE_CRYSTAL.get());
            }
        });
        addSlot(new SlotItemHandler(output, 0, OUTPUT_X, OUTPUT_Y) {
            @Override
            public boolean mayPlace(ItemStack stack) {
                return false;
            }
        });

        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                // Main rows use inventory indices 9 to 35 and the hotbar 0 to 8; column 4 of row 1
                // is inventory index 22, drawn at x 80, y 120.
                addSlot(new Slot(playerInv, col + (row + 1) * 9, 8 + col * 18, PLAYER_INV_Y + row * 18));
            }
        }
        for (int col = 0; col < 9; col++) {
            addSlot(new Slot(playerInv, col, 8 + col * 18, HOTBAR_Y));
        }

        // Seeded before addDataSlots so the first sync already carries the mode.
        if (forge != null) data.set(0, forge.getSelectedMode());
        addDataSlots(data);
    }

    @Nullable
    private static ResonanceForgeControllerBlockEntity readForge(Inventory inv, RegistryFriendlyByteBuf buf) {
        BlockPos pos = buf.readBlockPos();
        return inv.player.level().getBlockEntity(pos) instanceof ResonanceForgeControllerBlockEntity be ? be : null;
    }

    @Override
    public void broadcastChanges() {
        if (forge != null) {
            // Refreshed before super.broadcastChanges, which sends only the values that changed
            // since the last sync.
            data.set(0, forge.getSelectedMode());
            data.set(1, forge.getPhase());
            data.set(2, forge.getProgress());
            data.set(3, forge.getMaxProgress());
            data.set(4, forge.isFormed() ? 1 : 0);
        }
        super.broadcastChanges();
    }

    /** Server: stores the mode on the forge. Client: shows it right away, the server confirms by sync. */
    public void setSelectedMode(int mode) {
        // Out-of-range requests go to the nearest valid mode: 5 becomes 2 and -1 becomes 0.
        int clamped = Math.max(0, Math.min(2, mode));
        data.set(0, clamped);
        // Only the server's forge is written; on the client the value lives in the data slot until
        // the next sync replaces it.
        if (forge != null && forge.getLevel() != null && !forge.getLevel().isClientSide) {
            forge.setSelectedMode(clamped);
        }
    }

    public int getSelectedMode() { return data.get(0); }
    public int getPhase() { return data.get(1); }
    public int getProgress() { return data.get(2); }
    public int getMaxProgress() { return data.get(3); }
    public boolean isFormed() { return data.get(4) != 0; }

    public float getProgressPercent() {
        int max = getMaxProgress();
        // Fraction from 0 to 1: progress 30 of 120 gives 0.25, and a max of 0 gives 0 instead of
        // dividing by zero.
        return max > 0 ? (float) getProgress() / max : 0f;
    }

    @Override
    public boolean stillValid(@Nonnull Player player) {
        if (access == ContainerLevelAccess.NULL || forge == null) return true;
        if (!stillValid(access, player, GreatStorageModBlocks.RESONANCE_FORGE_CONTROLLER.get())) return false;
        var network = forge.getNetwork();
        // With no network the menu stays valid; otherwise the player needs the network's blocks
        // permission.
        return network == null || network.getPermissions(player).blocks();
    }

    @Override
    @Nonnull
    public ItemStack quickMoveStack(@Nonnull Player player, int index) {
        Slot slot = slots.get(index);
        if (slot == null || !slot.hasItem()) return ItemStack.EMPTY;
        ItemStack current = slot.getItem();
        ItemStack result = current.copy();

        // Shift-clicking out of the forge fills the inventory and hotbar starting from the last
        // slot.
        if (index == INPUT_SLOT || index == OUTPUT_SLOT) {
            if (!moveItemStackTo(current, PLAYER_INV_START, HOTBAR_END, true)) return ItemStack.EMPTY;
        } else if (!current.is(GreatStorageModItems.RESONITE_CRYSTAL.get())
                || !moveItemStackTo(current, INPUT_SLOT, INPUT_SLOT + 1, false)) {
            // Non-crystals, and crystals of which the input slot took none, move between main
            // inventory and hotbar instead.
            if (index < PLAYER_INV_END) {
                if (!moveItemStackTo(current, PLAYER_INV_END, HOTBAR_END, false)) return ItemStack.EMPTY;
            } else if (!moveItemStackTo(current, PLAYER_INV_START, PLAYER_INV_END, false)) {
                return ItemStack.EMPTY;
            }
        }

        // An emptied source slot is cleared; the returned copy signals that something moved, and
        // an empty return ends the shift-click loop.
        if (current.isEmpty()) slot.set(ItemStack.EMPTY);
        else slot.setChanged();
        return result;
    }
}
