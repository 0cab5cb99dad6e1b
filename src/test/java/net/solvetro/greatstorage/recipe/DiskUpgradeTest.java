/*
 * Checks two ways a storage disk becomes a bigger one while keeping its id and contents: a
 * disk_upgrade recipe crafted in the crafting terminal's grid, and the network infuser machine.
 * Each instance stands the player near a creative controller at the origin and uses the block east
 * of it as the machine's spot. Menu actions go through click, which puts a stack on the cursor,
 * clicks a slot and clears the cursor. Contents are checked by putting the upgraded disk back into
 * a drive and reading the network storage.
 */
package net.solvetro.greatstorage.recipe;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.solvetro.greatstorage.TestHost;
import net.solvetro.greatstorage.api.network.INetwork;
import net.solvetro.greatstorage.api.network.INetworkNode;
import net.solvetro.greatstorage.api.storage.Action;
import net.solvetro.greatstorage.init.GreatStorageModItems;
import net.solvetro.greatstorage.item.StorageDiskItem;
import net.solvetro.greatstorage.storage.channel.ItemStorageChannel;
import net.solvetro.greatstorage.storage.channel.ItemStorageKey;
import net.solvetro.greatstorage.world.inventory.NetworkInfuserMenu;
import org.junit.jupiter.api.Test;

class DiskUpgradeTest {
    private final ServerLevel level = TestHost.level();
    private final ServerPlayer player = TestHost.player(level);
    private final BlockPos controller = new BlockPos(0, 64, 0);
    private final BlockPos machine = new BlockPos(1, 64, 0);

    /**
     * JUnit makes a new instance for each test method by default, so this setup and the field
     * initializers run again for every test.
     */
    DiskUpgradeTest() {
        player.setPos(1, 64, 1);
        TestHost.place(player, controller, GreatStorageModItems.CREATIVE_CONTROLLER.get());
    }

    /** A click on a slot of the open menu holding stack (empty: picks the slot's item up); returns what is held then. */
    private ItemStack click(int slot, ItemStack stack) {
        player.containerMenu.setCarried(stack);
        player.containerMenu.clicked(slot, 0, ClickType.PICKUP, player);
        ItemStack held = player.containerMenu.getCarried();
        // Clearing the cursor after reading it leaves nothing carried into the next click;
        // anything picked up survives only in the returned stack.
        player.containerMenu.setCarried(ItemStack.EMPTY);
        return held;
    }

    private INetwork network() {
        // The controller's block entity is taken as a network node, and its network's storage is
        // what the tests fill and read.
        return ((INetworkNode) level.getBlockEntity(controller)).getNetwork();
    }

    @Test
    void upgradedDiskCraftedFromADiskSurroundedByItsMaterialKeepsItsItems() {
        TestHost.recipe(level, "great_storage:storage_disk_4k_upgrade", """
                {"type": "great_storage:disk_upgrade", "source": {"item": "great_storage:storage_disk_1k"},
                 "material": {"item": "great_storage:item_storage_part_4k"}, "result": "great_storage:storage_disk_4k"}""");
        TestHost.place(player, machine, GreatStorageModItems.UNIVERSAL_DRIVE.get());
        TestHost.place(player, controller.south(), GreatStorageModItems.CRAFTING_TERMINAL.get());
        TestHost.use(player, machine);
        // Slot 0 of the drive's menu is its disk slot; the 1K disk is put there from the cursor.
        click(0, new ItemStack(GreatStorageModItems.STORAGE_DISK_1K.get()));
        TestHost.tick(level, 2);
        // The items go straight into network storage, not through a terminal: 30 quartz and 5 ice,
        // which later show as 35 used in 2 types.
        network().getStorage().insert(ItemStorageChannel.INSTANCE, ItemStorageKey.of(new ItemStack(Items.QUARTZ)), 30, Action.EXECUTE);
        network().getStorage().insert(ItemStorageChannel.INSTANCE, ItemStorageKey.of(new ItemStack(Items.ICE)), 5, Action.EXECUTE);
        TestHost.tick(level, 20);
        ItemStack disk = click(0, ItemStack.EMPTY);

        TestHost.use(player, controller.south());
        for (int i = 0; i < 9; i++) {
            // Grid slots are 1 to 9 after the result slot 0; i == 4 is the middle cell, so the
            // disk sits in the centre with eight 4K parts around it.
            click(1 + i, i == 4 ? disk : new ItemStack(GreatStorageModItems.ITEM_STORAGE_PART_4K.get()));
        }
        ItemStack upgraded = click(0, ItemStack.EMPTY);
        assertSame(GreatStorageModItems.STORAGE_DISK_4K.get(), upgraded.getItem());
        assertEquals(StorageDiskItem.getDiskId(disk), StorageDiskItem.getDiskId(upgraded));
        assertEquals(35, StorageDiskItem.getDiskUsed(upgraded));
        assertEquals(2, StorageDiskItem.getDiskTypes(upgraded));

        TestHost.use(player, machine);
        click(0, upgraded);
        TestHost.tick(level, 2);
        // Simulating an extraction of 99 quartz reads what the network has without taking it; 30
        // comes back only if the upgraded disk brought the first disk's items with it.
        assertEquals(30, network().getStorage().extract(ItemStorageChannel.INSTANCE,
                ItemStorageKey.of(new ItemStack(Items.QUARTZ)), 99, Action.SIMULATE));
    }

    @Test
    void networkInfuserMakesCoresAndBiggerDisksAndItsMenuClosesWhenItIsBroken() {
        TestHost.place(player, machine, GreatStorageModItems.NETWORK_INFUSER.get());
        TestHost.use(player, machine);
        assertInstanceOf(NetworkInfuserMenu.class, player.containerMenu);
        // Slot 0 is the infuser's input and slot 1 its output: two crystals give two cores after
        // the 410 ticks.
        click(0, new ItemStack(GreatStorageModItems.GLACIAL_CRYSTAL.get(), 2));
        TestHost.tick(level, 410);
        ItemStack cores = click(1, ItemStack.EMPTY);
        assertSame(GreatStorageModItems.STORAGE_CORE.get(), cores.getItem());
        assertEquals(2, cores.getCount());

        UUID id = UUID.randomUUID();
        ItemStack disk = new ItemStack(GreatStorageModItems.STORAGE_DISK_4K.get());
        StorageDiskItem.setDiskId(disk, id);
        StorageDiskItem.setDiskUsed(disk, 12);
        click(0, disk);
        // Slot 2 takes the part; a 1K part with a 4K disk leaves the output slot empty after 210
        // ticks.
        click(2, new ItemStack(GreatStorageModItems.ITEM_STORAGE_PART_1K.get()));
        TestHost.tick(level, 210);
        assertTrue(player.containerMenu.getSlot(1).getItem().isEmpty());

        // Picking up with an empty cursor takes the 1K part out, and click then drops it from the
        // cursor, so slot 2 is free for the 16K part.
        click(2, ItemStack.EMPTY);
        click(2, new ItemStack(GreatStorageModItems.ITEM_STORAGE_PART_16K.get()));
        TestHost.tick(level, 210);
        ItemStack upgraded = click(1, ItemStack.EMPTY);
        assertSame(GreatStorageModItems.STORAGE_DISK_16K.get(), upgraded.getItem());
        assertEquals(id, StorageDiskItem.getDiskId(upgraded));
        // The 16K disk keeps both the id and the used count that were set by hand on the 4K disk.
        assertEquals(12, StorageDiskItem.getDiskUsed(upgraded));

        // Breaking the block with drops must close the open infuser menu within one tick, leaving
        // the player's own inventory menu.
        level.destroyBlock(machine, true);
        TestHost.tick(level, 1);
        assertSame(player.inventoryMenu, player.containerMenu);
    }
}
