/*
 * End-to-end tests of the item terminal on TestHost's server level and player. network() builds a
 * small storage network and returns the terminal's position, and TestHost.use then opens that
 * terminal. Each test acts through the server-side container menu and through packets sent with
 * PacketDistributor. Results are read from the client menu, player.clientPlayer.containerMenu, via
 * listed(). Every assertion comes straight after its packet, so the tests count on each packet
 * being handled before sendToServer returns.
 */
package net.solvetro.greatstorage.world.inventory;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.network.PacketDistributor;
import net.solvetro.greatstorage.TestHost;
import net.solvetro.greatstorage.block.entity.TerminalBlockEntity;
import net.solvetro.greatstorage.block.entity.UniversalDriveBlockEntity;
import net.solvetro.greatstorage.client.TerminalFavorites;
import net.solvetro.greatstorage.init.GreatStorageModItems;
import net.solvetro.greatstorage.network.packet.TerminalInteractPacket;
import net.solvetro.greatstorage.network.packet.TerminalInteractPacket.InteractAction;
import net.solvetro.greatstorage.network.packet.TerminalResizePacket;
import org.junit.jupiter.api.Test;

class ItemTerminalTest {
    /** The player, standing there, places a creative controller, cable, drive (with a 1K disk if asked) and terminal at base. */
    static BlockPos network(ServerPlayer player, BlockPos base, boolean disk) {
        // Layout: controller at base, cable one block east, drive two blocks east, and the
        // terminal at x+1, z+1. The terminal sits south of the cable and touches no other part,
        // and the player stands two blocks south of base.
        player.setPos(base.getX(), base.getY(), base.getZ() + 2);
        TestHost.place(player, base, GreatStorageModItems.CREATIVE_CONTROLLER.get());
        TestHost.place(player, base.east(), GreatStorageModItems.CABLE.get());
        TestHost.place(player, base.offset(2, 0, 0), GreatStorageModItems.UNIVERSAL_DRIVE.get());
        TestHost.place(player, base.east().south(), GreatStorageModItems.TERMINAL.get());
        if (disk) insertDisk(player.serverLevel(), base);
        TestHost.tick(player.serverLevel(), 2);
        return base.east().south();
    }

    /**
     * Puts one 1K disk into slot 0 of the drive's item handler. false makes this a real rather
     * than simulated insert, and any remainder it returns is dropped. The cast holds only while
     * network() keeps the drive at base offset (2, 0, 0).
     */
    static void insertDisk(ServerLevel level, BlockPos base) {
        ((UniversalDriveBlockEntity) level.getBlockEntity(base.offset(2, 0, 0))).getItemHandler()
                .insertItem(0, new ItemStack(GreatStorageModItems.STORAGE_DISK_1K.get()), false);
    }

    /**
     * Renders each filtered entry as its item path without namespace plus its count. For example,
     * minecraft:quartz with 40 stored becomes "quartz 40", and the order follows the menu's
     * filtered list.
     */
    static List<String> listed(TerminalMenu menu) {
        return menu.getFilteredItems().stream()
                .map(s -> BuiltInRegistries.ITEM.getKey(s.resource().item()).getPath() + " " + s.count()).toList();
    }

    @Test
    void itemsGoInAndOutAndTheListIsSearchedSortedAndResized() throws Exception {
        ServerLevel level = TestHost.level();
        ServerPlayer player = TestHost.player(level);
        BlockPos pos = network(player, new BlockPos(300, 64, 0), true);
        // The quick moves below, on menu slots 0 and 1, are expected to empty exactly these two
        // inventory slots.
        player.getInventory().setItem(9, new ItemStack(Items.QUARTZ, 40));
        player.getInventory().setItem(10, new ItemStack(Items.ICE, 3));
        TestHost.use(player, pos);
        TerminalMenu client = assertInstanceOf(TerminalMenu.class, player.clientPlayer.containerMenu);

        player.containerMenu.clicked(0, 0, ClickType.QUICK_MOVE, player);
        player.containerMenu.clicked(1, 0, ClickType.QUICK_MOVE, player);
        player.containerMenu.setCarried(new ItemStack(Items.AMETHYST_BLOCK, 3));
        // Inserts 1 of the 3 carried amethyst, so 2 stay on the cursor and the list shows
        // amethyst_block 1.
        PacketDistributor.sendToServer(new TerminalInteractPacket(InteractAction.INSERT, player.containerMenu.getCarried(), 1, false));
        assertTrue(player.getInventory().getItem(9).isEmpty() && player.getInventory().getItem(10).isEmpty());
        assertEquals(2, player.containerMenu.getCarried().getCount());
        player.containerMenu.clicked(5, 0, ClickType.PICKUP, player);
        assertEquals(List.of("amethyst_block 1", "ice 3", "quartz 40"), listed(client));

        // After these two toggles the menu sorts by count, descending, which is checked again
        // after the resize, so the order is 40, 3, 1.
        client.toggleSortMode();
        client.toggleSortDirection();
        assertEquals(List.of("quartz 40", "ice 3", "amethyst_block 1"), listed(client));
        client.setSearchText("Ice");
        assertEquals(List.of("ice 3"), listed(client));
        client.setSearchText("");

        // Favoriting amethyst is expected to put it first despite its lowest count, and to write
        // it to the favorites file. The finally block toggles it back so the favorite does not
        // carry over.
        TerminalFavorites.toggleFavorite(Items.AMETHYST_BLOCK);
        try {
            // The test re-sets the search so that the list is rebuilt after the favorite change.
            client.setSearchText("");
            assertEquals("amethyst_block 1", listed(client).get(0));
            assertTrue(Files.readString(FMLPaths.CONFIGDIR.get().resolve("great_storage_favorites.json"))
                    .contains("minecraft:amethyst_block"));
        } finally {
            TerminalFavorites.toggleFavorite(Items.AMETHYST_BLOCK);
        }

        // Amount 0 with false puts the single stored amethyst on the cursor, giving a carried
        // count of 1. Amount 1 with true moves one quartz into inventory slot 0, leaving quartz
        // 39.
        PacketDistributor.sendToServer(new TerminalInteractPacket(InteractAction.EXTRACT, new ItemStack(Items.AMETHYST_BLOCK), 0, false));
        PacketDistributor.sendToServer(new TerminalInteractPacket(InteractAction.EXTRACT, new ItemStack(Items.QUARTZ), 1, true));
        assertEquals(1, player.containerMenu.getCarried().getCount());
        assertTrue(ItemStack.matches(new ItemStack(Items.QUARTZ), player.getInventory().getItem(0)));
        assertEquals(List.of("quartz 39", "ice 3"), listed(client));

        // Resizing to 9 rows is expected to reopen the terminal, so the client menu is fetched
        // anew. The block entity and the new menu must both keep the count sort and the descending
        // direction.
        PacketDistributor.sendToServer(new TerminalResizePacket(9));
        TerminalBlockEntity terminal = (TerminalBlockEntity) level.getBlockEntity(pos);
        TerminalMenu reopened = assertInstanceOf(TerminalMenu.class, player.clientPlayer.containerMenu);
        assertEquals(9, terminal.getDisplayRows());
        assertEquals(9, reopened.getDisplayRows());
        assertEquals(TerminalMenu.SortMode.COUNT, reopened.getSortMode());
        assertFalse(terminal.isSortAscending() || reopened.isSortAscending());
    }

    @Test
    void refusedMovesLeaveTheStacksWhereTheyWere() {
        ServerLevel level = TestHost.level();
        ServerPlayer player = TestHost.player(level);
        BlockPos base = new BlockPos(300, 64, 10);
        BlockPos pos = network(player, base, false);
        Inventory inv = player.getInventory();
        inv.setItem(9, new ItemStack(Items.QUARTZ, 40));
        TestHost.use(player, pos);
        TerminalMenu client = assertInstanceOf(TerminalMenu.class, player.clientPlayer.containerMenu);

        // No disk: nothing is taken in.
        player.containerMenu.clicked(0, 0, ClickType.QUICK_MOVE, player);
        player.containerMenu.setCarried(new ItemStack(Items.ICE, 3));
        PacketDistributor.sendToServer(new TerminalInteractPacket(InteractAction.INSERT, player.containerMenu.getCarried(), 0, false));
        assertEquals(40, inv.getItem(9).getCount());
        assertEquals(3, player.containerMenu.getCarried().getCount());

        insertDisk(level, base);
        TestHost.tick(level, 1);
        player.containerMenu.clicked(0, 0, ClickType.QUICK_MOVE, player);
        // This click is expected to set the 3 carried ice down, so an empty cursor after the stale
        // extract shows the extract gave nothing.
        player.containerMenu.clicked(1, 0, ClickType.PICKUP, player);
        // A stale entry (amethyst is not stored) gives nothing.
        PacketDistributor.sendToServer(new TerminalInteractPacket(InteractAction.EXTRACT, new ItemStack(Items.AMETHYST_BLOCK), 0, false));
        assertTrue(player.containerMenu.getCarried().isEmpty());
        // A full inventory takes nothing: the quartz goes back into the network.
        for (int i = 0; i < Inventory.INVENTORY_SIZE; i++) inv.setItem(i, new ItemStack(Items.ICE, 64));
        PacketDistributor.sendToServer(new TerminalInteractPacket(InteractAction.EXTRACT, new ItemStack(Items.QUARTZ), 0, true));
        assertEquals(List.of("quartz 40"), listed(client));
    }
}
