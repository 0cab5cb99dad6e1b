/*
 * Implements a handheld terminal item that binds to a storage network and later opens one of
 * several network menus from a distance. Shift-right-clicking a controller on the server writes
 * the network UUID, split into two longs, into the stack's custom data. A normal right-click goes
 * through use → tryOpen → openTab. That path reads the bound id and finds the nearest wireless
 * transmitter on that network. It then checks that the network exists, is active and grants read
 * permission, and opens the menu for the chosen tab. The same custom data holds the last opened
 * tab and the sort and row preferences, which openTab reads from the first universal terminal
 * found on the player and writes into the menu's opening buffer.
 */
package net.solvetro.greatstorage.item;

import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.solvetro.greatstorage.api.network.INetwork;
import net.solvetro.greatstorage.api.network.INetworkNode;
import net.solvetro.greatstorage.block.ControllerBlock;
import net.solvetro.greatstorage.block.CreativeControllerBlock;
import net.solvetro.greatstorage.compat.curios.CuriosCompat;
import net.solvetro.greatstorage.compat.mekanism.WirelessChemicalTerminalHelper;
import net.solvetro.greatstorage.network.Network;
import net.solvetro.greatstorage.network.NetworkManager;
import net.solvetro.greatstorage.network.WirelessRegistry;
import net.solvetro.greatstorage.world.inventory.WirelessCraftingTerminalMenu;
import net.solvetro.greatstorage.world.inventory.WirelessFluidTerminalMenu;
import net.solvetro.greatstorage.world.inventory.WirelessStatsMenu;
import net.solvetro.greatstorage.world.inventory.WirelessTerminalMenu;
import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.fml.ModList;

public class UniversalWirelessTerminalItem extends Item {

    /**
     * Tab indices accepted by tryOpen and openTab and stored under LastTab; openTab maps each of
     * these five values to a menu and returns false for any other value.
     */
    public static final int TAB_ITEMS    = 0;
    public static final int TAB_CRAFTING = 1;
    public static final int TAB_FLUIDS   = 2;
    public static final int TAB_CHEMICALS = 3;
    public static final int TAB_STATS    = 4;

    /**
     * Custom-data keys: the bound UUID is stored as its high and low 64-bit halves, and LastTab
     * holds a tab index.
     */
    private static final String TAG_MOST = "BoundNetMost";
    private static final String TAG_LEAST = "BoundNetLeast";
    private static final String TAG_LAST_TAB = "LastTab";

    public UniversalWirelessTerminalItem(Properties properties) {
        // Limiting the stack to one means each terminal stack has its own binding, last tab and
        // preferences.
        super(properties.stacksTo(1));
    }

    @Override
    public InteractionResult useOn(UseOnContext context) {
        Level level = context.getLevel();
        Player player = context.getPlayer();
        // Binding needs a sneaking player; otherwise PASS lets the click fall through to other
        // handling.
        if (player == null || !player.isShiftKeyDown()) return InteractionResult.PASS;
        Block block = level.getBlockState(context.getClickedPos()).getBlock();
        // Either controller block kind can be used for binding; clicks on any other block pass.
        if (!(block instanceof ControllerBlock) && !(block instanceof CreativeControllerBlock))
            return InteractionResult.PASS;
        // Only the server writes the binding; on the client the method goes straight to the sided
        // success result.
        if (!level.isClientSide) {
            BlockEntity be = level.getBlockEntity(context.getClickedPos());
            // If the block entity is not a network node, nothing is written and no message is
            // shown, but success is still returned.
            if (be instanceof INetworkNode node) {
                INetwork net = node.getNetwork();
                if (net != null) {
                    UUID id = net.getId();
                    // Overwrites any earlier binding on this stack, so rebinding to another
                    // controller replaces the old network id.
                    CustomData.update(DataComponents.CUSTOM_DATA, context.getItemInHand(), tag -> {
                        tag.putLong(TAG_MOST, id.getMostSignificantBits());
                        tag.putLong(TAG_LEAST, id.getLeastSignificantBits());
                    });
                    // The true flag shows the message in the action bar instead of chat.
                    player.displayClientMessage(Component.translatable("item.great_storage.wireless_terminal.bound"), true);
                } else {
                    player.displayClientMessage(Component.translatable("item.great_storage.wireless_terminal.no_network"), true);
                }
            }
        }
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    @Override
    public InteractionResultHolder<ItemStack> use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // Opening happens only on a server player and reopens the last saved tab; the result is
        // fail when any check in tryOpen rejects.
        if (!level.isClientSide && player instanceof ServerPlayer sp) {
            return tryOpen(sp, stack, getLastTab(stack))
                    ? InteractionResultHolder.sidedSuccess(stack, false)
                    : InteractionResultHolder.fail(stack);
        }
        // The client does not open anything itself and only reports success; the server decides
        // whether a menu appears.
        return InteractionResultHolder.sidedSuccess(stack, level.isClientSide);
    }

    // ── Shared opening logic ─────────────────────────────────────────────────

    /** Open the requested tab. Saves it as the last-used tab unless it is the stats tab. */
    public static boolean tryOpen(ServerPlayer player, ItemStack stack, int tab) {
        // Checks run in a fixed order: bound id, nearest transmitter, live active network, read
        // permission. Each failure sends an action-bar message and returns false before the tab is
        // saved.
        UUID boundId = getBoundNetworkId(stack);
        if (boundId == null) {
            player.displayClientMessage(Component.translatable("item.great_storage.wireless_terminal.not_bound"), true);
            return false;
        }
        // The result pairs the transmitter's position with its registry entry, and it is empty
        // when the registry finds no transmitter for this id from the player's position.
        var nearest = WirelessRegistry.findNearestOnNetwork(player.level(), player.blockPosition(), boundId);
        if (nearest.isEmpty()) {
            player.displayClientMessage(Component.translatable("item.great_storage.wireless_terminal.no_signal"), true);
            return false;
        }
        BlockPos txPos = nearest.get().getKey();
        WirelessRegistry.WirelessTxEntry txEntry = nearest.get().getValue();
        // The network is looked up by the transmitter entry's id rather than by boundId.
        Network network = NetworkManager.get().getNetwork(txEntry.networkId());
        // A missing or inactive network gives the same no_signal message as having no transmitter.
        if (network == null || !network.isActive()) {
            player.displayClientMessage(Component.translatable("item.great_storage.wireless_terminal.no_signal"), true);
            return false;
        }
        if (!network.getPermissions(player).read()) {
            player.displayClientMessage(Component.translatable("gui.great_storage.security.no_access"), true);
            return false;
        }
        // The tab is saved after every check passes but before openTab runs, so an unknown tab or
        // a chemical tab that cannot open is still stored. The stats tab is never stored, so the
        // next plain use reopens the previous tab.
        if (tab != TAB_STATS) setLastTab(stack, tab);
        return openTab(player, tab, txEntry.networkId(), txPos, txEntry.range());
    }

    /** Open a specific tab without saving it as the last-used tab. */
    public static boolean openTab(ServerPlayer player, int tab, UUID networkId, BlockPos txPos, int range) {
        // Preferences come from the first universal terminal that findWirelessTerminal finds on
        // the player. When none is found, an empty tag is used and every value falls back to its
        // default.
        CompoundTag sortPrefs = getSortPrefs(player);
        switch (tab) {
            case TAB_ITEMS -> {
                // A missing DisplayRows gives 5 rows. Fields go into the buffer in a fixed order
                // that must match the order the receiving side reads them.
                int rows = sortPrefs.contains("DisplayRows") ? sortPrefs.getInt("DisplayRows") : 5;
                player.openMenu(
                    WirelessTerminalMenu.createProvider(networkId, txPos, range, rows),
                    buf -> {
                        buf.writeVarInt(rows);
                        buf.writeUUID(networkId);
                        buf.writeBlockPos(txPos);
                        buf.writeVarInt(range);
                        // The item and crafting tabs share the SortMode and SortAscending keys.
                        writeSortPrefs(buf, sortPrefs, "SortMode", "SortAscending");
                    }
                );
            }
            case TAB_CRAFTING -> {
                int rows = sortPrefs.contains("DisplayRows") ? sortPrefs.getInt("DisplayRows") : 5;
                player.openMenu(
                    WirelessCraftingTerminalMenu.createProvider(networkId, txPos, range, rows),
                    buf -> {
                        buf.writeVarInt(rows);
                        buf.writeUUID(networkId);
                        buf.writeBlockPos(txPos);
                        buf.writeVarInt(range);
                        writeSortPrefs(buf, sortPrefs, "SortMode", "SortAscending");
                    }
                );
            }
            // The fluid buffer has no row count, so it starts with the network id, and its sort
            // settings use separate Fluid-prefixed keys.
            case TAB_FLUIDS -> {
                player.openMenu(
                    WirelessFluidTerminalMenu.createProvider(networkId, txPos, range),
                    buf -> {
                        buf.writeUUID(networkId);
                        buf.writeBlockPos(txPos);
                        buf.writeVarInt(range);
                        writeSortPrefs(buf, sortPrefs, "FluidSortMode", "FluidSortAscending");
                    }
                );
            }
            // The call goes through a separate method inside the try, so a NoClassDefFoundError
            // from unloadable chemical compat classes becomes a false return instead of a crash.
            case TAB_CHEMICALS -> {
                try { return openChemicalTab(player, networkId, txPos, range); }
                catch (NoClassDefFoundError e) { return false; }
            }
            // The stats buffer carries only the network id, transmitter position and range, with
            // no sort preferences.
            case TAB_STATS -> {
                player.openMenu(
                    WirelessStatsMenu.createProvider(networkId, txPos, range),
                    buf -> {
                        buf.writeUUID(networkId);
                        buf.writeBlockPos(txPos);
                        buf.writeVarInt(range);
                    }
                );
            }
            // An unknown tab opens nothing and returns false.
            default -> { return false; }
        }
        // True is returned once openMenu has been called; whether the menu actually opened is not
        // checked.
        return true;
    }

    /**
     * Keeping the helper call in its own method means a class-loading failure surfaces at this
     * call, where openTab's catch handles it.
     */
    private static boolean openChemicalTab(ServerPlayer player, UUID networkId, BlockPos txPos, int range) {
        WirelessChemicalTerminalHelper.open(player, networkId, txPos, range);
        return true;
    }

    // ── NBT helpers ──────────────────────────────────────────────────────────

    @Nullable
    public static UUID getBoundNetworkId(ItemStack stack) {
        // Delegating means both terminal items read the binding the same way.
        return WirelessTerminalItem.getBoundNetworkId(stack);
    }

    /** Returns the last-used tab index. Defaults to TAB_CRAFTING. */
    public static int getLastTab(ItemStack stack) {
        CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        // With no custom data or no LastTab the result is crafting, and a stored 0 is also mapped
        // to crafting. For example, LastTab=2 returns 2 (fluids), and LastTab=0 returns 1.
        if (data == null || !data.contains(TAG_LAST_TAB)) return TAB_CRAFTING;
        int tab = data.copyTag().getInt(TAG_LAST_TAB);
        // TAB_ITEMS (0) is not used as a primary tab — fall back to CRAFTING
        return tab == TAB_ITEMS ? TAB_CRAFTING : tab;
    }

    /**
     * No range check is done here; the value is stored as given, and openTab rejects unknown
     * indices later.
     */
    public static void setLastTab(ItemStack stack, int tab) {
        CustomData.update(DataComponents.CUSTOM_DATA, stack, tag -> tag.putInt(TAG_LAST_TAB, tab));
    }

    // ── Tooltip ──────────────────────────────────────────────────────────────

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        // The tooltip shows only the first 8 characters of the UUID string (its first
        // hyphen-separated group) followed by an ellipsis.
        UUID id = getBoundNetworkId(stack);
        if (id != null) tooltip.add(Component.translatable("item.great_storage.wireless_terminal.bound_to",
            id.toString().substring(0, 8) + "…").withStyle(ChatFormatting.GRAY));
        else tooltip.add(Component.translatable("item.great_storage.wireless_terminal.tooltip_unbound").withStyle(ChatFormatting.GRAY));
        // Last-used tab hint
        String[] tabNames = {"Crafting", "Crafting", "Fluids", "Chemicals"};
        // This value indexes tabNames. Index 0 cannot occur because getLastTab maps it to 1, and a
        // value of 4 or more adds no hint line.
        int last = getLastTab(stack);
        if (last >= 0 && last < tabNames.length)
            tooltip.add(Component.translatable("item.great_storage.universal_wireless_terminal.last_tab", tabNames[last]).withStyle(ChatFormatting.DARK_GRAY));
    }

    // ── Helpers ──────────────────────────────────────────────────────────────

    private static CompoundTag getSortPrefs(ServerPlayer player) {
        // Returns a copy of the found terminal's whole custom data, so changes to the result do
        // not affect the item.
        ItemStack stack = findWirelessTerminal(player);
        if (!stack.isEmpty()) {
            CustomData data = stack.get(DataComponents.CUSTOM_DATA);
            if (data != null) return data.copyTag();
        }
        return new CompoundTag();
    }

    /** Persist the item-terminal row count back to the universal terminal item's NBT. */
    public static void saveStoredRows(ServerPlayer player, int rows) {
        // Writes to the first universal terminal found on the player, not necessarily the one in
        // hand; if none is found, nothing is saved.
        ItemStack stack = findWirelessTerminal(player);
        if (!stack.isEmpty()) {
            CustomData.update(DataComponents.CUSTOM_DATA, stack, tag -> tag.putInt("DisplayRows", rows));
        }
    }

    public static ItemStack findWirelessTerminal(Player player) {
        // Scans inventory slots in index order and returns the live stack, so updates made through
        // it, such as saveStoredRows, change the item itself.
        for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
            ItemStack item = player.getInventory().getItem(i);
            if (item.getItem() instanceof UniversalWirelessTerminalItem) return item;
        }
        // Also check Curios slots
        if (ModList.get().isLoaded("curios")) {
            ItemStack curios = findInCurios(player);
            if (!curios.isEmpty()) return curios;
        }
        return ItemStack.EMPTY;
    }

    private static ItemStack findInCurios(Player player) {
        // If the Curios compat classes cannot be loaded, the lookup is treated as finding nothing.
        try { return CuriosCompat.findUniversalWirelessTerminal(player); }
        catch (NoClassDefFoundError e) { return ItemStack.EMPTY; }
    }

    private static void writeSortPrefs(RegistryFriendlyByteBuf buf, CompoundTag tag, String modeKey, String ascKey) {
        // Writes the mode name and then an ascending flag. The defaults are NAME and true, and a
        // missing ascending key counts as true. For example, a tag holding only
        // SortAscending=false writes NAME then false.
        String modeName = tag.contains(modeKey) ? tag.getString(modeKey) : "NAME";
        boolean asc = !tag.contains(ascKey) || tag.getBoolean(ascKey);
        buf.writeUtf(modeName);
        buf.writeBoolean(asc);
    }
}
