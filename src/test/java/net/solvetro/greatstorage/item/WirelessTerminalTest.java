/*
 * Drives wireless terminals through binding, range checks, upgrade cards and the universal
 * terminal's tabs, with each test on its own level near x 360. The static helpers build a powered
 * network with a wireless transmitter part on its cable, bind a terminal by a sneaking use on the
 * controller, open a terminal by calling its use method directly, and fit cards into the part's
 * menu. network must run before bind, and bind before open. A failed open leaves the client player
 * on its inventory menu and sends a chat message, whose text the tests match through lastMessage.
 */
package net.solvetro.greatstorage.item;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.network.PacketDistributor;
import net.solvetro.greatstorage.TestHost;
import net.solvetro.greatstorage.block.entity.UniversalDriveBlockEntity;
import net.solvetro.greatstorage.init.GreatStorageModItems;
import net.solvetro.greatstorage.network.packet.SwitchWirelessTabPacket;
import net.solvetro.greatstorage.world.inventory.CraftingTerminalMenu;
import net.solvetro.greatstorage.world.inventory.WirelessCraftingTerminalMenu;
import net.solvetro.greatstorage.world.inventory.WirelessFluidTerminalMenu;
import net.solvetro.greatstorage.world.inventory.WirelessStatsMenu;
import net.solvetro.greatstorage.world.inventory.WirelessTerminalMenu;
import org.junit.jupiter.api.Test;

class WirelessTerminalTest {
    /** The player, standing there, places a creative controller, a cable with a wireless transmitter part under it and a drive with a 1K disk. Returns the cable. */
    static BlockPos network(ServerPlayer player, BlockPos base) {
        // Two blocks south of the base, within reach of every block placed below.
        player.setPos(base.getX(), base.getY(), base.getZ() + 2);
        BlockPos cable = base.east();
        TestHost.place(player, base, GreatStorageModItems.CREATIVE_CONTROLLER.get());
        TestHost.place(player, cable, GreatStorageModItems.CABLE.get());
        TestHost.place(player, base.offset(2, 0, 0), GreatStorageModItems.UNIVERSAL_DRIVE.get());
        TestHost.place(player, cable.below(), GreatStorageModItems.WIRELESS_TRANSMITTER_PART.get());
        ((UniversalDriveBlockEntity) player.level().getBlockEntity(base.offset(2, 0, 0))).getItemHandler()
                .insertItem(0, new ItemStack(GreatStorageModItems.STORAGE_DISK_1K.get()), false);
        // Two ticks let the network form and take in the disk before anything is bound.
        TestHost.tick(player.serverLevel(), 2);
        return cable;
    }

    /** Sneaking, the player uses the terminal on the controller; returns the bound terminal. */
    static ItemStack bind(ServerPlayer player, BlockPos controller, Item terminal) {
        player.setShiftKeyDown(true);
        ItemStack stack = new ItemStack(terminal);
        TestHost.useItemOn(player, controller, Direction.UP, stack);
        // Sneaking is reset so that later uses by the same player open menus instead of binding.
        player.setShiftKeyDown(false);
        return stack;
    }

    /** The player closes what is open and uses the terminal in hand; returns the client's open menu. */
    static AbstractContainerMenu open(ServerPlayer player, ItemStack terminal) {
        // Closing first makes the returned menu reflect only this attempt, because after a failure
        // the client stays on its inventory menu.
        player.closeContainer();
        player.setItemSlot(EquipmentSlot.MAINHAND, terminal);
        // Item.use is called directly with the main hand, so no block is targeted and only the
        // item's own checks decide.
        terminal.getItem().use(player.level(), player, InteractionHand.MAIN_HAND);
        return player.clientPlayer.containerMenu;
    }

    /** Standing by the cable, the player opens the transmitter part's menu and puts the card into an upgrade slot. */
    static void upgrade(ServerPlayer player, BlockPos cable, Item card, int slot) {
        // Moving next to the cable keeps it in reach, so callers that test range must move the
        // player again afterwards.
        player.setPos(cable.getX(), cable.getY(), cable.getZ() + 2);
        // An empty-handed use on the cable's underside opens the transmitter part's menu.
        TestHost.useItemOn(player, cable, Direction.DOWN, ItemStack.EMPTY);
        player.containerMenu.setCarried(new ItemStack(card));
        // A PICKUP click on the slot drops the carried card into it.
        player.containerMenu.clicked(slot, 0, ClickType.PICKUP, player);
        player.closeContainer();
        // One tick lets the part take in the new card before the next open.
        TestHost.tick(player.serverLevel(), 1);
    }

    static String lastMessage(ServerPlayer player) {
        // Throws IndexOutOfBoundsException if the player has received no message yet.
        return player.receivedMessages.get(player.receivedMessages.size() - 1).getString();
    }

    @Test
    void boundTerminalOpensInRangeTakesShiftClicksAndClosesOutOfRange() {
        ServerLevel level = TestHost.level();
        ServerPlayer player = TestHost.player(level);
        BlockPos base = new BlockPos(360, 64, 0);
        BlockPos cable = network(player, base);

        // An unbound terminal opens nothing and reports not_bound.
        assertSame(player.clientPlayer.inventoryMenu, open(player, new ItemStack(GreatStorageModItems.WIRELESS_TERMINAL.get())));
        assertTrue(lastMessage(player).contains("not_bound"));
        ItemStack terminal = bind(player, base, GreatStorageModItems.WIRELESS_TERMINAL.get());
        // 16 blocks east of the cable is still within the base range.
        player.setPos(cable.getX() + 16, cable.getY(), cable.getZ());
        WirelessTerminalMenu client = assertInstanceOf(WirelessTerminalMenu.class, open(player, terminal));
        player.getInventory().setItem(9, new ItemStack(Items.QUARTZ, 40));
        // Quick-moving menu slot 0 is expected to move the 40 quartz from inventory slot 9 into
        // the network, and the client's filtered list then shows them.
        player.containerMenu.clicked(0, 0, ClickType.QUICK_MOVE, player);
        assertEquals(List.of("quartz 40"), client.getFilteredItems().stream()
                .map(s -> BuiltInRegistries.ITEM.getKey(s.resource().item()).getPath() + " " + s.count()).toList());

        // At 17 blocks the player is out of range, and the next tick closes the open menu on the
        // server.
        player.setPos(cable.getX() + 17, cable.getY(), cable.getZ());
        TestHost.tick(level, 1);
        assertSame(player.inventoryMenu, player.containerMenu);
        assertSame(player.clientPlayer.inventoryMenu, open(player, terminal));
        // Reopening from there fails with no_signal.
        assertTrue(lastMessage(player).contains("no_signal"));
    }

    @Test
    void rangeUpgradeInfiniteRangeAndDimensionCardsWidenTheReach() {
        ServerLevel level = TestHost.level();
        ServerPlayer player = TestHost.player(level);
        BlockPos base = new BlockPos(360, 64, 20);
        BlockPos cable = network(player, base);
        ItemStack crafting = bind(player, base, GreatStorageModItems.WIRELESS_CRAFTING_TERMINAL.get());
        ItemStack fluid = bind(player, base, GreatStorageModItems.WIRELESS_FLUID_TERMINAL.get());

        // 24 blocks is beyond the base range, so the crafting terminal does not open.
        player.setPos(cable.getX() + 24, cable.getY(), cable.getZ());
        assertSame(player.clientPlayer.inventoryMenu, open(player, crafting));
        upgrade(player, cable, GreatStorageModItems.RANGE_UPGRADE.get(), 0);
        // upgrade moved the player beside the cable, so it is put back at 24.
        player.setPos(cable.getX() + 24, cable.getY(), cable.getZ());
        // With the range upgrade in slot 0, the same spot is in reach.
        assertInstanceOf(WirelessCraftingTerminalMenu.class, open(player, crafting));

        upgrade(player, cable, GreatStorageModItems.INFINITE_RANGE_CARD.get(), 1);
        // With the infinite range card in slot 1, 5000 blocks away still works.
        player.setPos(cable.getX() + 5000, cable.getY(), cable.getZ());
        assertInstanceOf(WirelessFluidTerminalMenu.class, open(player, fluid));

        // A second ServerLevel on the same server serves as the Nether dimension.
        ServerLevel nether = new ServerLevel(level.getServer(), Level.NETHER);
        nether.setRecipeManager(new RecipeManager());
        player.setLevel(nether);
        // Infinite range alone does not reach across dimensions.
        assertSame(player.clientPlayer.inventoryMenu, open(player, fluid));
        // The player returns to the overworld so the cable is reachable for the next card.
        player.setLevel(level);
        upgrade(player, cable, GreatStorageModItems.DIMENSION_CARD.get(), 2);
        player.setLevel(nether);
        // With the dimension card in slot 2, the fluid terminal opens from the Nether.
        assertInstanceOf(WirelessFluidTerminalMenu.class, open(player, fluid));
    }

    @Test
    void universalTerminalSwitchesTabsAndReopensTheLastOneButNotStats() {
        ServerLevel level = TestHost.level();
        ServerPlayer player = TestHost.player(level);
        BlockPos base = new BlockPos(360, 64, 40);
        network(player, base);
        ItemStack universal = bind(player, base, GreatStorageModItems.UNIVERSAL_WIRELESS_TERMINAL.get());

        // On its first open here, the universal terminal shows the crafting tab.
        assertInstanceOf(WirelessCraftingTerminalMenu.class, open(player, universal));
        player.containerMenu.setCarried(new ItemStack(Items.QUARTZ, 5));
        // The 5 carried quartz go into the crafting grid slot SLOT_GRID.
        player.containerMenu.clicked(CraftingTerminalMenu.SLOT_GRID, 0, ClickType.PICKUP, player);
        // The test server handles this packet and reopens the terminal on the fluids tab.
        PacketDistributor.sendToServer(new SwitchWirelessTabPacket(UniversalWirelessTerminalItem.TAB_FLUIDS));
        assertInstanceOf(WirelessFluidTerminalMenu.class, player.clientPlayer.containerMenu);
        // The tab switch returned the grid's 5 quartz to the player's inventory.
        assertTrue(player.getInventory().items.stream().anyMatch(s -> s.is(Items.QUARTZ) && s.getCount() == 5));

        PacketDistributor.sendToServer(new SwitchWirelessTabPacket(UniversalWirelessTerminalItem.TAB_STATS));
        WirelessStatsMenu stats = assertInstanceOf(WirelessStatsMenu.class, player.clientPlayer.containerMenu);
        // Twenty ticks give the stats menu time to receive a snapshot, which counts the one drive.
        TestHost.tick(level, 20);
        assertEquals(1, stats.getStats().driveCount());

        player.closeContainer();
        // Closing from the stats tab leaves fluids as the last tab, because stats is not recorded,
        // and reopening shows fluids.
        assertEquals(UniversalWirelessTerminalItem.TAB_FLUIDS, UniversalWirelessTerminalItem.getLastTab(universal));
        assertInstanceOf(WirelessFluidTerminalMenu.class, open(player, universal));
    }
}
