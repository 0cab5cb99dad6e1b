/*
 * Menu for a chemical terminal used wirelessly: it is bound to a network ID and the transmitter
 * position the player opened it from. The server builds it through createProvider, which loads
 * sort preferences from the player's wireless terminal item. The client builds it from an opening
 * buffer, which must be written in this order: UUID, block position, varint range, then an
 * optional sort-mode name and ascending flag. On the server, every tenth game tick it rechecks
 * that the same transmitter is still the nearest one on the network. It closes the container if
 * not, and otherwise sends the network's full chemical list to the player.
 */
package net.solvetro.greatstorage.compat.mekanism.client;

import java.util.ArrayList;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import mekanism.api.chemical.ChemicalStack;

import net.solvetro.greatstorage.api.network.INetwork;
import net.solvetro.greatstorage.api.storage.StorageStack;
import net.solvetro.greatstorage.compat.mekanism.MekanismCompat;
import net.solvetro.greatstorage.compat.mekanism.network.ChemicalTerminalUpdatePacket;
import net.solvetro.greatstorage.compat.mekanism.storage.ChemicalStorageChannel;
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
import net.neoforged.neoforge.network.PacketDistributor;

import org.jetbrains.annotations.Nullable;

/**
 * 无线化学品终端容器菜单。
 * <p>
 * 继承 {@link ChemicalTerminalMenu}，增加无线连接逻辑：
 * <ul>
 *   <li>客户端通过 RegistryFriendlyByteBuf 读取网络 ID、发射器坐标和范围</li>
 *   <li>广播变更时验证范围/网络有效性，超出范围自动关闭</li>
 *   <li>每 10 tick 发送化学品数据更新包</li>
 * </ul>
 */
public class WirelessChemicalTerminalMenu extends ChemicalTerminalMenu {

    private final UUID networkId;
    private final BlockPos transmitterPos;
    private final int transmitterRange;
    private final Inventory playerInventory;

    /** 客户端构造：从网络缓冲区读取无线连接信息 */
    public WirelessChemicalTerminalMenu(int id, Inventory playerInv, RegistryFriendlyByteBuf buf) {
        super(MekanismCompat.WIRELESS_CHEMICAL_TERMINAL_MENU.get(), id, playerInv, null);
        this.networkId = buf.readUUID();
        this.transmitterPos = buf.readBlockPos();
        this.transmitterRange = buf.readVarInt();
        this.playerInventory = playerInv;

        // The sort fields are optional trailing data. If they are missing, the menu keeps its
        // default sort; an unknown mode name or a failed read is swallowed and leaves the defaults
        // in place as well.
        if (buf.isReadable()) {
            try {
                String modeName = buf.readUtf();
                boolean asc = buf.readBoolean();
                this.setSortMode(
                        net.solvetro.greatstorage.compat.mekanism.client
                                .ChemicalTerminalMenu.SortMode.valueOf(modeName));
                this.setSortAscending(asc);
            } catch (Exception e) { }
        }
    }

    /** 服务端构造：直接传入网络 ID 和发射器信息 */
    public WirelessChemicalTerminalMenu(int id, Inventory playerInv, UUID networkId,
            BlockPos transmitterPos, int range) {
        super(MekanismCompat.WIRELESS_CHEMICAL_TERMINAL_MENU.get(), id, playerInv, null);
        this.networkId = networkId;
        this.transmitterPos = transmitterPos;
        this.transmitterRange = range;
        this.playerInventory = playerInv;
        loadSortPrefsFromItem(playerInv);
    }

    /**
     * Reads the ChemicalSortMode name and the ChemicalSortAscending flag from the custom data of
     * the wireless terminal found for the player. A missing item, missing data or an unrecognised
     * mode name leaves the corresponding setting unchanged.
     */
    private void loadSortPrefsFromItem(Inventory inv) {
        ItemStack stack = UniversalWirelessTerminalItem.findWirelessTerminal(inv.player);
        if (!stack.isEmpty()) {
            CustomData cd =
                    stack.get(DataComponents.CUSTOM_DATA);
            if (cd != null) {
                CompoundTag tag = cd.copyTag();
                if (tag.contains("ChemicalSortMode")) {
                    try {
                        this.setSortMode(
                                net.solvetro.greatstorage.compat.mekanism.client
                                        .ChemicalTerminalMenu.SortMode.valueOf(
                                                tag.getString("ChemicalSortMode")));
                    } catch (IllegalArgumentException e) { }
                }
                if (tag.contains("ChemicalSortAscending")) {
                    this.setSortAscending(tag.getBoolean("ChemicalSortAscending"));
                }
            }
        }
    }

    /**
     * The lambda captures the network ID, position and range, so every menu opened through this
     * provider is the server-side variant bound to that transmitter.
     */
    public static MenuProvider createProvider(UUID networkId, BlockPos transmitterPos, int range) {
        return new SimpleMenuProvider(
                (id, inv, player) -> new WirelessChemicalTerminalMenu(id, inv, networkId, transmitterPos, range),
                Component.translatable("block.great_storage.chemical_terminal")
        );
    }

    @Nullable
    @Override
    protected INetwork resolveNetwork() {
        // Looked up again on each call, so a network that has been removed yields null instead of
        // a stale reference.
        return NetworkManager.get().getNetwork(networkId);
    }

    @Override
    public void broadcastChanges() {
        super.broadcastChanges();
        if (!(playerInventory.player instanceof ServerPlayer sp)) return;
        // Throttles the work to game times divisible by 10; for example, it runs at 1230 and skips
        // 1235. The range check is throttled the same way, so leaving range can take up to 9 ticks
        // to close the menu.
        if (sp.level().getGameTime() % 10 != 0) return;
        if (!isInRange(sp)) { sp.closeContainer(); return; }
        INetwork network = resolveNetwork();
        // While the network is missing or inactive, no packet is sent, so the client keeps showing
        // the last list it received.
        if (network == null || !network.isActive()) return;
        ArrayList<StorageStack<ChemicalStack>> chemicals = new ArrayList<>(
                network.getStorage().getStored(ChemicalStorageChannel.INSTANCE));
        PacketDistributor.sendToPlayer(sp, new ChemicalTerminalUpdatePacket(chemicals));
    }

    @Override
    public boolean stillValid(Player player) {
        return isInRange(player);
    }

    /**
     * Counts as in range only when a transmitter on this network is found for the player's block
     * position and it is exactly the transmitter this menu was opened from. If a different
     * transmitter on the same network is the nearest one, the check fails and the menu is closed.
     */
    private boolean isInRange(Player player) {
        Optional<Map.Entry<BlockPos, WirelessRegistry.WirelessTxEntry>> entry =
                WirelessRegistry.findNearestOnNetwork(player.level(), player.blockPosition(), networkId);
        if (entry.isEmpty()) return false;
        return entry.get().getKey().equals(transmitterPos);
    }

    // ========= Getters =========
    public UUID getNetworkId() { return networkId; }
    public BlockPos getTransmitterPos() { return transmitterPos; }
    public int getTransmitterRange() { return transmitterRange; }
}
