/*
 * Checks how network nodes join, pay for and leave a network. Blocks are placed in a row east of a
 * controller, and a tick forms the network. The tests then read the node count, the NetworkState
 * and the ACTIVE block states, feed or drain the controller's energy, and check that breaking a
 * cable, powering a relay or removing a transmitter splits the graph. Changes from removing or
 * powering blocks show at once, while energy payment and the ACTIVE states follow ticks.
 */
package net.solvetro.greatstorage.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.energy.IEnergyStorage;
import net.solvetro.greatstorage.TestHost;
import net.solvetro.greatstorage.api.network.INetworkNode;
import net.solvetro.greatstorage.api.network.NetworkState;
import net.solvetro.greatstorage.block.CableBlock;
import net.solvetro.greatstorage.block.ControllerBlock;
import net.solvetro.greatstorage.block.RelayBlock;
import net.solvetro.greatstorage.block.UniversalDriveBlock;
import net.solvetro.greatstorage.init.GreatStorageModItems;
import org.junit.jupiter.api.Test;

class NetworkFormationTest {
    private static INetworkNode node(ServerLevel level, BlockPos pos) {
        return (INetworkNode) level.getBlockEntity(pos);
    }

    private static boolean active(ServerLevel level, BlockPos pos) {
        // The state at pos must carry UniversalDriveBlock.ACTIVE, and the tests only call this on
        // drives.
        return level.getBlockState(pos).getValue(UniversalDriveBlock.ACTIVE);
    }

    @Test
    void controllerCablesAndDriveFormOneNetworkThatPaysTheirUsageAndSplitsWhenACableBreaks() {
        ServerLevel level = TestHost.level();
        ServerPlayer player = TestHost.player(level);
        BlockPos c = new BlockPos(0, 64, 0);
        TestHost.place(player, c, GreatStorageModItems.CONTROLLER.get());
        TestHost.place(player, c.east(), GreatStorageModItems.CABLE.get());
        TestHost.place(player, c.offset(2, 0, 0), GreatStorageModItems.CABLE.get());
        TestHost.place(player, c.offset(3, 0, 0), GreatStorageModItems.UNIVERSAL_DRIVE.get());
        TestHost.tick(level, 1);
        // The controller, two cables and the drive make 4 nodes.
        assertEquals(4, node(level, c).getNetwork().getNodes().size());
        // With no stored energy the network exists but is INACTIVE.
        assertEquals(NetworkState.INACTIVE, node(level, c).getNetwork().getState());

        IEnergyStorage energy = level.getCapability(Capabilities.EnergyStorage.BLOCK, c, Direction.UP);
        assertEquals(1000, energy.receiveEnergy(5000, false)); // base transfer rate
        TestHost.tick(level, 2);
        assertEquals(1000 - 2 * 22, energy.getEnergyStored()); // controller 10 + cables 2 + drive 10
        assertTrue(level.getBlockState(c).getValue(ControllerBlock.ACTIVE));
        assertTrue(level.getBlockState(c.east()).getValue(CableBlock.ACTIVE));
        assertTrue(active(level, c.offset(3, 0, 0)));

        // Breaking the middle cable cuts the drive off at once, without waiting for a tick.
        level.destroyBlock(c.offset(2, 0, 0), true, player);
        assertNull(node(level, c.offset(3, 0, 0)).getNetwork());
        assertFalse(active(level, c.offset(3, 0, 0)));
        // The controller's network keeps only the controller and the first cable.
        assertEquals(2, node(level, c).getNetwork().getNodes().size());
        TestHost.tick(level, 1);
        // One more tick costs 11, the controller's 10 plus 1 for the remaining cable.
        assertEquals(1000 - 2 * 22 - 11, energy.getEnergyStored());
    }

    @Test
    void stateFollowsStoredEnergyAndACreativeControllerNeedsNone() {
        ServerLevel level = TestHost.level();
        ServerPlayer player = TestHost.player(level);
        BlockPos c = new BlockPos(0, 64, 10);
        TestHost.place(player, c, GreatStorageModItems.CONTROLLER.get());
        TestHost.place(player, c.east(), GreatStorageModItems.CABLE.get());
        TestHost.place(player, c.offset(2, 0, 0), GreatStorageModItems.UNIVERSAL_DRIVE.get());
        IEnergyStorage energy = level.getCapability(Capabilities.EnergyStorage.BLOCK, c, null);
        // 50 FE covers two ticks at 21 (controller 10, cable 1, drive 10) and leaves 8.
        energy.receiveEnergy(50, false);
        TestHost.tick(level, 1); // pays 21
        assertTrue(active(level, c.offset(2, 0, 0)));
        TestHost.tick(level, 2); // pays 21 once more, then 8 do not cover 21
        // Energy above zero but below the usage gives LOW_POWER.
        assertEquals(NetworkState.LOW_POWER, node(level, c).getNetwork().getState());
        assertEquals(8, energy.getEnergyStored()); // an inactive network pays nothing
        assertFalse(level.getBlockState(c).getValue(ControllerBlock.ACTIVE));
        assertFalse(level.getBlockState(c.east()).getValue(CableBlock.ACTIVE));
        assertFalse(active(level, c.offset(2, 0, 0)));
        // Taking the last 8 leaves 0, and the next tick turns LOW_POWER into INACTIVE.
        energy.extractEnergy(8, false);
        TestHost.tick(level, 1);
        assertEquals(NetworkState.INACTIVE, node(level, c).getNetwork().getState());

        BlockPos creative = new BlockPos(0, 64, 20);
        // A creative controller with a drive right beside it and no energy at all is ACTIVE after
        // one tick.
        TestHost.place(player, creative, GreatStorageModItems.CREATIVE_CONTROLLER.get());
        TestHost.place(player, creative.east(), GreatStorageModItems.UNIVERSAL_DRIVE.get());
        TestHost.tick(level, 1);
        assertEquals(NetworkState.ACTIVE, node(level, creative).getNetwork().getState());
        assertTrue(active(level, creative.east()));
    }

    @Test
    void aPoweredRelayStopsConductingUntilItsSignalGoes() {
        ServerLevel level = TestHost.level();
        ServerPlayer player = TestHost.player(level);
        BlockPos c = new BlockPos(0, 64, 30);
        TestHost.place(player, c, GreatStorageModItems.CREATIVE_CONTROLLER.get());
        TestHost.place(player, c.east(), GreatStorageModItems.RELAY.get());
        TestHost.place(player, c.offset(2, 0, 0), GreatStorageModItems.UNIVERSAL_DRIVE.get());
        TestHost.tick(level, 1);
        // The controller, relay and drive make 3 nodes.
        assertEquals(3, node(level, c).getNetwork().getNodes().size());

        // A redstone block above the relay powers it, and UPDATE_ALL notifies the neighbours so
        // the relay reacts without a tick.
        level.setBlock(c.east().above(), Blocks.REDSTONE_BLOCK.defaultBlockState(), Block.UPDATE_ALL);
        assertTrue(level.getBlockState(c.east()).getValue(RelayBlock.POWERED));
        assertNull(node(level, c.offset(2, 0, 0)).getNetwork());
        // Only the controller and the relay remain.
        assertEquals(2, node(level, c).getNetwork().getNodes().size());

        level.destroyBlock(c.east().above(), false);
        // Removing the signal reconnects the drive at once to the controller's network.
        assertEquals(node(level, c).getNetwork(), node(level, c.offset(2, 0, 0)).getNetwork());
    }

    @Test
    void aLinkedTransmitterAndReceiverJoinTwoCableSegments() {
        ServerLevel level = TestHost.level();
        ServerPlayer player = TestHost.player(level);
        BlockPos c = new BlockPos(0, 64, 40);
        BlockPos tx = c.offset(2, 0, 0);
        // The receiver is 50 blocks south, with no cable between the two segments.
        BlockPos rx = c.offset(0, 0, 50);
        TestHost.place(player, c, GreatStorageModItems.CREATIVE_CONTROLLER.get());
        TestHost.place(player, c.east(), GreatStorageModItems.CABLE.get());
        TestHost.place(player, tx, GreatStorageModItems.NETWORK_TRANSMITTER.get());
        TestHost.place(player, rx, GreatStorageModItems.NETWORK_RECEIVER.get());
        TestHost.place(player, rx.east(), GreatStorageModItems.CABLE.get());
        TestHost.place(player, rx.offset(2, 0, 0), GreatStorageModItems.UNIVERSAL_DRIVE.get());
        TestHost.tick(level, 1);
        // Before linking, the receiver's segment has no controller and therefore no network.
        assertNull(node(level, rx.offset(2, 0, 0)).getNetwork());

        ItemStack card = new ItemStack(GreatStorageModItems.LINKING_CARD.get());
        assertEquals(InteractionResult.FAIL, TestHost.useItemOn(player, rx, card)); // bound to no transmitter yet
        // Using the card on the transmitter and then on the receiver links the pair.
        TestHost.useItemOn(player, tx, card);
        TestHost.useItemOn(player, rx, card);
        assertEquals(node(level, c).getNetwork(), node(level, rx.offset(2, 0, 0)).getNetwork());
        // The controller, cable, transmitter, receiver, second cable and drive make 6 nodes.
        assertEquals(6, node(level, c).getNetwork().getNodes().size());
        TestHost.tick(level, 1);
        // The drive's ACTIVE state turns on only after a tick.
        assertTrue(active(level, rx.offset(2, 0, 0)));

        // Without the transmitter, the far segment loses its network again.
        level.destroyBlock(tx, false);
        assertNull(node(level, rx.offset(2, 0, 0)).getNetwork());
    }
}
