/*
 * Builds a small storage network in a test level and puts two stacks in through terminal insert
 * packets, then checks the list shown by the client's terminal menu. The network is a creative
 * controller, a cable to its east, a universal drive beyond that holding a 1K disk, and a terminal
 * south of the cable. Each stack is set on the server-side menu's cursor before its packet is
 * sent. The client list is read only after the level has ticked again.
 */
package net.solvetro.greatstorage.network;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;
import java.util.stream.Collectors;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.network.PacketDistributor;
import net.solvetro.greatstorage.TestHost;
import net.solvetro.greatstorage.block.entity.UniversalDriveBlockEntity;
import net.solvetro.greatstorage.init.GreatStorageModItems;
import net.solvetro.greatstorage.network.packet.TerminalInteractPacket;
import net.solvetro.greatstorage.network.packet.TerminalInteractPacket.InteractAction;
import net.solvetro.greatstorage.world.inventory.TerminalMenu;
import org.junit.jupiter.api.Test;

class StorageNetworkExampleTest {
    @Test
    void itemsPutInThroughTheTerminalAreStoredAndListed() {
        ServerLevel level = TestHost.level();
        ServerPlayer player = TestHost.player(level);
        BlockPos controller = new BlockPos(0, 64, 0);
        TestHost.place(player, controller, GreatStorageModItems.CREATIVE_CONTROLLER.get());
        TestHost.place(player, controller.east(), GreatStorageModItems.CABLE.get());
        TestHost.place(player, controller.offset(2, 0, 0), GreatStorageModItems.UNIVERSAL_DRIVE.get());
        TestHost.place(player, controller.east().south(), GreatStorageModItems.TERMINAL.get());
        ItemStack disk = new ItemStack(GreatStorageModItems.STORAGE_DISK_1K.get());
        ((UniversalDriveBlockEntity) level.getBlockEntity(controller.offset(2, 0, 0))).getItemHandler().insertItem(0, disk, false);
        TestHost.tick(level, 2);

        TestHost.use(player, controller.east().south());
        TerminalMenu client = assertInstanceOf(TerminalMenu.class, player.clientPlayer.containerMenu);
        for (ItemStack stack : new ItemStack[] {new ItemStack(Items.QUARTZ, 40), new ItemStack(Items.ICE, 3)}) {
            player.containerMenu.setCarried(stack);
            // Each packet carries a copy, so the stack it names is a separate object from the one
            // set on the cursor.
            PacketDistributor.sendToServer(new TerminalInteractPacket(InteractAction.INSERT, stack.copy(), 0, false));
        }
        assertTrue(player.containerMenu.getCarried().isEmpty());
        TestHost.tick(level, 2);

        // toMap throws on a second entry for the same item, so this map also shows that each item
        // is listed once, as 40 quartz and 3 ice, the amounts put in.
        Map<Object, Long> listed = client.getFilteredItems().stream()
                .collect(Collectors.toMap(s -> s.resource().item(), s -> s.count()));
        assertEquals(Map.of(Items.QUARTZ, 40L, Items.ICE, 3L), listed);
    }
}
