/*
 * Wireless version of the fluid terminal: the menu keeps the network id, transmitter position and
 * range, and resolves the network through NetworkManager instead of a block entity. Sort
 * preferences come from the wireless terminal item on the server and from the opening buffer on
 * the client. Every tenth game tick the server closes the menu when the player is out of range,
 * and otherwise sends a FluidTerminalUpdatePacket with the network's stored fluids when the
 * network exists and is active; stillValid adds range and read/fluids permission checks.
 */
package net.solvetro.greatstorage.world.inventory;

import java.util.ArrayList;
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
import net.solvetro.greatstorage.network.packet.FluidTerminalUpdatePacket;
import net.solvetro.greatstorage.storage.channel.FluidStorageChannel;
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

/**
 * Fluid terminal reached through a wireless transmitter; closes when the
 * player leaves the transmitter's range.
 */
public class WirelessFluidTerminalMenu extends FluidTerminalMenu {

    private final UUID networkId;
    private final BlockPos transmitterPos;
    private final int transmitterRange;
    private final Inventory playerInventory;

    /** Client constructor: [UUID][BlockPos][varInt range], then optionally [Utf sortMode][bool ascending]. */
    public WirelessFluidTerminalMenu(int id, Inventory playerInv, RegistryFriendlyByteBuf buf) {
        // Unlike the crafting variant, no row count comes first; the buffer starts with the
        // network UUID.
        super(GreatStorageModMenus.WIRELESS_FLUID_TERMINAL.get(), id, playerInv, null);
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
                setSortMode(SortMode.valueOf(modeName));
                setSortAscending(asc);
            } catch (Exception ignored) {}
        }
    }

    public WirelessFluidTerminalMenu(int id, Inventory playerInv, UUID networkId, BlockPos transmitterPos, int range) {
        super(GreatStorageModMenus.WIRELESS_FLUID_TERMINAL.get(), id, playerInv, null);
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
        // Fluid sorting uses its own keys on the same item, so it does not overwrite the SortMode
        // and SortAscending that the item terminals store.
        if (tag.contains("FluidSortMode")) {
            try {
                setSortMode(SortMode.valueOf(tag.getString("FluidSortMode")));
            } catch (IllegalArgumentException ignored) {}
        }
        if (tag.contains("FluidSortAscending")) {
            setSortAscending(tag.getBoolean("FluidSortAscending"));
        }
    }

    public static MenuProvider createProvider(UUID networkId, BlockPos transmitterPos, int range) {
        return new SimpleMenuProvider(
                (id, inv, player) -> new WirelessFluidTerminalMenu(id, inv, networkId, transmitterPos, range),
                Component.translatable("block.great_storage.fluid_terminal"));
    }

    @Override
    @Nullable
    protected INetwork resolveNetwork() {
        // Null when no network has this id, and stillValid then checks range alone.
        return NetworkManager.get().getNetwork(networkId);
    }

    @Override
    public void broadcastChanges() {
        super.broadcastChanges();
        if (!(playerInventory.player instanceof ServerPlayer sp)) return;
        // Runs only on game times divisible by 10: at 1230 the check and packet happen, at 1235
        // nothing does.
        if (sp.level().getGameTime() % 10 != 0) return;
        if (!isInRange(sp)) {
            // Leaving range closes the menu from the server, and no packet is sent in that tick.
            sp.closeContainer();
            return;
        }
        INetwork network = resolveNetwork();
        // No packet goes out while the network is missing or inactive, so the client keeps the
        // last list it got.
        if (network == null || !network.isActive()) return;
        // The stored fluids are copied into a new ArrayList, so the packet carries its own list
        // rather than the storage's collection.
        PacketDistributor.sendToPlayer(sp, new FluidTerminalUpdatePacket(
                new ArrayList<>(network.getStorage().getStored(FluidStorageChannel.INSTANCE))));
    }

    @Override
    public boolean stillValid(Player player) {
        if (!isInRange(player)) return false;
        INetwork network = resolveNetwork();
        if (network != null) {
            SecurityPermissions perms = network.getPermissions(player);
            // Both read and fluids permissions are required.
            if (!perms.read() || !perms.fluids()) return false;
        }
        return true;
    }

    private boolean isInRange(Player player) {
        Optional<Map.Entry<BlockPos, WirelessRegistry.WirelessTxEntry>> entry = WirelessRegistry
                .findNearestOnNetwork(player.level(), player.blockPosition(), networkId);
        // The transmitter of this network nearest to the player must be the one the menu was
        // opened through; being nearer to another transmitter of the network also closes the menu.
        return entry.isPresent() && entry.get().getKey().equals(transmitterPos);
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
}
