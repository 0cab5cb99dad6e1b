/*
 * Integration tests for the Create and Curios hooks, run on a TestHost level. Each test first
 * builds the same small storage network with network(), then acts on it only through packets,
 * capabilities, key bindings and events, as a player or another mod would. The first test reads
 * the item handler that a schematic interface beside the network exposes. The second checks that a
 * universal wireless terminal worn in a Curios slot is found, opened by its key and remembers the
 * tab last switched to.
 */
package net.solvetro.greatstorage.compat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.client.Minecraft;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.network.PacketDistributor;
import net.solvetro.greatstorage.TestHost;
import net.solvetro.greatstorage.block.entity.UniversalDriveBlockEntity;
import net.solvetro.greatstorage.client.input.GreatStorageKeyBindings;
import net.solvetro.greatstorage.compat.create.CreateCompat;
import net.solvetro.greatstorage.init.GreatStorageModItems;
import net.solvetro.greatstorage.item.UniversalWirelessTerminalItem;
import net.solvetro.greatstorage.network.packet.SwitchWirelessTabPacket;
import net.solvetro.greatstorage.network.packet.TerminalInteractPacket;
import net.solvetro.greatstorage.network.packet.TerminalInteractPacket.InteractAction;
import net.solvetro.greatstorage.world.inventory.WirelessCraftingTerminalMenu;
import net.solvetro.greatstorage.world.inventory.WirelessFluidTerminalMenu;
import org.junit.jupiter.api.Test;
import top.theillusivec4.curios.api.CuriosApi;
import top.theillusivec4.curios.api.CuriosCapability;
import top.theillusivec4.curios.api.SlotContext;

class CreateCuriosCompatTest {
    /** Creative controller at o, a cable east of it, a drive with an item disk south of the cable. */
    static ServerPlayer network(ServerLevel level, BlockPos o) {
        // Every block is placed through this player, and callers reuse it to open screens and send
        // packets.
        ServerPlayer player = TestHost.player(level);
        player.setPos(o.getX(), o.getY(), o.getZ() + 2);
        TestHost.place(player, o, GreatStorageModItems.CREATIVE_CONTROLLER.get());
        TestHost.place(player, o.east(), GreatStorageModItems.CABLE.get());
        // The 1K disk goes straight into drive slot 0 through the drive's item handler, which
        // gives the network somewhere to store the inserted items.
        TestHost.place(player, o.east().south(), GreatStorageModItems.UNIVERSAL_DRIVE.get());
        ((UniversalDriveBlockEntity) level.getBlockEntity(o.east().south())).getItemHandler()
                .insertItem(0, new ItemStack(GreatStorageModItems.STORAGE_DISK_1K.get()), false);
        return player;
    }

    @Test
    void theSchematicInterfaceListsNetworkItemsAndExtractingTakesThemOut() {
        ServerLevel level = TestHost.level();
        BlockPos o = new BlockPos(1200, 64, 0);
        ServerPlayer player = network(level, o);
        TestHost.place(player, o.east().north(), CreateCompat.SCHEMATIC_INTERFACE_ITEM.get());
        TestHost.place(player, o.east().above(), GreatStorageModItems.TERMINAL.get());
        // The two ticks run after every block is placed and before the terminal is used, so the
        // network has been updated when its screen opens.
        TestHost.tick(level, 2);
        TestHost.use(player, o.east().above());
        // Each stack is put on the cursor and inserted with an INSERT packet carrying a copy, so
        // the network ends with 64 + 36 = 100 quartz and 5 ice.
        for (ItemStack stack : new ItemStack[] {new ItemStack(Items.QUARTZ, 64), new ItemStack(Items.QUARTZ, 36), new ItemStack(Items.ICE, 5)}) {
            player.containerMenu.setCarried(stack);
            PacketDistributor.sendToServer(new TerminalInteractPacket(InteractAction.INSERT, stack.copy(), 0, false));
        }

        // What a schematicannon next to it sees and takes.
        IItemHandler handler = level.getCapability(Capabilities.ItemHandler.BLOCK, o.east().north(), Direction.SOUTH);
        // The handler's slot order is not fixed, so the quartz slot is found by looking at slot 0,
        // and the ice slot is then 1 - quartz.
        int quartz = handler.getStackInSlot(0).is(Items.QUARTZ) ? 0 : 1;
        assertEquals(2, handler.getSlots());
        // The network holds 100 quartz, but its slot shows at most 64 of them.
        assertEquals(64, handler.getStackInSlot(quartz).getCount());
        assertEquals(5, handler.getStackInSlot(1 - quartz).getCount());
        // Taking 40 quartz leaves 100 - 40 = 60 in the network, and asking for 8 ice yields only
        // the 5 stored, which empties that entry.
        assertEquals(40, handler.extractItem(quartz, 40, false).getCount());
        assertEquals(5, handler.extractItem(1 - quartz, 8, false).getCount());
        // With the ice gone the list shrinks to one slot, and the remaining 60 quartz now sit in
        // slot 0.
        assertEquals(1, handler.getSlots());
        assertEquals(60, handler.getStackInSlot(0).getCount());
        // it takes nothing in, and a slot past the list gives nothing
        assertEquals(3, handler.insertItem(0, new ItemStack(Items.ICE, 3), false).getCount());
        assertTrue(handler.extractItem(5, 1, false).isEmpty());
    }

    @Test
    void aWornUniversalTerminalIsFoundOpenedByTheKeyAndKeepsItsLastTab() {
        ServerLevel level = TestHost.level();
        BlockPos o = new BlockPos(1200, 64, 20);
        ServerPlayer player = network(level, o);
        // A wireless transmitter part goes on the cable's lower face before the terminal is bound.
        TestHost.place(player, o.east().below(), GreatStorageModItems.WIRELESS_TRANSMITTER_PART.get());
        TestHost.tick(level, 2);
        ItemStack terminal = new ItemStack(GreatStorageModItems.UNIVERSAL_WIRELESS_TERMINAL.get());
        // Shift-using the terminal on the controller's top face binds it, and shift is released at
        // once. The main hand is then emptied so that the only copy left for the lookup is the one
        // in the curio slot.
        player.setShiftKeyDown(true);
        TestHost.useItemOn(player, o, Direction.UP, terminal);
        player.setShiftKeyDown(false);
        player.setItemSlot(EquipmentSlot.MAINHAND, ItemStack.EMPTY);

        // The player puts it in the curio slot (Curios mirrors it to the client).
        assertTrue(terminal.getCapability(CuriosCapability.ITEM).canEquip(new SlotContext("wireless_terminal", player, 0)));
        assertFalse(terminal.getCapability(CuriosCapability.ITEM).canEquip(new SlotContext("ring", player, 0)));
        // The stack itself goes into the server player's slot and a copy into the client player's
        // slot. findWirelessTerminal must return that same server instance, not an equal copy.
        CuriosApi.setCurio(player, "wireless_terminal", 0, terminal);
        CuriosApi.setCurio(player.clientPlayer, "wireless_terminal", 0, terminal.copy());
        assertSame(terminal, UniversalWirelessTerminalItem.findWirelessTerminal(player));

        // No screen may be open. The key is pressed and released before the client tick, so the
        // tick sees one click and opens the terminal on its crafting tab.
        Minecraft.getInstance().setScreen(null);
        GreatStorageKeyBindings.OPEN_WIRELESS_TERMINAL.setDown(true);
        GreatStorageKeyBindings.OPEN_WIRELESS_TERMINAL.setDown(false);
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
        assertInstanceOf(WirelessCraftingTerminalMenu.class, player.clientPlayer.containerMenu);

        // Switching to the fluids tab reopens the client menu as a fluid terminal and writes the
        // tab into the worn stack, where getLastTab reads it back.
        PacketDistributor.sendToServer(new SwitchWirelessTabPacket(UniversalWirelessTerminalItem.TAB_FLUIDS));
        assertInstanceOf(WirelessFluidTerminalMenu.class, player.clientPlayer.containerMenu);
        assertEquals(UniversalWirelessTerminalItem.TAB_FLUIDS, UniversalWirelessTerminalItem.getLastTab(terminal));
    }
}
