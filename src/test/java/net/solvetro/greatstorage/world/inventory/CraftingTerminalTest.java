/*
 * Tests the crafting terminal menu on a network built by network: a creative controller, a cable,
 * a drive holding a 1K disk, and the terminal. Recipes are added to the level at run time from
 * JSON assembled by addShapedRecipe. A grid fill arrives as a CraftingFillPacket with one stack
 * per cell, read row by row, so index = row * 3 + column. Results are taken with clicks on the
 * result slot. Counts are checked in the player's main inventory with count and in the client
 * menu's item list.
 */
package net.solvetro.greatstorage.world.inventory;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import com.google.gson.JsonParser;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.RecipeManager;
import net.neoforged.neoforge.network.PacketDistributor;
import net.solvetro.greatstorage.TestHost;
import net.solvetro.greatstorage.block.entity.UniversalDriveBlockEntity;
import net.solvetro.greatstorage.init.GreatStorageModItems;
import net.solvetro.greatstorage.network.packet.CraftingClearPacket;
import net.solvetro.greatstorage.network.packet.CraftingFillPacket;
import org.junit.jupiter.api.Test;

class CraftingTerminalTest {
    static final ItemStack E = ItemStack.EMPTY;

    static void addShapedRecipe(ServerLevel level, String name, String pattern, String key, String result, int count) {
        // pattern and key are spliced in as raw JSON text, so callers pass them already quoted;
        // result and count are wrapped into the result object.
        String json = "{\"type\":\"minecraft:crafting_shaped\",\"pattern\":" + pattern + ",\"key\":" + key
                + ",\"result\":{\"id\":\"" + result + "\",\"count\":" + count + "}}";
        // The recipe is named after name in the test namespace and added to this level's recipe
        // manager.
        level.getRecipeManager().addRecipe(RecipeManager.fromJson(ResourceLocation.fromNamespaceAndPath("test", name),
                JsonParser.parseString(json).getAsJsonObject(), level.registryAccess()));
    }

    /** The player, standing there, places a creative controller, cable, drive with a 1K disk and crafting terminal. */
    static BlockPos network(ServerPlayer player, BlockPos base) {
        player.setPos(base.getX(), base.getY(), base.getZ() + 2);
        TestHost.place(player, base, GreatStorageModItems.CREATIVE_CONTROLLER.get());
        TestHost.place(player, base.east(), GreatStorageModItems.CABLE.get());
        TestHost.place(player, base.offset(2, 0, 0), GreatStorageModItems.UNIVERSAL_DRIVE.get());
        TestHost.place(player, base.east().south(), GreatStorageModItems.CRAFTING_TERMINAL.get());
        ((UniversalDriveBlockEntity) player.level().getBlockEntity(base.offset(2, 0, 0))).getItemHandler()
                .insertItem(0, new ItemStack(GreatStorageModItems.STORAGE_DISK_1K.get()), false);
        TestHost.tick(player.serverLevel(), 2);
        // The returned position is the crafting terminal's, south of the cable.
        return base.east().south();
    }

    static int count(ServerPlayer player, Item item) {
        // Only the inventory's items list is summed, which is its 36 main and hotbar slots.
        return player.getInventory().items.stream().filter(s -> s.is(item)).mapToInt(ItemStack::getCount).sum();
    }

    @Test
    void craftsFromTheGridRefilledFromTheNetworkAndClearsIt() {
        ServerLevel level = TestHost.level();
        ServerPlayer player = TestHost.player(level);
        addShapedRecipe(level, "amethyst", "[\"QQ\",\"QQ\"]", "{\"Q\":{\"item\":\"minecraft:quartz\"}}", "minecraft:amethyst_block", 1);
        BlockPos pos = network(player, new BlockPos(340, 64, 0));
        player.getInventory().setItem(9, new ItemStack(Items.QUARTZ, 13));
        TestHost.use(player, pos);
        CraftingTerminalMenu menu = assertInstanceOf(CraftingTerminalMenu.class, player.containerMenu);
        CraftingTerminalMenu client = (CraftingTerminalMenu) player.clientPlayer.containerMenu;
        // Shift-clicking the 13 quartz out of the inventory slot sends them to the network; after
        // four go into the grid, the list shows 13 - 4 = 9.
        menu.clicked(CraftingTerminalMenu.SLOT_INV, 0, ClickType.QUICK_MOVE, player);

        ItemStack q = new ItemStack(Items.QUARTZ);
        // Cells 4, 5, 7 and 8 form the lower right 2 by 2 square of the 3 by 3 grid, matching the
        // QQ/QQ pattern.
        PacketDistributor.sendToServer(new CraftingFillPacket(List.of(E, E, E, E, q, q, E, q, q)));
        assertTrue(menu.getSlot(CraftingTerminalMenu.SLOT_RESULT).getItem().is(Items.AMETHYST_BLOCK));
        assertEquals(9, client.getFilteredItems().get(0).count());

        // Taken onto the cursor, then shift-clicked: every craft refills the grid from the network (9 quartz left).
        menu.clicked(CraftingTerminalMenu.SLOT_RESULT, 0, ClickType.PICKUP, player);
        menu.clicked(CraftingTerminalMenu.SLOT_RESULT, 0, ClickType.QUICK_MOVE, player);
        assertTrue(menu.getCarried().is(Items.AMETHYST_BLOCK));
        // Trace: 9 quartz are in the network; the pickup craft refills 4, leaving 5, and the
        // shift-click crafts twice more, refilling 4 and then the last 1 into cell 4; one block on
        // the cursor and two in the inventory use 12 of the 13.
        assertEquals(2, count(player, Items.AMETHYST_BLOCK));
        // ItemStack keeps Object's equals, so the grid is compared through the lists' text.
        assertEquals(List.of(E, E, E, E, q, E, E, E, E).toString(), List.of(menu.getCraftSlot(0), menu.getCraftSlot(1),
                menu.getCraftSlot(2), menu.getCraftSlot(3), menu.getCraftSlot(4), menu.getCraftSlot(5), menu.getCraftSlot(6),
                menu.getCraftSlot(7), menu.getCraftSlot(8)).toString());
        assertTrue(menu.getSlot(CraftingTerminalMenu.SLOT_RESULT).getItem().isEmpty());

        PacketDistributor.sendToServer(new CraftingClearPacket());
        assertTrue(menu.getCraftSlot(4).isEmpty());
        // Clearing returns the lone quartz in cell 4 to the network, whose list then shows 1.
        assertEquals(1, client.getFilteredItems().get(0).count());
    }

    @Test
    void containersStayBehindMissingIngredientsStayEmptyAndTheGridIsKept() {
        ServerLevel level = TestHost.level();
        ServerPlayer player = TestHost.player(level);
        addShapedRecipe(level, "ice_quartz", "[\"W\",\"I\"]",
                "{\"W\":{\"item\":\"minecraft:water_bucket\"},\"I\":{\"item\":\"minecraft:ice\"}}", "minecraft:quartz", 4);
        BlockPos pos = network(player, new BlockPos(340, 64, 10));
        player.getInventory().setItem(9, new ItemStack(Items.WATER_BUCKET));
        player.getInventory().setItem(10, new ItemStack(Items.ICE, 2));
        TestHost.use(player, pos);
        CraftingTerminalMenu menu = assertInstanceOf(CraftingTerminalMenu.class, player.containerMenu);

        // Filled from the inventory; no amethyst anywhere, so its cell stays empty.
        ItemStack w = new ItemStack(Items.WATER_BUCKET), i = new ItemStack(Items.ICE);
        // Cells 2 and 5 lie one above the other in the right column, so the shape matches with
        // cell 8 left empty, giving 4 quartz.
        PacketDistributor.sendToServer(new CraftingFillPacket(List.of(E, E, w, E, E, i, E, E, new ItemStack(Items.AMETHYST_BLOCK))));
        assertTrue(menu.getCraftSlot(8).isEmpty());
        assertEquals(4, menu.getSlot(CraftingTerminalMenu.SLOT_RESULT).getItem().getCount());

        // A full inventory takes no shift-clicked result.
        for (int slot = 0; slot < 36; slot++) {
            // Only empty slots among the 36 are filled, so whatever those slots already hold
            // stays.
            if (player.getInventory().getItem(slot).isEmpty()) player.getInventory().setItem(slot, new ItemStack(Items.DEEPSLATE, 64));
        }
        menu.clicked(CraftingTerminalMenu.SLOT_RESULT, 0, ClickType.QUICK_MOVE, player);
        // No quartz in the inventory means the shift-click crafted nothing, so the result is still
        // there for the pickup below.
        assertEquals(0, count(player, Items.QUARTZ));

        menu.clicked(CraftingTerminalMenu.SLOT_RESULT, 0, ClickType.PICKUP, player);
        assertEquals(4, menu.getCarried().getCount());
        // The water bucket leaves an empty bucket in its cell, while the used ice cell stays
        // empty.
        assertTrue(menu.getCraftSlot(2).is(Items.BUCKET) && menu.getCraftSlot(5).isEmpty());

        player.closeContainer();
        TestHost.use(player, pos);
        // After closing and reopening the terminal, the bucket is still in cell 2, so the grid
        // stays with the terminal instead of being emptied on close.
        assertTrue(((CraftingTerminalMenu) player.containerMenu).getCraftSlot(2).is(Items.BUCKET));
    }
}
