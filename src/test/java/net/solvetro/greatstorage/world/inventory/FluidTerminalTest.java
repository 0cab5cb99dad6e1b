/*
 * Tests the fluid terminal from the client's side of a network built and opened by open: a
 * creative controller, a cable, a drive, optionally holding a 64B fluid disk, and the fluid
 * terminal. Clicks are sent as FluidTerminalInteractPacket. Each packet names the listed fluid's
 * cell, or an empty stack for a cell the list lacks, with the stack to use set on the server
 * menu's cursor. The list is read from the client menu through listed, as registry path and
 * amount. One click goes through the real screen built with MenuScreens.
 */
package net.solvetro.greatstorage.world.inventory;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.network.PacketDistributor;
import net.solvetro.greatstorage.TestHost;
import net.solvetro.greatstorage.block.entity.FluidTerminalBlockEntity;
import net.solvetro.greatstorage.client.gui.FluidTerminalScreen;
import net.solvetro.greatstorage.block.entity.UniversalDriveBlockEntity;
import net.solvetro.greatstorage.init.GreatStorageModItems;
import net.solvetro.greatstorage.network.packet.FluidTerminalInteractPacket;
import org.junit.jupiter.api.Test;

class FluidTerminalTest {
    /**
     * The client instance is taken once for the class and used to build and then clear the screen.
     */
    static final Minecraft MC = Minecraft.getInstance();

    /** The player, standing there, places a creative controller, cable, drive (with a fluid disk if asked) and fluid terminal, and opens it. */
    static FluidTerminalMenu open(ServerPlayer player, BlockPos base, boolean disk) {
        player.setPos(base.getX(), base.getY(), base.getZ() + 2);
        TestHost.place(player, base, GreatStorageModItems.CREATIVE_CONTROLLER.get());
        TestHost.place(player, base.east(), GreatStorageModItems.CABLE.get());
        TestHost.place(player, base.offset(2, 0, 0), GreatStorageModItems.UNIVERSAL_DRIVE.get());
        TestHost.place(player, base.east().south(), GreatStorageModItems.FLUID_TERMINAL.get());
        if (disk) {
            ((UniversalDriveBlockEntity) player.level().getBlockEntity(base.offset(2, 0, 0))).getItemHandler()
                    .insertItem(0, new ItemStack(GreatStorageModItems.FLUID_DISK_64B.get()), false);
        }
        TestHost.tick(player.serverLevel(), 2);
        TestHost.use(player, base.east().south());
        // The client's menu is returned, so the tests read what reached the client.
        return assertInstanceOf(FluidTerminalMenu.class, player.clientPlayer.containerMenu);
    }

    static List<String> listed(FluidTerminalMenu menu) {
        return menu.getNetworkFluids().stream()
                .map(s -> BuiltInRegistries.FLUID.getKey(s.resource().getFluid()).getPath() + " " + s.count()).toList();
    }

    /** The player clicks the cell of the listed fluid (an empty target where the list has no cell) holding the stack. */
    static void click(ServerPlayer player, ItemStack carried, FluidStack cell) {
        player.containerMenu.setCarried(carried);
        PacketDistributor.sendToServer(new FluidTerminalInteractPacket(cell));
    }

    @Test
    void bucketsAreEmptiedIntoAndFilledFromTheNetworkAndTheListIsSearchedAndSorted() {
        ServerLevel level = TestHost.level();
        ServerPlayer player = TestHost.player(level);
        BlockPos base = new BlockPos(320, 64, 0);
        FluidTerminalMenu client = open(player, base, true);

        // The first fluid: a lava bucket carried onto an empty cell of the terminal's screen.
        player.containerMenu.setCarried(new ItemStack(Items.LAVA_BUCKET));
        // The screen for the client menu's type is made here and must become MC.screen, a
        // FluidTerminalScreen.
        assertTrue(MenuScreens.create(player.clientMenu.getType(), MC, player.clientMenu, player.clientMenuTitle));
        AbstractContainerScreen<?> screen = assertInstanceOf(FluidTerminalScreen.class, MC.screen);
        // Button 0 is a left click; lava 1000 being listed afterwards shows the carried bucket was
        // emptied.
        screen.mouseClicked(screen.getGuiLeft() + 8 + 9, screen.getGuiTop() + 18 + 9, 0);
        // Clearing the screen leaves the rest of the test to packets.
        MC.setScreen(null);
        assertEquals(List.of("lava 1000"), listed(client));
        for (Item filled : List.of(Items.LAVA_BUCKET, Items.WATER_BUCKET)) {
            // Both filled buckets are clicked on the lava cell, yet water is stored as well: the
            // filled water bucket is emptied into the network even on the lava cell.
            click(player, new ItemStack(filled), new FluidStack(Fluids.LAVA, 1000));
            assertEquals(Items.BUCKET, player.containerMenu.getCarried().getItem());
        }
        assertEquals(List.of("lava 2000", "water 1000"), listed(client));
        client.toggleSortMode();
        // Before the toggle, lava 2000 lists ahead of water 1000; after it, water 1000 comes
        // first.
        assertEquals(List.of("water 1000", "lava 2000"), listed(client));
        FluidTerminalBlockEntity terminal = (FluidTerminalBlockEntity) level.getBlockEntity(base.east().south());
        // The toggle made on the client menu reaches the terminal's block entity, which now holds
        // COUNT.
        assertEquals(FluidTerminalMenu.SortMode.COUNT, terminal.getSortMode());
        client.setSearchText("Wat");
        // Searching for Wat leaves only water listed; the empty search then restores the full
        // list.
        assertEquals(List.of("water 1000"), listed(client));
        client.setSearchText("");

        // Two empty buckets on the cursor: one is filled, it goes into the inventory.
        click(player, new ItemStack(Items.BUCKET, 2), new FluidStack(Fluids.LAVA, 1000));
        // One of the two buckets stays on the cursor, and the lava falls from 2000 to 1000.
        assertEquals(1, player.containerMenu.getCarried().getCount());
        assertTrue(player.getInventory().items.stream().anyMatch(s -> s.is(Items.LAVA_BUCKET)));
        assertEquals(List.of("lava 1000", "water 1000"), listed(client));
    }

    @Test
    void clicksThatCannotMoveFluidChangeNothing() {
        ServerLevel level = TestHost.level();
        ServerPlayer player = TestHost.player(level);
        // No disk is put in the drive, so the network has no fluid storage.
        FluidTerminalMenu client = open(player, new BlockPos(320, 64, 10), false);

        // No fluid disk takes the water; no water is there to fill the bucket; ice holds no fluid.
        click(player, new ItemStack(Items.WATER_BUCKET), FluidStack.EMPTY);
        assertEquals(Items.WATER_BUCKET, player.containerMenu.getCarried().getItem());
        click(player, new ItemStack(Items.BUCKET), new FluidStack(Fluids.WATER, 1000));
        assertEquals(Items.BUCKET, player.containerMenu.getCarried().getItem());
        click(player, new ItemStack(Items.ICE), new FluidStack(Fluids.WATER, 1000));
        assertEquals(Items.ICE, player.containerMenu.getCarried().getItem());
        // The list stays empty after all three clicks.
        assertEquals(List.of(), listed(client));
    }
}
