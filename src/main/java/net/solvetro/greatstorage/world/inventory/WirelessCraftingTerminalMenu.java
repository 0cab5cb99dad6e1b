/*
 * Wireless version of the crafting terminal: the menu keeps the network id, transmitter position
 * and range it was opened through, and looks the network up in NetworkManager on each call instead
 * of holding a block entity. The server side is built through createProvider and reads sort
 * preferences from the player's wireless terminal item; the client side reads the same values from
 * the opening buffer. Every tenth game tick the server closes the menu when the player is out of
 * range and otherwise pushes a fresh item snapshot, and stillValid adds range and read/items
 * permission checks.
 */
package net.solvetro.greatstorage.world.inventory;

import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import javax.annotation.Nullable;

import net.solvetro.greatstorage.api.network.INetwork;
import net.solvetro.greatstorage.api.security.SecurityPermissions;
import net.solvetro.greatstorage.init.GreatStorageModMenus;
import net.solvetro.greatstorage.item.UniversalWirelessTerminalItem;
import net.solvetro.greatstorage.network.NetworkManager;
import net.solvetro.greatstorage.network.WirelessRegistry;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

/**
 * Crafting terminal reached through a wireless transmitter. The grid has no
 * block to live in, so it goes back to the player when the menu closes.
 */
public class WirelessCraftingTerminalMenu extends CraftingTerminalMenu {

    private final UUID networkId;
    /**
     * The transmitter the menu was opened through, compared against by isInRange.
     */
    private final BlockPos transmitterPos;
    private final int transmitterRange;
    /**
     * Kept to reach the player in broadcastChanges, where only a server player gets updates.
     */
    private final Inventory playerInventory;

    /** Client constructor: [varInt rows][UUID][BlockPos][varInt range], then optionally [Utf sortMode][bool ascending]. */
    public WirelessCraftingTerminalMenu(int id, Inventory playerInv, RegistryFriendlyByteBuf buf) {
        // The row count is read as the super argument, so it comes first; the writer must put
        // rows, UUID, position and range in that order.
        super(GreatStorageModMenus.WIRELESS_CRAFTING_TERMINAL.get(), id, playerInv, null,
                playerInv.player.level(), buf.readVarInt());
        this.networkId = buf.readUUID();
        this.transmitterPos = buf.readBlockPos();
        this.transmitterRange = buf.readVarInt();
        this.playerInventory = playerInv;

        // Sort data is an optional tail; a short buffer or an unknown mode name throws and is
        // swallowed, leaving the default sort.
        if (buf.isReadable()) {
            try {
                String modeName = buf.readUtf();
                boolean asc = buf.readBoolean();
                setSortMode(TerminalMenu.SortMode.valueOf(modeName));
                setSortAscending(asc);
            } catch (Exception ignored) {}
        }
    }

    public WirelessCraftingTerminalMenu(int id, Inventory playerInv, UUID networkId, BlockPos transmitterPos,
            int range, int rows) {
        super(GreatStorageModMenus.WIRELESS_CRAFTING_TERMINAL.get(), id, playerInv, null,
                playerInv.player.level(), rows);
        this.networkId = networkId;
        this.transmitterPos = transmitterPos;
        this.transmitterRange = range;
        this.playerInventory = playerInv;
        // Only this constructor reads the item; the client one takes sort settings from the
        // buffer.
        loadSortPrefsFromItem(playerInv);
    }

    private void loadSortPrefsFromItem(Inventory inv) {
        ItemStack stack = UniversalWirelessTerminalItem.findWirelessTerminal(inv.player);
        if (stack.isEmpty()) return;
        CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        if (data == null) return;
        CompoundTag tag = data.copyTag();
        // A stored name that is not a SortMode constant makes valueOf throw
        // IllegalArgumentException, which keeps the current mode.
        if (tag.contains("SortMode")) {
            try {
                setSortMode(TerminalMenu.SortMode.valueOf(tag.getString("SortMode")));
            } catch (IllegalArgumentException ignored) {}
        }
        if (tag.contains("SortAscending")) {
            setSortAscending(tag.getBoolean("SortAscending"));
        }
    }

    public static MenuProvider createProvider(UUID networkId, BlockPos transmitterPos, int range, int rows) {
        return new SimpleMenuProvider(
                (id, inv, player) -> new WirelessCraftingTerminalMenu(id, inv, networkId, transmitterPos, range, rows),
                Component.translatable("block.great_storage.crafting_terminal"));
    }

    @Override
    @Nullable
    public INetwork getNetwork() {
        // Null when no network has this id, and stillValid then checks range alone.
        return NetworkManager.get().getNetwork(networkId);
    }

    @Override
    public void broadcastChanges() {
        super.broadcastChanges();
        if (playerInventory.player instanceof ServerPlayer sp) {
            // Runs only on game times divisible by 10: at 1230 the range check and snapshot
            // happen, at 1235 nothing does.
            if (sp.level().getGameTime() % 10 != 0) return;
            if (!isInRange(sp)) {
                // Leaving range closes the menu from the server, and no snapshot is sent in that
                // tick.
                sp.closeContainer();
                return;
            }
            sendUpdateToPlayer(sp);
        }
    }

    @Override
    public boolean stillValid(Player player) {
        if (!isInRange(player)) return false;
        INetwork network = getNetwork();
        if (network != null) {
            SecurityPermissions perms = network.getPermissions(player);
            // Both read and items permissions are required.
            if (!perms.read() || !perms.items()) return false;
        }
        return true;
    }

    public UUID getNetworkId() {
        return networkId;
    }

    public BlockPos getTransmitterPos() {
        return transmitterPos;
    }

    public int getTransmitterRange() {
        return transmitterRange;
    }

    private boolean isInRange(Player player) {
        Optional<Map.Entry<BlockPos, WirelessRegistry.WirelessTxEntry>> entry = WirelessRegistry
                .findNearestOnNetwork(player.level(), player.blockPosition(), networkId);
        // The transmitter of this network nearest to the player must be the one the menu was
        // opened through, so standing nearer to a different transmitter of the same network also
        // counts as out of range.
        return entry.isPresent() && entry.get().getKey().equals(transmitterPos);
    }
}
