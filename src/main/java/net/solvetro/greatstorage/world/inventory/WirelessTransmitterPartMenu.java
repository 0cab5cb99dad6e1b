/*
 * Serves the screen of a wireless transmitter part mounted on one face of a cable block. Slots 0
 * to 3 are upgrade slots backed by the part's upgrade handler, slots 4 to 30 are the player's main
 * inventory and slots 31 to 39 are the hotbar. The index constants and quickMoveStack depend on
 * that order. The client constructor reads the cable position and face and finds the part in its
 * own level, while the server constructor receives the cable directly. stillValid re-checks the
 * part, distance and block permission.
 */
package net.solvetro.greatstorage.world.inventory;

import net.solvetro.greatstorage.api.network.INetwork;
import net.solvetro.greatstorage.block.entity.CableBlockEntity;
import net.solvetro.greatstorage.cable.part.WirelessTransmitterCablePart;
import net.solvetro.greatstorage.config.GreatStorageConfig;
import net.solvetro.greatstorage.init.GreatStorageModMenus;
import net.solvetro.greatstorage.item.DimensionCardItem;
import net.solvetro.greatstorage.item.InfiniteRangeCardItem;
import net.solvetro.greatstorage.item.RangeUpgradeItem;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.SlotItemHandler;

import org.jetbrains.annotations.Nullable;

public class WirelessTransmitterPartMenu extends AbstractContainerMenu {

    /**
     * Upgrade slots form one column at x 152, stepping down 18 pixels from y 17: 17, 35, 53 and
     * 71.
     */
    public static final int UPGRADE_X = 152;
    public static final int UPGRADE_Y_START = 17;

    private static final int PLAYER_INV_X = 8;
    private static final int PLAYER_INV_Y = 104;
    private static final int HOTBAR_Y = 162;

    /**
     * These indices follow the order slots are added in the constructors: upgrades first, then
     * main inventory, then hotbar. UPGRADE_END is inclusive, while quickMoveStack uses INV_START
     * as the exclusive end of the upgrade range.
     */
    public static final int UPGRADE_START = 0;
    public static final int UPGRADE_END = 3;
    public static final int INV_START = 4;
    public static final int HOTBAR_START = 31;

    private final BlockPos cablePos;
    private final Direction face;
    @Nullable
    private final WirelessTransmitterCablePart part;

    public WirelessTransmitterPartMenu(int id, Inventory playerInv, RegistryFriendlyByteBuf buf) {
        // Reads the position, then the face, in the order the opening side wrote them.
        this(id, playerInv, buf.readBlockPos(), buf.readEnum(Direction.class));
    }

    private WirelessTransmitterPartMenu(int id, Inventory playerInv, BlockPos pos, Direction face) {
        super(GreatStorageModMenus.WIRELESS_TRANSMITTER_PART.get(), id);
        this.cablePos = pos;
        this.face = face;

        WirelessTransmitterCablePart resolved = null;
        if (playerInv.player.level().getBlockEntity(pos) instanceof CableBlockEntity cable
                && cable.getPart(face) instanceof WirelessTransmitterCablePart p) {
            resolved = p;
        }
        this.part = resolved;

        IItemHandler upgradeHandler = part != null ? part.getUpgradeHandler() : null;
        addUpgradeSlots(playerInv, upgradeHandler);
        addPlayerSlots(playerInv);
    }

    public WirelessTransmitterPartMenu(int id, Inventory playerInv, CableBlockEntity cable, Direction face) {
        super(GreatStorageModMenus.WIRELESS_TRANSMITTER_PART.get(), id);
        this.cablePos = cable.getBlockPos();
        this.face = face;
        this.part = cable.getPart(face) instanceof WirelessTransmitterCablePart p ? p : null;
        addUpgradeSlots(playerInv, part != null ? part.getUpgradeHandler() : null);
        addPlayerSlots(playerInv);
    }

    private static boolean isWirelessUpgrade(ItemStack stack) {
        return stack.getItem() instanceof RangeUpgradeItem
                || stack.getItem() instanceof InfiniteRangeCardItem
                || stack.getItem() instanceof DimensionCardItem;
    }

    private void addUpgradeSlots(Inventory playerInv, @Nullable IItemHandler handler) {
        // Four slots are added whether or not the handler exists, so the player slots always start
        // at index 4 and the index constants stay correct.
        for (int i = 0; i < 4; i++) {
            int idx = i;
            if (handler != null) {
                addSlot(new SlotItemHandler(handler, idx, UPGRADE_X, UPGRADE_Y_START + i * 18) {
                    @Override
                    public boolean mayPlace(ItemStack stack) {
                        return isWirelessUpgrade(stack);
                    }
                });
            } else {
                // Locked placeholder slots when the part could not be resolved
                addSlot(new Slot(playerInv, 0, UPGRADE_X, UPGRADE_Y_START + i * 18) {
                    @Override
                    public boolean mayPlace(ItemStack stack) {
                        return false;
                    }

                    @Override
                    public boolean mayPickup(Player player) {
                        return false;
                    }
                });
            }
        }
    }

    /**
     * Main inventory rows map to inventory indices 9 to 35 through col + (row + 1) * 9. For
     * example, row 0 col 0 is index 9 at (8, 104) and row 2 col 8 is index 35 at (152, 140).
     * Hotbar indices 0 to 8 sit on y 162.
     */
    private void addPlayerSlots(Inventory playerInv) {
        for (int row = 0; row < 3; ++row)
            for (int col = 0; col < 9; ++col)
                addSlot(new Slot(playerInv, col + (row + 1) * 9, PLAYER_INV_X + col * 18, PLAYER_INV_Y + row * 18));
        for (int col = 0; col < 9; ++col)
            addSlot(new Slot(playerInv, col, PLAYER_INV_X + col * 18, HOTBAR_Y));
    }

    /**
     * Without a resolved part, the configured base range is shown instead.
     */
    public int getEffectiveRange() {
        return part != null
                ? part.getEffectiveRange()
                : GreatStorageConfig.wirelessTransmitterBaseRange.get();
    }

    /**
     * Shift-click from the player slots only accepts wireless upgrades and moves them into slots 0
     * to 3. From an upgrade slot, items go into slots 4 to 39 (end bound 31 + 9 = 40, exclusive),
     * filling from the hotbar's last slot backwards. Returning EMPTY stops the caller's repeat
     * loop, while returning the copy signals that something moved.
     */
    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        Slot slot = this.slots.get(index);
        if (slot == null || !slot.hasItem())
            return ItemStack.EMPTY;

        ItemStack stack = slot.getItem();
        ItemStack copy = stack.copy();

        if (index >= INV_START) {
            if (!isWirelessUpgrade(stack))
                return ItemStack.EMPTY;
            if (!moveItemStackTo(stack, UPGRADE_START, INV_START, false))
                return ItemStack.EMPTY;
        } else {
            if (!moveItemStackTo(stack, INV_START, HOTBAR_START + 9, true))
                return ItemStack.EMPTY;
        }

        // A fully moved stack leaves its source slot cleared; a partial move only marks the slot
        // changed.
        if (stack.isEmpty())
            slot.set(ItemStack.EMPTY);
        else
            slot.setChanged();
        return copy;
    }

    @Override
    public boolean stillValid(Player player) {
        // The menu closes when the cable is gone or its face no longer holds a transmitter part.
        // It also closes when the player is more than 8 blocks from the cable's center (64 is 8
        // squared), or when the cable's network denies block permission.
        BlockEntity be = player.level().getBlockEntity(cablePos);
        if (!(be instanceof CableBlockEntity cable))
            return false;
        if (!(cable.getPart(face) instanceof WirelessTransmitterCablePart))
            return false;
        if (player.distanceToSqr(cablePos.getX() + 0.5, cablePos.getY() + 0.5,
                cablePos.getZ() + 0.5) > 64.0)
            return false;
        INetwork network = cable.getNetwork();
        if (network != null && !network.getPermissions(player).blocks())
            return false;
        return true;
    }
}
