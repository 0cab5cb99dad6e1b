/*
 * Tests for cable parts on a layout the constructor builds: a creative controller, two cables
 * along x, and chests above each cable and south of the second. The part helper places a part by
 * clicking the neighbouring block's face that points at the cable, then opens the part with an
 * empty-hand click on that cable face. The tests check that an external storage part's chest
 * contents reach a terminal part's client listing. They also craft a facade in a crafting terminal
 * part, put it on a cable and take it off again. The last test checks how far a wireless
 * transmitter part reaches with one range upgrade.
 */
package net.solvetro.greatstorage.cable.part;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.stream.Collectors;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ItemLike;
import net.solvetro.greatstorage.TestHost;
import net.solvetro.greatstorage.block.entity.CableBlockEntity;
import net.solvetro.greatstorage.init.GreatStorageModBlocks;
import net.solvetro.greatstorage.init.GreatStorageModItems;
import net.solvetro.greatstorage.item.CableFacadeItem;
import net.solvetro.greatstorage.network.WirelessRegistry;
import net.solvetro.greatstorage.world.inventory.CraftingTerminalPartMenu;
import net.solvetro.greatstorage.world.inventory.TerminalPartMenu;
import net.solvetro.greatstorage.world.inventory.WirelessTransmitterPartMenu;
import org.junit.jupiter.api.Test;

class CablePartsTest {
    private final ServerLevel level = TestHost.level();
    private final ServerPlayer player = TestHost.player(level);
    private final BlockPos cable1 = new BlockPos(1, 64, 0);
    private final BlockPos cable2 = new BlockPos(2, 64, 0);

    /** Creative controller and two cables along x, a chest above each cable and south of the second. */
    CablePartsTest() {
        // The player stands at the second cable, within reach of every face used by the tests.
        player.setPos(2, 64, 0);
        TestHost.place(player, new BlockPos(0, 64, 0), GreatStorageModItems.CREATIVE_CONTROLLER.get());
        for (BlockPos pos : new BlockPos[] {cable1, cable2}) {
            TestHost.place(player, pos, GreatStorageModItems.CABLE.get());
            // The chest is ImportExportTest's two-slot block, which exposes its item slots and
            // tank as capabilities.
            level.setBlockAndUpdate(pos.above(), ImportExportTest.CHEST.defaultBlockState());
        }
        level.setBlockAndUpdate(cable2.south(), ImportExportTest.CHEST.defaultBlockState());
        TestHost.tick(level, 2);
    }

    /** Clicks the block next to the cable's face with the part, then opens the part by clicking that face. */
    private void part(BlockPos cable, Direction face, ItemLike part) {
        // Clicking the neighbour's face that points back at the cable puts the part on this face
        // of the cable.
        TestHost.useItemOn(player, cable.relative(face), face.getOpposite(), new ItemStack(part));
        // An empty hand on the same face opens the part's menu instead of placing anything.
        TestHost.useItemOn(player, cable, face, ItemStack.EMPTY);
    }

    @Test
    void externalStorageItemsAreListedInTheTerminalPart() {
        ImportExportTest.Inv chest = (ImportExportTest.Inv) level.getBlockEntity(cable1.above());
        chest.items.setStackInSlot(0, new ItemStack(Items.QUARTZ, 5));
        chest.items.setStackInSlot(1, new ItemStack(Items.ICE, 2));
        // The external storage part on cable 1 exposes the chest above it; the terminal part goes
        // on cable 2's top face.
        part(cable1, Direction.UP, GreatStorageModItems.EXTERNAL_STORAGE_PART.get());
        part(cable2, Direction.UP, GreatStorageModItems.TERMINAL_PART.get());
        TestHost.tick(level, 10);

        // The listing is read from the client's menu, which is why the ten ticks are needed first.
        TerminalPartMenu client = assertInstanceOf(TerminalPartMenu.class, player.clientPlayer.containerMenu);
        Map<Object, Long> listed = client.getFilteredItems().stream()
                .collect(Collectors.toMap(s -> s.resource().item(), s -> s.count()));
        // Counts are longs and each item appears once, since toMap would throw on a duplicate key.
        assertEquals(Map.of(Items.QUARTZ, 5L, Items.ICE, 2L), listed);
    }

    @Test
    void facadeCraftedInTheCraftingTerminalPartGoesOnACableFaceAndComesOff() throws IOException {
        try (InputStream in = CablePartsTest.class.getResourceAsStream("/data/great_storage/recipe/facade.json")) {
            TestHost.recipe(level, "great_storage:facade", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        // The crafting terminal part goes on cable 2's south face, where the chest stands.
        part(cable2, Direction.SOUTH, GreatStorageModItems.CRAFTING_TERMINAL_PART.get());
        assertInstanceOf(CraftingTerminalPartMenu.class, player.containerMenu);
        // Menu slot 1 gets the cutter and slot 2 the resonite block, i.e. slots 1+i; slot 0 is the
        // result.
        ItemStack[] grid = {new ItemStack(GreatStorageModItems.FACADE_CUTTER.get()), new ItemStack(GreatStorageModItems.RESONITE_BLOCK.get())};
        for (int i = 0; i < grid.length; i++) {
            player.containerMenu.setCarried(grid[i]);
            player.containerMenu.clicked(1 + i, 0, ClickType.PICKUP, player);
        }
        player.containerMenu.clicked(0, 0, ClickType.PICKUP, player);
        ItemStack facade = player.containerMenu.getCarried().copy();
        // Emptying the cursor before closing keeps this facade out of the inventory, so the final
        // check can only pass on the one taken off the cable.
        player.containerMenu.setCarried(ItemStack.EMPTY);
        assertEquals(GreatStorageModBlocks.RESONITE_BLOCK.get(), CableFacadeItem.getBlock(facade));
        // The cutter is not used up: it is still in grid slot 1 after crafting.
        assertTrue(player.containerMenu.getSlot(1).getItem().is(GreatStorageModItems.FACADE_CUTTER.get()));
        player.closeContainer();

        CableBlockEntity cable = (CableBlockEntity) level.getBlockEntity(cable1);
        TestHost.useItemOn(player, cable1, Direction.NORTH, facade);
        assertEquals(GreatStorageModBlocks.RESONITE_BLOCK.get(), cable.getCover(Direction.NORTH).getBlock());
        // A second facade on an already covered face is not used: its count stays 1.
        ItemStack second = CableFacadeItem.of(GreatStorageModBlocks.RESONITE_BLOCK.get());
        TestHost.useItemOn(player, cable1, Direction.NORTH, second);
        assertEquals(1, second.getCount());

        // Sneaking with an empty hand removes the cover and gives back a facade of the same block.
        player.setShiftKeyDown(true);
        TestHost.useItemOn(player, cable1, Direction.NORTH, ItemStack.EMPTY);
        assertFalse(cable.hasCover(Direction.NORTH));
        assertTrue(player.getInventory().items.stream().anyMatch(s -> CableFacadeItem.getBlock(s) == GreatStorageModBlocks.RESONITE_BLOCK.get()));
    }

    @Test
    void wirelessTransmitterPartRegistersTheNetworkWithTheRangeItsUpgradesGive() {
        part(cable2, Direction.UP, GreatStorageModItems.WIRELESS_TRANSMITTER_PART.get());
        assertInstanceOf(WirelessTransmitterPartMenu.class, player.containerMenu);
        // One range upgrade goes in menu slot 0.
        player.containerMenu.setCarried(new ItemStack(GreatStorageModItems.RANGE_UPGRADE.get()));
        player.containerMenu.clicked(0, 0, ClickType.PICKUP, player);
        TestHost.tick(level, 2);

        var network = ((CableBlockEntity) level.getBlockEntity(cable2)).getNetwork().getId();
        // With that upgrade the network is found from 20 blocks east of the cable but not from 30.
        assertTrue(WirelessRegistry.findNearestOnNetwork(level, cable2.offset(20, 0, 0), network).isPresent());
        assertFalse(WirelessRegistry.findNearestOnNetwork(level, cable2.offset(30, 0, 0), network).isPresent());
    }
}
