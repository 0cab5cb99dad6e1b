/*
 * Checks two resonite features on one fresh level. A resonite pickaxe sends the drops of a broken
 * block into the network that the player's wireless terminal is bound to. Wearing all four
 * resonite armour pieces makes the server push HUD packets. The network is a creative controller,
 * a cable and a universal drive holding a 1K disk, with a wireless transmitter part used on the
 * ore's underside. The terminal is bound by a sneaking use on the controller and then kept in the
 * hotbar. The HUD half reads the network filled by the mining half, so the steps must run in this
 * order.
 */
package net.solvetro.greatstorage.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.solvetro.greatstorage.TestHost;
import net.solvetro.greatstorage.api.network.INetworkNode;
import net.solvetro.greatstorage.api.storage.Action;
import net.solvetro.greatstorage.block.entity.UniversalDriveBlockEntity;
import net.solvetro.greatstorage.init.GreatStorageModItems;
import net.solvetro.greatstorage.network.packet.ResoniteHudSyncPacket;
import net.solvetro.greatstorage.storage.channel.ItemStorageChannel;
import net.solvetro.greatstorage.storage.channel.ItemStorageKey;
import org.junit.jupiter.api.Test;

class ResoniteToolTest {
    /**
     * JUnit builds a new test instance per method, so the level and player are created fresh for
     * the test.
     */
    private final ServerLevel level = TestHost.level();
    private final ServerPlayer player = TestHost.player(level);

    @Test
    void resoniteToolSendsDropsToTheBoundNetworkAndAFullArmourSetGetsTheHudEvery20Ticks() {
        BlockPos controller = new BlockPos(0, 64, 0);
        // The ore sits directly above the cable at controller.east().
        BlockPos ore = controller.offset(1, 1, 0);
        player.setPos(1, 64, 1);
        TestHost.place(player, controller, GreatStorageModItems.CREATIVE_CONTROLLER.get());
        TestHost.place(player, controller.east(), GreatStorageModItems.CABLE.get());
        TestHost.place(player, controller.offset(2, 0, 0), GreatStorageModItems.UNIVERSAL_DRIVE.get());
        ((UniversalDriveBlockEntity) level.getBlockEntity(controller.offset(2, 0, 0))).getItemHandler()
                .insertItem(0, new ItemStack(GreatStorageModItems.STORAGE_DISK_1K.get()), false);
        TestHost.place(player, ore, GreatStorageModItems.RESONITE_ORE.get());
        TestHost.useItemOn(player, ore, Direction.DOWN, new ItemStack(GreatStorageModItems.WIRELESS_TRANSMITTER_PART.get()));
        // Two ticks let the controller form the network before the terminal is bound.
        TestHost.tick(level, 2);

        ItemStack terminal = new ItemStack(GreatStorageModItems.WIRELESS_TERMINAL.get());
        player.setShiftKeyDown(true);
        TestHost.useItemOn(player, controller, Direction.UP, terminal);
        player.setShiftKeyDown(false);
        // Inventory slot 8 is the last hotbar slot, where the pickaxe is expected to find the
        // bound terminal.
        player.getInventory().setItem(8, terminal);
        player.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(GreatStorageModItems.RESONITE_PICKAXE.get()));
        TestHost.tick(level, 2);
        level.destroyBlock(ore, true, player);

        var network = ((INetworkNode) level.getBlockEntity(controller)).getNetwork();
        // A simulated extract of up to 9 returns only what is stored, so 1 means exactly one ore
        // arrived, and nothing is taken out.
        assertEquals(1, network.getStorage().extract(ItemStorageChannel.INSTANCE,
                ItemStorageKey.of(new ItemStack(GreatStorageModItems.RESONITE_ORE.get())), 9, Action.SIMULATE));
        // No ItemEntity anywhere in the level shows that the drop never reached the world.
        assertTrue(((List<?>) level.getAllEntities()).stream().noneMatch(e -> e instanceof ItemEntity));

        player.setItemSlot(EquipmentSlot.HEAD, new ItemStack(GreatStorageModItems.RESONITE_HELMET.get()));
        player.setItemSlot(EquipmentSlot.CHEST, new ItemStack(GreatStorageModItems.RESONITE_CHESTPLATE.get()));
        player.setItemSlot(EquipmentSlot.LEGS, new ItemStack(GreatStorageModItems.RESONITE_LEGGINGS.get()));
        TestHost.tick(level, 20);
        // Three pieces worn for 20 ticks produce no HUD packet, so the HUD needs the full set.
        assertTrue(player.receivedPayloads.stream().noneMatch(p -> p instanceof ResoniteHudSyncPacket));
        player.setItemSlot(EquipmentSlot.FEET, new ItemStack(GreatStorageModItems.RESONITE_BOOTS.get()));
        TestHost.tick(level, 40);
        List<ResoniteHudSyncPacket> hud = player.receivedPayloads.stream()
                .filter(p -> p instanceof ResoniteHudSyncPacket).map(p -> (ResoniteHudSyncPacket) p).toList();
        // 40 ticks at one packet per 20 ticks gives 2, and the second packet counts the single
        // stored ore.
        assertEquals(2, hud.size());
        assertEquals(1, hud.get(1).totalItems());
    }
}
