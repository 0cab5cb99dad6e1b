/*
 * Builds the menu for the resonite synthesizer: four machine slots on one shared item handler
 * (seed, deepslate, quartz, output), then 27 player-inventory slots and 9 hotbar slots. The
 * network constructor reads a block position, resolves the block entity through resolve, and
 * delegates to the main constructor, which uses a detached four-slot handler when none is found.
 * broadcastChanges packs progress, process time and stored energy into four data slots, and the
 * getters unpack them on the client. The quartz slot and the shift-click routing to it only work
 * while the auto-reseed config option is on.
 */
package net.solvetro.greatstorage.world.inventory;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import net.solvetro.greatstorage.block.entity.ResoniteSynthesizerBlockEntity;
import net.solvetro.greatstorage.config.GreatStorageConfig;
import net.solvetro.greatstorage.init.GreatStorageModItems;
import net.solvetro.greatstorage.init.GreatStorageModMenus;
import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.items.ItemStackHandler;
import net.neoforged.neoforge.items.SlotItemHandler;

/**
 * Resonite Synthesizer menu with 4 slots: resonite seed insert, deepslate input,
 * optional quartz reseed input, and one output.
 */
public class ResoniteSynthesizerMenu extends AbstractContainerMenu {
    /**
     * Each constant is both the menu index and the handler index of its machine slot, because the
     * four machine slots are added first and in this order.
     */
    private static final int SEED = 0;
    private static final int DEEPSLATE = 1;
    private static final int QUARTZ = 2;
    private static final int OUTPUT = 3;
    /**
     * The first hotbar slot is at 31 (4 + 27), and the hotbar ends at 40 (4 + 36).
     */
    private static final int PLAYER_START = 4;
    private static final int PLAYER_END = 31;
    private static final int HOTBAR_END = 40;

    @Nullable private final ResoniteSynthesizerBlockEntity synth;
    /**
     * The data layout is: 0 = progress, 1 = process time, 2 = low 16 bits of energy, 3 = high 16
     * bits of energy.
     */
    private final SimpleContainerData data = new SimpleContainerData(4);

    public ResoniteSynthesizerMenu(int id, Inventory inv, RegistryFriendlyByteBuf buf) {
        this(id, inv, resolve(inv, buf));
    }

    public ResoniteSynthesizerMenu(int id, Inventory inv, @Nullable ResoniteSynthesizerBlockEntity synth) {
        super(GreatStorageModMenus.RESONITE_SYNTHESIZER.get(), id);
        this.synth = synth;
        var handler = synth != null ? synth.getInventory() : new ItemStackHandler(4);

        this.addSlot(new SlotItemHandler(handler, SEED, 44, 20));
        this.addSlot(new SlotItemHandler(handler, DEEPSLATE, 44, 42));
        // While auto-reseed is off, the quartz slot is inactive and refuses new items, but
        // anything already in handler slot 2 stays there.
        this.addSlot(new SlotItemHandler(handler, QUARTZ, 44, 64) {
            @Override
            public boolean isActive() {
                return GreatStorageConfig.synthesizerAutoReseed.get();
            }

            @Override
            public boolean mayPlace(@Nonnull ItemStack stack) {
                return isActive() && super.mayPlace(stack);
            }
        });
        // The output slot refuses every insert.
        this.addSlot(new SlotItemHandler(handler, OUTPUT, 116, 42) {
            @Override
            public boolean mayPlace(@Nonnull ItemStack stack) {
                return false;
            }
        });

        for (int row = 0; row < 3; row++)
            for (int col = 0; col < 9; col++)
                this.addSlot(new Slot(inv, col + (row + 1) * 9, 8 + col * 18, 102 + row * 18));
        for (int col = 0; col < 9; col++)
            this.addSlot(new Slot(inv, col, 8 + col * 18, 160));

        this.addDataSlots(data);
    }

    @Nullable
    private static ResoniteSynthesizerBlockEntity resolve(Inventory inv, RegistryFriendlyByteBuf buf) {
        BlockPos pos = buf.readBlockPos();
        var be = inv.player.level().getBlockEntity(pos);
        return be instanceof ResoniteSynthesizerBlockEntity synthesizer ? synthesizer : null;
    }

    @Override
    public void broadcastChanges() {
        if (synth != null) {
            int energy = synth.getEnergyStorage().getEnergyStored();
            data.set(0, synth.getProgress());
            data.set(1, synth.getProcessTime());
            // Energy is split into two 16-bit halves for syncing
            data.set(2, energy & 0xFFFF);
            // For example, 100000 FE (0x186A0) is sent as a low half of 34464 (0x86A0) and a high
            // half of 1.
            data.set(3, (energy >> 16) & 0xFFFF);
        }
        super.broadcastChanges();
    }

    public int getProgress() { return data.get(0); }
    public int getProcessTime() { return data.get(1); }
    /**
     * Masking each half drops any sign extension before recombining, so 1 << 16 | 34464 gives
     * 100000 again.
     */
    public int getEnergyStored() { return (data.get(2) & 0xFFFF) | ((data.get(3) & 0xFFFF) << 16); }
    /**
     * Capacity comes from the config on the client rather than from synced data.
     */
    public int getEnergyCapacity() { return GreatStorageConfig.synthesizerFeBufferCapacity.get(); }
    public float getProgressPercent() {
        int time = getProcessTime();
        return time > 0 ? (float) getProgress() / time : 0f;
    }

    @Override
    public boolean stillValid(@Nonnull Player player) {
        // This menu has no distance or permission check: it closes only when the block entity is
        // missing or removed.
        return synth != null && !synth.isRemoved();
    }

    @Override
    @Nonnull
    public ItemStack quickMoveStack(@Nonnull Player player, int index) {
        Slot slot = this.slots.get(index);
        if (slot == null || !slot.hasItem()) return ItemStack.EMPTY;

        ItemStack current = slot.getItem();
        ItemStack result = current.copy();

        if (index < PLAYER_START) {
            // Machine-slot stacks go to player slots 4–39 in reverse, which tries the hotbar
            // first.
            if (!this.moveItemStackTo(current, PLAYER_START, HOTBAR_END, true))
                return ItemStack.EMPTY;
        } else {
            // A target of -1 means no machine slot fits, so quartz falls through to the
            // inventory/hotbar swap while auto-reseed is off.
            int target = -1;
            if (current.is(GreatStorageModItems.RESONITE_SEED.get())) target = SEED;
            else if (current.is(Items.DEEPSLATE)) target = DEEPSLATE;
            else if (current.is(Items.QUARTZ) && GreatStorageConfig.synthesizerAutoReseed.get()) target = QUARTZ;

            if (target < 0 || !this.moveItemStackTo(current, target, target + 1, false)) {
                if (index < PLAYER_END) {
                    if (!this.moveItemStackTo(current, PLAYER_END, HOTBAR_END, false))
                        return ItemStack.EMPTY;
                } else if (!this.moveItemStackTo(current, PLAYER_START, PLAYER_END, false)) {
                    return ItemStack.EMPTY;
                }
            }
        }

        if (current.isEmpty()) slot.set(ItemStack.EMPTY);
        else slot.setChanged();
        // If nothing moved, EMPTY is returned so the caller stops repeating the move, and onTake
        // runs only when at least part of the stack left the slot.
        if (current.getCount() == result.getCount()) return ItemStack.EMPTY;
        slot.onTake(player, current);
        return result;
    }
}
