/*
 * Runs the item terminal over a network reached through a wireless transmitter instead of a placed
 * block. The menu looks up the network by UUID on each use and, about every ten game ticks on the
 * server, checks that the player still resolves to the same transmitter. If not, it closes the
 * screen; otherwise it sends the stored item list plus craftable items. The buffer constructor
 * reads the row count first, then the UUID, position, range and optional sort settings. The server
 * constructor takes its sort settings from the player's wireless terminal item.
 */
package net.solvetro.greatstorage.world.inventory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.solvetro.greatstorage.api.network.INetwork;
import net.solvetro.greatstorage.api.security.SecurityPermissions;
import net.solvetro.greatstorage.api.storage.StorageStack;
import net.solvetro.greatstorage.init.GreatStorageModMenus;
import net.solvetro.greatstorage.item.UniversalWirelessTerminalItem;
import net.solvetro.greatstorage.network.NetworkManager;
import net.solvetro.greatstorage.network.WirelessRegistry;
import net.solvetro.greatstorage.network.packet.TerminalUpdatePacket;
import net.solvetro.greatstorage.storage.channel.ItemStorageChannel;
import net.solvetro.greatstorage.storage.channel.ItemStorageKey;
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
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

public class WirelessTerminalMenu extends TerminalMenu {

    public static final int DEFAULT_ROWS = 5;

    private final UUID networkId;
    private final BlockPos transmitterPos;
    private final int transmitterRange;
    private final Inventory playerInventory;

    public WirelessTerminalMenu(int id, Inventory playerInv, RegistryFriendlyByteBuf buf) {
        // The row count is read before anything else because the superclass needs it for layout.
        // The writer must send rows, UUID, position, range, then the optional sort fields, in that
        // order.
        super(GreatStorageModMenus.WIRELESS_TERMINAL.get(), id, playerInv, null, buf.readVarInt());
        this.networkId = buf.readUUID();
        this.transmitterPos = buf.readBlockPos();
        this.transmitterRange = buf.readVarInt();
        this.playerInventory = playerInv;

        // Sort settings are an optional tail. An unknown mode name makes valueOf throw before the
        // ascending flag is applied, so both keep their defaults.
        if (buf.isReadable()) {
            try {
                String modeName = buf.readUtf();
                boolean asc = buf.readBoolean();
                this.setSortMode(SortMode.valueOf(modeName));
                this.setSortAscending(asc);
            } catch (Exception ignored) {}
        }
    }

    public WirelessTerminalMenu(int id, Inventory playerInv, UUID networkId, BlockPos transmitterPos, int range,
            int rows) {
        super(GreatStorageModMenus.WIRELESS_TERMINAL.get(), id, playerInv, null, rows);
        this.networkId = networkId;
        this.transmitterPos = transmitterPos;
        this.transmitterRange = range;
        this.playerInventory = playerInv;

        loadSortPrefsFromItem(playerInv);
    }

    /**
     * Reads sort preferences from the custom data of the wireless terminal the player carries. A
     * missing key leaves that setting unchanged. An unknown mode name is ignored on its own, while
     * SortAscending is still applied.
     */
    private void loadSortPrefsFromItem(Inventory inv) {
        ItemStack stack = UniversalWirelessTerminalItem.findWirelessTerminal(inv.player);
        if (!stack.isEmpty()) {
            CustomData data = stack.get(DataComponents.CUSTOM_DATA);
            if (data != null) {
                CompoundTag tag = data.copyTag();
                if (tag.contains("SortMode")) {
                    try {
                        setSortMode(SortMode.valueOf(tag.getString("SortMode")));
                    } catch (IllegalArgumentException ignored) {}
                }
                if (tag.contains("SortAscending")) {
                    setSortAscending(tag.getBoolean("SortAscending"));
                }
            }
        }
    }

    public static MenuProvider createProvider(UUID networkId, BlockPos transmitterPos, int range, int rows) {
        return new SimpleMenuProvider(
                (id, inv, player) -> new WirelessTerminalMenu(id, inv, networkId, transmitterPos, range, rows),
                Component.translatable("block.great_storage.terminal"));
    }

    @Override
    public @Nullable INetwork getNetwork() {
        // Looked up on every call rather than cached, so this is null whenever no network with
        // this id exists.
        return NetworkManager.get().getNetwork(networkId);
    }

    @Override
    public void sendUpdateToPlayer(ServerPlayer player) {
        // Nothing is sent while the network is missing or inactive, so the client keeps showing
        // its last list.
        INetwork network = getNetwork();
        if (network == null || !network.isActive())
            return;

        Collection<StorageStack<ItemStorageKey>> stored = network.getStorage()
                .getStored(ItemStorageChannel.INSTANCE);
        // Copied so that appending zero-amount craftable entries does not touch the collection
        // returned by storage.
        List<StorageStack<ItemStorageKey>> all = new ArrayList<>(stored);

        // craftKeys holds every craftable key, including those already stored. For example, with
        // 64 iron stored and both iron and gold craftable, the list gets iron at 64 plus gold at
        // 0, and craftKeys holds iron and gold.
        Set<ItemStorageKey> craftKeys = new HashSet<>();
        Set<ItemStorageKey> storedKeys = new HashSet<>();
        for (var s : stored)
            storedKeys.add(s.resource());

        // Craftable items not in storage are listed with an amount of zero
        for (var craftable : network.getCrafting().getCraftableItems()) {
            // Empty stacks from the crafting list are skipped, so they never become keys.
            if (craftable.isEmpty())
                continue;
            var key = ItemStorageKey.of(craftable);
            craftKeys.add(key);
            if (!storedKeys.contains(key)) {
                all.add(new StorageStack<>(key, 0L));
            }
        }

        PacketDistributor.sendToPlayer(player, new TerminalUpdatePacket(all, craftKeys));
    }

    @Override
    public void broadcastChanges() {
        super.broadcastChanges();
        if (playerInventory.player instanceof ServerPlayer sp) {
            long gameTime = sp.level().getGameTime();
            // Work runs only on game ticks divisible by ten. For example, tick 1230 checks range
            // and sends an update, while ticks 1231 to 1239 do nothing.
            if (gameTime % 10 != 0)
                return;

            // The range check comes before the send, so a player who has moved out of range gets
            // the screen closed instead of another update.
            if (!isInRange(sp)) {
                sp.closeContainer();
                return;
            }

            sendUpdateToPlayer(sp);
        }
    }

    @Override
    public boolean stillValid(Player player) {
        // The player must still resolve to this transmitter and, when the network exists, needs
        // both read and items permission. A missing network leaves the menu valid as long as the
        // range check passes.
        if (!isInRange(player)) {
            return false;
        }
        INetwork network = getNetwork();
        if (network != null) {
            SecurityPermissions perms = network.getPermissions(player);
            if (!perms.read() || !perms.items()) {
                return false;
            }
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

    /**
     * Passes only when the nearest transmitter on this network to the player's block position is
     * exactly the one this menu was opened through. A nearer transmitter on the same network makes
     * it fail even though the player is still near this one.
     */
    private boolean isInRange(Player player) {
        Optional<Map.Entry<BlockPos, WirelessRegistry.WirelessTxEntry>> entry = WirelessRegistry
                .findNearestOnNetwork(player.level(), player.blockPosition(), networkId);
        if (entry.isEmpty()) {
            return false;
        }
        return entry.get().getKey().equals(transmitterPos);
    }
}
