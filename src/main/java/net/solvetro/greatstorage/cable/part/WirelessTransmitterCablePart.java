package net.solvetro.greatstorage.cable.part;

import net.solvetro.greatstorage.api.cable.CablePartType;
import net.solvetro.greatstorage.api.cable.ICablePart;
import net.solvetro.greatstorage.api.network.INetwork;
import net.solvetro.greatstorage.block.entity.CableBlockEntity;
import net.solvetro.greatstorage.config.GreatStorageConfig;
import net.solvetro.greatstorage.init.GreatStorageModItems;
import net.solvetro.greatstorage.item.DimensionCardItem;
import net.solvetro.greatstorage.item.InfiniteRangeCardItem;
import net.solvetro.greatstorage.item.RangeUpgradeItem;
import net.solvetro.greatstorage.network.WirelessRegistry;
import net.solvetro.greatstorage.world.inventory.WirelessTransmitterPartMenu;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.items.ItemStackHandler;

/**
 * Wireless Transmitter — broadcasts this network's storage so distant
 * Wireless Receivers can access it. Range scales with range upgrades.
 * Each tick the part registers itself in WirelessRegistry with its
 * current effective range.
 *
 * 无线发射器 —— 广播本网络存储，使远处的无线接收器可访问。
 * 范围随范围升级扩展。本外设每 tick 以当前有效范围在 WirelessRegistry 中注册。
 */
public class WirelessTransmitterCablePart implements ICablePart {

    public static final int UPGRADE_SLOTS = 4;

    private final ItemStackHandler upgradeHandler = new ItemStackHandler(UPGRADE_SLOTS) {
        @Override
        public int getSlotLimit(int slot) {
            return 1;
        }
    };

    @Override
    public CablePartType getType() {
        return CablePartType.WIRELESS_TRANSMITTER;
    }

    @Override
    public int getEnergyUsage() {
        int perUpgrade = GreatStorageConfig.wirelessTransmitterPartEnergyPerUpgrade.get();
        // Base transmitter upkeep plus energy for the installed range upgrades;
        // a dimension card adds 16 upgrades' worth, an infinite-range card 8.
        int usage = GreatStorageConfig.wirelessTransmitterPartBaseEnergy.get() + perUpgrade * getRangeUpgradeCount();
        if (isCrossDimension()) {
            usage += perUpgrade * 16;
        } else if (hasInfiniteRange()) {
            usage += perUpgrade * 8;
        }
        return usage;
    }

    public int getRangeUpgradeCount() {
        int count = 0;
        for (int i = 0; i < UPGRADE_SLOTS; i++) {
            if (upgradeHandler.getStackInSlot(i).getItem() instanceof RangeUpgradeItem) {
                count++;
            }
        }
        return count;
    }

    /** True if an infinite-range or cross-dimension card is installed. */
    public boolean hasInfiniteRange() {
        for (int i = 0; i < UPGRADE_SLOTS; i++) {
            Item it = upgradeHandler.getStackInSlot(i).getItem();
            if (it instanceof InfiniteRangeCardItem || it instanceof DimensionCardItem) return true;
        }
        return false;
    }

    /** True if the dimension card is present; only it makes the transmitter cross-dimension. */
    public boolean isCrossDimension() {
        for (int i = 0; i < UPGRADE_SLOTS; i++) {
            if (upgradeHandler.getStackInSlot(i).getItem() instanceof DimensionCardItem) return true;
        }
        return false;
    }

    /** Infinite range when an infinite card is installed, else base + per-upgrade range. */
    public int getEffectiveRange() {
        if (hasInfiniteRange()) return Integer.MAX_VALUE;
        return GreatStorageConfig.wirelessTransmitterBaseRange.get()
                + GreatStorageConfig.wirelessTransmitterRangePerUpgrade.get() * getRangeUpgradeCount();
    }

    public ItemStackHandler getUpgradeHandler() {
        return upgradeHandler;
    }

    @Override
    public void tick(INetwork network, Level level, BlockPos cablePos, Direction face) {
        WirelessRegistry.registerWirelessTx(level, cablePos, network.getId(), getEffectiveRange(), isCrossDimension());
    }

    @Override
    public void onNetworkLost(Level level, BlockPos cablePos, Direction face) {
        WirelessRegistry.unregisterWirelessTx(level, cablePos);
    }

    /** When the part is broken off the cable: unregister the transmitter and
     *  drop its installed upgrades at the broken part's position. */
    @Override
    public void dropContents(Level level, BlockPos pos) {
        WirelessRegistry.unregisterWirelessTx(level, pos);
        for (int i = 0; i < UPGRADE_SLOTS; i++) {
            ItemStack stack = upgradeHandler.getStackInSlot(i);
            if (!stack.isEmpty()) {
                level.addFreshEntity(new ItemEntity(level, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, stack));
                upgradeHandler.setStackInSlot(i, ItemStack.EMPTY);
            }
        }
    }

    @Override
    public Item getDropItem() {
        return GreatStorageModItems.WIRELESS_TRANSMITTER_PART.get();
    }

    @Override
    public MenuProvider createMenuProvider(CableBlockEntity cable, Direction face) {
        return new PartMenuProvider(cable, face);
    }

    @Override
    public void save(CompoundTag tag, HolderLookup.Provider registries) {
        tag.put("Upgrades", upgradeHandler.serializeNBT(registries));
    }

    @Override
    public void load(CompoundTag tag, HolderLookup.Provider registries) {
        if (tag.contains("Upgrades")) {
            upgradeHandler.deserializeNBT(registries, tag.getCompound("Upgrades"));
        }
    }

    /** Provider that opens the wireless transmitter part menu. */
    public static class PartMenuProvider implements MenuProvider {
        private final CableBlockEntity cable;
        private final Direction face;

        public PartMenuProvider(CableBlockEntity cable, Direction face) {
            this.cable = cable;
            this.face = face;
        }

        @Override
        public AbstractContainerMenu createMenu(int id, Inventory playerInv, Player player) {
            return new WirelessTransmitterPartMenu(id, playerInv, cable, face);
        }

        @Override
        public Component getDisplayName() {
            return Component.translatable("item.great_storage.wireless_transmitter_part");
        }
    }
}
