/*
 * Tests checking that network security controls who may open and use a storage network. The
 * helpers build a small network owned by one player, stand a second player at the same spot, and
 * send packets from a chosen player's client. The first test binds a security card to a guest,
 * registers it in the security manager and turns off its write permission. The guest can still
 * open the terminal, but neither its shift-click nor its insert packet moves items, while the
 * owner's do. The second test removes read from the default policy, which locks a cardless player
 * out of both the manager and the terminal but not the owner.
 */
package net.solvetro.greatstorage.api.security;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.network.PacketDistributor;
import net.solvetro.greatstorage.TestHost;
import net.solvetro.greatstorage.block.entity.UniversalDriveBlockEntity;
import net.solvetro.greatstorage.init.GreatStorageModItems;
import net.solvetro.greatstorage.item.SecurityCardItem;
import net.solvetro.greatstorage.network.packet.SecurityTogglePacket;
import net.solvetro.greatstorage.network.packet.TerminalInteractPacket;
import net.solvetro.greatstorage.network.packet.TerminalInteractPacket.InteractAction;
import net.solvetro.greatstorage.world.inventory.SecurityManagerMenu;
import net.solvetro.greatstorage.world.inventory.TerminalMenu;
import org.junit.jupiter.api.Test;

class SecurityTest {
    /** The owner places a creative controller, cable, drive with a 1K disk, terminal (south) and security manager (north). */
    static void network(ServerPlayer owner, BlockPos base) {
        // The controller sits at base and the cable one block east leads to the drive two blocks
        // east. The terminal and the security manager hang off the cable's south and north sides.
        TestHost.place(owner, base, GreatStorageModItems.CREATIVE_CONTROLLER.get());
        TestHost.place(owner, base.east(), GreatStorageModItems.CABLE.get());
        TestHost.place(owner, base.offset(2, 0, 0), GreatStorageModItems.UNIVERSAL_DRIVE.get());
        TestHost.place(owner, base.east().south(), GreatStorageModItems.TERMINAL.get());
        TestHost.place(owner, base.east().north(), GreatStorageModItems.SECURITY_MANAGER.get());
        ((UniversalDriveBlockEntity) owner.level().getBlockEntity(base.offset(2, 0, 0))).getItemHandler()
                .insertItem(0, new ItemStack(GreatStorageModItems.STORAGE_DISK_1K.get()), false);
        // Ticking comes after the disk goes in, so the network is in its final state before any
        // test uses it.
        TestHost.tick(owner.serverLevel(), 2);
    }

    static ServerPlayer playerAt(ServerLevel level, BlockPos base) {
        ServerPlayer player = TestHost.player(level);
        // Two blocks south of the controller, so the terminal and the manager beside the cable are
        // within reach; both players in a test stand on this same spot.
        player.setPos(base.getX(), base.getY(), base.getZ() + 2);
        return player;
    }

    /** The player's client becomes the one connected (and the game's own player). */
    static void connect(ServerPlayer player) {
        // The last call to connect decides whose client sends packets and whom client-side code
        // sees as the local player.
        PacketDistributor.connect(player, player.clientPlayer);
        Minecraft.getInstance().player = (LocalPlayer) player.clientPlayer;
    }

    static void send(ServerPlayer player, CustomPacketPayload payload) {
        connect(player);
        // Reconnecting before each send is what lets a loop over two players send each packet from
        // the right one.
        PacketDistributor.sendToServer(payload);
    }

    @Test
    void cardHolderWithoutWriteReadsButCannotInsertWhileTheOwnerCan() {
        ServerLevel level = TestHost.level();
        BlockPos base = new BlockPos(380, 64, 0);
        ServerPlayer owner = playerAt(level, base);
        ServerPlayer guest = playerAt(level, base);
        network(owner, base);

        ItemStack card = new ItemStack(GreatStorageModItems.SECURITY_CARD.get());
        guest.setItemSlot(EquipmentSlot.MAINHAND, card);
        guest.setShiftKeyDown(true);
        // Using the card while sneaking binds it to the user, as the UUID check below confirms.
        card.getItem().use(level, guest, InteractionHand.MAIN_HAND);
        assertEquals(guest.getUUID(), SecurityCardItem.getBoundPlayerUUID(card));

        connect(owner);
        // Opens the security manager on the cable's north side.
        TestHost.use(owner, base.east().north());
        owner.containerMenu.setCarried(new ItemStack(GreatStorageModItems.SECURITY_CARD.get()));
        // An unbound card put in slot 0 is refused: the slot stays empty, so only bound cards are
        // accepted.
        owner.containerMenu.clicked(0, 0, ClickType.PICKUP, owner);
        assertTrue(owner.containerMenu.getSlot(0).getItem().isEmpty());
        // The guest's bound card goes in slot 0, which makes it card entry 0, the index the toggle
        // packet below addresses.
        owner.containerMenu.setCarried(card.copy());
        owner.containerMenu.clicked(0, 0, ClickType.PICKUP, owner);
        send(owner, new SecurityTogglePacket(0, SecurityPermissions.PERM_WRITE, false));
        // The check reads the client player's menu, so ticks are needed before the toggled
        // permissions reach it.
        TestHost.tick(level, 10);
        SecurityManagerMenu client = assertInstanceOf(SecurityManagerMenu.class, owner.clientPlayer.containerMenu);
        SecurityPermissions guestPerms = client.getClientCardEntries().get(0).permissions();
        assertTrue(guestPerms.read() && !guestPerms.write());

        // Each player opens the terminal, shift-clicks menu slot 0 (the assertions show this is
        // the quartz put in inventory slot 9), then sends an insert of the 3 ice on the cursor.
        for (ServerPlayer player : new ServerPlayer[] {guest, owner}) {
            TestHost.use(player, base.east().south());
            player.getInventory().setItem(9, new ItemStack(Items.QUARTZ, 8));
            player.containerMenu.clicked(0, 0, ClickType.QUICK_MOVE, player);
            player.containerMenu.setCarried(new ItemStack(Items.ICE, 3));
            send(player, new TerminalInteractPacket(InteractAction.INSERT, player.containerMenu.getCarried(), 0, false));
        }
        TestHost.tick(level, 1);
        // The guest still has the terminal open because read allows it, yet keeps its 3 ice and 8
        // quartz. The owner's cursor and slot 9 are both emptied into the network.
        assertInstanceOf(TerminalMenu.class, guest.containerMenu);
        assertEquals(3, guest.containerMenu.getCarried().getCount());
        assertEquals(8, guest.getInventory().getItem(9).getCount());
        assertTrue(owner.containerMenu.getCarried().isEmpty() && owner.getInventory().getItem(9).isEmpty());
    }

    @Test
    void defaultPolicyWithoutReadShutsOutPlayersWithoutACardButNotTheOwner() {
        ServerLevel level = TestHost.level();
        BlockPos base = new BlockPos(380, 64, 10);
        ServerPlayer owner = playerAt(level, base);
        ServerPlayer stranger = playerAt(level, base);
        network(owner, base);

        TestHost.use(owner, base.east().north());
        // Entry -1 is not a card slot; here it stands for the default policy, and its read flag is
        // turned off.
        send(owner, new SecurityTogglePacket(-1, SecurityPermissions.PERM_READ, false));
        TestHost.use(stranger, base.east().north());
        TestHost.tick(level, 1);
        // The stranger's container is still the player's own inventory menu, so using the manager
        // opened nothing.
        assertSame(stranger.inventoryMenu, stranger.containerMenu);
        assertInstanceOf(SecurityManagerMenu.class, owner.containerMenu);

        // Both players try the terminal; only the owner gets a TerminalMenu.
        for (ServerPlayer player : new ServerPlayer[] {stranger, owner}) TestHost.use(player, base.east().south());
        TestHost.tick(level, 1);
        assertSame(stranger.inventoryMenu, stranger.containerMenu);
        assertInstanceOf(TerminalMenu.class, owner.containerMenu);
        assertFalse(owner.containerMenu == owner.inventoryMenu);
    }
}
