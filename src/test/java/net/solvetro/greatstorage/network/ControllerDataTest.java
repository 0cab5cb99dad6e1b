/*
 * Checks the figures a network reports. These are a storage monitor's stored count, the controller
 * screen's energy, state and storage stats, the effect of upgrades in the controller menu on
 * capacity and transfer rate, and Ars Nouveau source on a disk covering missing energy. The
 * network helper lays out a controller, cable, drive and terminal and moves disks into the drive
 * through its menu. insertThroughTheTerminal then opens the terminal and inserts stacks with
 * interact packets. Each test uses its own level and its own z coordinate, and the expected energy
 * values follow from the per-tick usage of each node.
 */
package net.solvetro.greatstorage.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ItemLike;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.energy.IEnergyStorage;
import net.neoforged.neoforge.network.PacketDistributor;
import net.solvetro.greatstorage.TestHost;
import net.solvetro.greatstorage.api.network.NetworkStatsSnapshot;
import net.solvetro.greatstorage.block.entity.ControllerBlockEntity;
import net.solvetro.greatstorage.block.entity.StorageMonitorBlockEntity;
import net.solvetro.greatstorage.compat.arsnouveau.ArsNouveauCompat;
import net.solvetro.greatstorage.init.GreatStorageModItems;
import net.solvetro.greatstorage.network.packet.TerminalInteractPacket;
import net.solvetro.greatstorage.network.packet.TerminalInteractPacket.InteractAction;
import net.solvetro.greatstorage.world.inventory.ControllerMenu;
import org.junit.jupiter.api.Test;

class ControllerDataTest {
    /** The player beside a controller (c), a cable east of it, a drive holding the disks and a terminal south of the cable. */
    private static void network(ServerPlayer player, BlockPos c, ItemLike controller, ItemLike... disks) {
        // The player stands at the controller's position so that every later block is within
        // reach.
        player.setPos(c.getX(), c.getY(), c.getZ());
        TestHost.place(player, c, controller);
        TestHost.place(player, c.east(), GreatStorageModItems.CABLE.get());
        TestHost.place(player, c.offset(2, 0, 0), GreatStorageModItems.UNIVERSAL_DRIVE.get());
        TestHost.place(player, c.east().south(), GreatStorageModItems.TERMINAL.get());
        // Disks go into inventory slots 9 onward, the first slots of the main inventory.
        for (int i = 0; i < disks.length; i++) player.getInventory().setItem(9 + i, new ItemStack(disks[i]));
        TestHost.use(player, c.offset(2, 0, 0));
        // Quick-moving menu slot 8 + i is expected to move the disk from inventory slot 9 + i into
        // the open drive.
        for (int i = 0; i < disks.length; i++) player.containerMenu.clicked(8 + i, 0, ClickType.QUICK_MOVE, player);
    }

    private static void insertThroughTheTerminal(ServerPlayer player, BlockPos c, ItemStack... stacks) {
        TestHost.use(player, c.east().south());
        for (ItemStack stack : stacks) {
            // The stack is carried so the server has something to insert, and the packet gets a
            // copy so it does not share the carried object.
            player.containerMenu.setCarried(stack);
            PacketDistributor.sendToServer(new TerminalInteractPacket(InteractAction.INSERT, stack.copy(), 0, false));
        }
    }

    @Test
    void aStorageMonitorShowsTheStoredCountOfTheItemItWasGiven() {
        ServerLevel level = TestHost.level();
        ServerPlayer player = TestHost.player(level);
        BlockPos c = new BlockPos(0, 64, 500);
        network(player, c, GreatStorageModItems.CREATIVE_CONTROLLER.get(), GreatStorageModItems.STORAGE_DISK_1K.get());
        TestHost.place(player, c.east().north(), GreatStorageModItems.STORAGE_MONITOR.get());
        TestHost.tick(level, 1);
        // 40 quartz and 3 ice go in, so the monitor must count only its own item.
        insertThroughTheTerminal(player, c, new ItemStack(Items.QUARTZ, 40), new ItemStack(Items.ICE, 3));

        // Using 5 quartz on the monitor sets quartz as its item.
        TestHost.useItemOn(player, c.east().north(), new ItemStack(Items.QUARTZ, 5));
        TestHost.tick(level, 1);
        StorageMonitorBlockEntity monitor = (StorageMonitorBlockEntity) level.getBlockEntity(c.east().north());
        // The cached amount is the 40 quartz in the network, not the 43 in total or the 5 in hand.
        assertEquals(40, monitor.getCachedAmount());
        // The monitor keeps a single quartz as its item, whatever the count held.
        assertEquals(1, monitor.getMonitoredItem().getCount());
    }

    @Test
    void theControllerScreenShowsEnergyStateAndStorageFigures() {
        ServerLevel level = TestHost.level();
        ServerPlayer player = TestHost.player(level);
        BlockPos c = new BlockPos(0, 64, 600);
        network(player, c, GreatStorageModItems.CONTROLLER.get(),
                GreatStorageModItems.STORAGE_DISK_1K.get(), GreatStorageModItems.FLUID_DISK_64B.get());
        // All 1000 are accepted in one call at the base transfer rate.
        level.getCapability(Capabilities.EnergyStorage.BLOCK, c, null).receiveEnergy(1000, false);
        TestHost.tick(level, 1); // pays 26: controller 10, cable 1, drive 10, terminal 5
        insertThroughTheTerminal(player, c, new ItemStack(Items.QUARTZ, 40), new ItemStack(Items.ICE, 3));

        // Opening the controller puts a ControllerMenu on the client, which then receives the
        // synced values.
        TestHost.use(player, c);
        ControllerMenu client = assertInstanceOf(ControllerMenu.class, player.clientPlayer.containerMenu);
        TestHost.tick(level, 20);
        // The first tick plus these 20 make 21 ticks at 26 each, so 1000 − 546 = 454.
        assertEquals(1000 - 21 * 26, client.getEnergyStored());
        assertEquals(100_000, client.getMaxEnergy());
        assertEquals(1, client.getNetworkState()); // active, but below the low power threshold
        NetworkStatsSnapshot stats = client.getStats();
        assertEquals(26, stats.energyConsumption());
        // The four nodes are the controller, cable, drive and terminal.
        assertEquals(4, stats.totalNodes());
        assertEquals(1, stats.driveCount());
        // 43 is the 40 quartz plus the 3 ice.
        assertEquals(43, stats.itemsUsed());
        assertEquals(1024, stats.itemsCapacity());
        // The 1K disk gives 1024 items, and the 64B fluid disk gives 64_000, that is 64 buckets of
        // 1000.
        assertEquals(64_000, stats.fluidsCapacity());

        // Draining the remaining 454 in one call leaves nothing, and the next tick reports state
        // 0.
        level.getCapability(Capabilities.EnergyStorage.BLOCK, c, null).extractEnergy(1000, false);
        TestHost.tick(level, 1);
        assertEquals(0, client.getNetworkState());
    }

    @Test
    void upgradesPutInTheControllerMenuRaiseItsCapacityAndTransferRate() {
        ServerLevel level = TestHost.level();
        ServerPlayer player = TestHost.player(level);
        BlockPos c = new BlockPos(0, 64, 800);
        player.setPos(c.getX(), c.getY(), c.getZ());
        TestHost.place(player, c, GreatStorageModItems.CONTROLLER.get());
        player.getInventory().setItem(9, new ItemStack(GreatStorageModItems.CAPACITY_UPGRADE.get()));
        player.getInventory().setItem(10, new ItemStack(GreatStorageModItems.TRANSFER_RATE_UPGRADE.get()));
        player.getInventory().setItem(11, new ItemStack(GreatStorageModItems.SPEED_UPGRADE.get()));
        TestHost.use(player, c);
        // Menu slots 4 to 6 are expected to hold inventory slots 9 to 11, so quick-moving them
        // offers the upgrades to the controller.
        for (int slot = 4; slot <= 6; slot++) player.containerMenu.clicked(slot, 0, ClickType.QUICK_MOVE, player);
        assertTrue(player.containerMenu.getSlot(2).getItem().isEmpty()); // a speed upgrade does not fit a controller

        IEnergyStorage energy = level.getCapability(Capabilities.EnergyStorage.BLOCK, c, null);
        // Only 2000 of 5000 are accepted, twice the base rate of 1000, because of the transfer
        // rate upgrade.
        assertEquals(2000, energy.receiveEnergy(5000, false));
        // 54 more calls bring the total offered to 110_000, above the base capacity of 100_000.
        for (int i = 0; i < 54; i++) energy.receiveEnergy(2000, false);
        TestHost.tick(level, 1);
        // With the capacity upgrade the maximum is 150_000.
        assertEquals(150_000, ((ControllerMenu) player.clientPlayer.containerMenu).getMaxEnergy());
        player.containerMenu.clicked(0, 0, ClickType.QUICK_MOVE, player); // capacity upgrade out: the surplus is lost
        // Stored energy is cut back to the base 100_000.
        assertEquals(100_000, energy.getEnergyStored());
    }

    @Test
    void sourceOnADiskPaysOnlyTheEnergyDeficit() {
        ServerLevel level = TestHost.level();
        ServerPlayer player = TestHost.player(level);
        BlockPos c = new BlockPos(0, 64, 700);
        network(player, c, GreatStorageModItems.CONTROLLER.get(), ArsNouveauCompat.SOURCE_DISK_10K.get());
        IEnergyStorage energy = level.getCapability(Capabilities.EnergyStorage.BLOCK, c, null);
        // 5 FE alone cannot pay the network's 26 per tick.
        energy.receiveEnergy(5, false);
        TestHost.tick(level, 1); // the network forms: the 5 FE and source on no disk yet do not cover 26
        Network network = (Network) ((ControllerBlockEntity) level.getBlockEntity(c)).getNetwork();
        // 3 source go onto the source disk through the network's aggregated source provider.
        network.getAggregatedSourceProvider().insertSource(3, false);

        // The menu is opened before the tick so the client receives the values that the tick
        // produces.
        TestHost.use(player, c);
        TestHost.tick(level, 1); // 5 FE, then 1 source (100 FE) pays the other 21
        // The single source yields 100 FE, of which 21 is spent, leaving 79.
        assertEquals(100 - 21, energy.getEnergyStored());
        ControllerMenu client = (ControllerMenu) player.clientPlayer.containerMenu;
        // 3 − 1 = 2 source remain on the 10_000 disk.
        assertEquals(2, client.getSourceStored());
        assertEquals(10_000, client.getSourceCapacity());
        assertEquals(2, client.getNetworkState()); // the source backs the network: no low power
    }
}
