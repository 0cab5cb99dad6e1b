/*
 * Runs the universal drive, its disks and the inventory connector inside a placed network, mostly
 * through menu clicks and terminal packets. The test chests are plain blocks whose item handler
 * capability is looked up in CHESTS by position. One chest answers for any side or for no side,
 * and the other only when a side is given. The helpers lay out the network, put a disk in through
 * the drive's menu, send a terminal insert and read the network's item storage as a map. Each test
 * builds at its own position. The item blacklist is a static config value, so it is reset after
 * each test.
 */
package net.solvetro.greatstorage.storage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.items.ItemStackHandler;
import net.neoforged.neoforge.network.PacketDistributor;
import net.solvetro.greatstorage.TestHost;
import net.solvetro.greatstorage.api.network.INetworkNode;
import net.solvetro.greatstorage.block.entity.UniversalDriveBlockEntity;
import net.solvetro.greatstorage.config.GreatStorageConfig;
import net.solvetro.greatstorage.init.GreatStorageModItems;
import net.solvetro.greatstorage.item.FluidDiskItem;
import net.solvetro.greatstorage.item.StorageDiskItem;
import net.solvetro.greatstorage.network.packet.FluidTerminalInteractPacket;
import net.solvetro.greatstorage.network.packet.TerminalInteractPacket;
import net.solvetro.greatstorage.network.packet.TerminalInteractPacket.InteractAction;
import net.solvetro.greatstorage.storage.channel.ItemStorageChannel;
import net.solvetro.greatstorage.world.inventory.FluidTerminalMenu;
import net.solvetro.greatstorage.world.inventory.UniversalDriveMenu;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class DriveStorageTest {
    /** Chests of the test: one exposes its handler on every side and unsided, the other only on a side. */
    static final Map<BlockPos, ItemStackHandler> CHESTS = new HashMap<>();
    static final Block CHEST = BuiltInRegistries.BLOCK.register(
            ResourceLocation.fromNamespaceAndPath("great_storage", "test_chest"), new Block(BlockBehaviour.Properties.of()));
    static final Block SIDED_CHEST = BuiltInRegistries.BLOCK.register(
            ResourceLocation.fromNamespaceAndPath("great_storage", "test_sided_chest"), new Block(BlockBehaviour.Properties.of()));

    static {
        // The providers are registered once, when the class is loaded; each reads CHESTS at lookup
        // time, so a handler put there later is still found.
        RegisterCapabilitiesEvent event = new RegisterCapabilitiesEvent();
        event.registerBlock(Capabilities.ItemHandler.BLOCK, (level, pos, state, be, side) -> CHESTS.get(pos), CHEST);
        event.registerBlock(Capabilities.ItemHandler.BLOCK,
                (level, pos, state, be, side) -> side == null ? null : CHESTS.get(pos), SIDED_CHEST);
    }

    @AfterEach
    void reset() {
        // A blacklist set by one test would otherwise stay in force for the tests after it.
        GreatStorageConfig.itemBlacklist.set(List.of());
    }

    private static ItemStackHandler chest(ServerLevel level, BlockPos pos, Block block, ItemStack content) {
        ItemStackHandler handler = new ItemStackHandler(9);
        handler.setStackInSlot(0, content);
        // The handler goes into the map before the block is set, so a lookup made during the block
        // update already finds it.
        CHESTS.put(pos, handler);
        level.setBlock(pos, block.defaultBlockState(), Block.UPDATE_ALL);
        return handler;
    }

    /** The player beside a network of a creative controller, a cable east of it, a drive east of the cable and a terminal south of the cable. */
    private static void network(ServerPlayer player, BlockPos c, ItemLike terminal) {
        player.setPos(c.getX(), c.getY(), c.getZ()); // in reach of the menus
        TestHost.place(player, c, GreatStorageModItems.CREATIVE_CONTROLLER.get());
        TestHost.place(player, c.east(), GreatStorageModItems.CABLE.get());
        TestHost.place(player, c.offset(2, 0, 0), GreatStorageModItems.UNIVERSAL_DRIVE.get());
        TestHost.place(player, c.east().south(), terminal);
    }

    /** The player opens the drive and shift-clicks the disk from the first main inventory slot into it. */
    private static void insertDisk(ServerPlayer player, BlockPos drive, ItemStack disk) {
        player.getInventory().setItem(9, disk);
        TestHost.use(player, drive);
        // Menu slot 8 is inventory slot 9 here, so the player slots start at 8: 27 main slots
        // follow, and 8 + 27 + 8 = 43 is the hotbar's last slot used later.
        player.containerMenu.clicked(8, 0, ClickType.QUICK_MOVE, player);
    }

    private static void insert(ServerPlayer player, ItemStack stack) {
        player.containerMenu.setCarried(stack);
        // The server menu holds the stack on its cursor, and the packet carries a copy of it.
        PacketDistributor.sendToServer(new TerminalInteractPacket(InteractAction.INSERT, stack.copy(), 0, false));
    }

    private static Map<Object, Long> stored(ServerLevel level, BlockPos node) {
        // toMap throws on a repeated item, so each item must come back as a single entry with its
        // total.
        return ((INetworkNode) level.getBlockEntity(node)).getNetwork().getStorage().getStored(ItemStorageChannel.INSTANCE)
                .stream().collect(Collectors.toMap(s -> s.resource().item(), s -> s.count()));
    }

    @Test
    void aDiskInTheDriveStoresListsAndGivesBackItemsAndShowsItsUse() {
        ServerLevel level = TestHost.level();
        ServerPlayer player = TestHost.player(level);
        BlockPos c = new BlockPos(0, 64, 100);
        network(player, c, GreatStorageModItems.TERMINAL.get());
        insertDisk(player, c.offset(2, 0, 0), new ItemStack(GreatStorageModItems.STORAGE_DISK_1K.get()));
        TestHost.tick(level, 1);

        TestHost.use(player, c.east().south());
        insert(player, new ItemStack(Items.QUARTZ, 40));
        insert(player, new ItemStack(Items.ICE, 3));
        // With these arguments the extract puts a single quartz on the cursor, leaving 39 of the
        // 40 in the network.
        PacketDistributor.sendToServer(new TerminalInteractPacket(InteractAction.EXTRACT, new ItemStack(Items.QUARTZ), 1, false));
        assertEquals(1, player.containerMenu.getCarried().getCount());
        assertEquals(Map.of(Items.QUARTZ, 39L, Items.ICE, 3L), stored(level, c));

        TestHost.tick(level, 20);
        TestHost.use(player, c.offset(2, 0, 0));
        TestHost.tick(level, 1);
        // The disk is read from the client's copy of the drive menu, so its used and type counts
        // must have reached the client: 39 + 3 = 42 items in 2 types.
        ItemStack shown = player.clientPlayer.containerMenu.getSlot(0).getItem();
        assertEquals(42, UniversalDriveMenu.getDiskUsed(shown));
        assertEquals(2, StorageDiskItem.getDiskTypes(shown));
    }

    @Test
    void disksComeBeforeAChestKeepTheirItemsWhenTakenOutAndRefuseBlacklistedItems() {
        ServerLevel level = TestHost.level();
        ServerPlayer player = TestHost.player(level);
        BlockPos c = new BlockPos(0, 64, 200);
        // The empty chest is set before the network, north of where the connector goes; the
        // connector itself sits north of the cable.
        ItemStackHandler chest = chest(level, c.offset(1, 0, -2), CHEST, ItemStack.EMPTY);
        network(player, c, GreatStorageModItems.TERMINAL.get());
        TestHost.place(player, c.offset(1, 0, -1), GreatStorageModItems.INVENTORY_CONNECTOR.get());
        insertDisk(player, c.offset(2, 0, 0), new ItemStack(GreatStorageModItems.STORAGE_DISK_1K.get()));
        TestHost.tick(level, 1);

        TestHost.use(player, c.east().south());
        insert(player, new ItemStack(Items.QUARTZ, 40));
        // The chest's slot is still empty, so all 40 quartz went to the disk ahead of the chest.
        assertEquals(ItemStack.EMPTY, chest.getStackInSlot(0));
        GreatStorageConfig.itemBlacklist.set(List.of("minecraft:ice"));
        insert(player, new ItemStack(Items.ICE, 3));
        // The blacklisted ice is refused whole: all 3 stay on the cursor and the stored map holds
        // only the quartz.
        assertEquals(3, player.containerMenu.getCarried().getCount());
        assertEquals(Map.of(Items.QUARTZ, 40L), stored(level, c));

        TestHost.use(player, c.offset(2, 0, 0));
        player.containerMenu.clicked(0, 0, ClickType.QUICK_MOVE, player); // the disk goes to the hotbar's last slot
        // With the disk out and the chest empty, the network lists nothing; shift-clicking the
        // disk back from slot 43 brings the 40 quartz back.
        assertEquals(Map.of(), stored(level, c));
        player.containerMenu.clicked(43, 0, ClickType.QUICK_MOVE, player);
        assertEquals(Map.of(Items.QUARTZ, 40L), stored(level, c));
    }

    @Test
    void aFluidDiskTakesAndGivesBackBucketsThroughTheFluidTerminal() {
        ServerLevel level = TestHost.level();
        ServerPlayer player = TestHost.player(level);
        BlockPos c = new BlockPos(0, 64, 300);
        network(player, c, GreatStorageModItems.FLUID_TERMINAL.get());
        insertDisk(player, c.offset(2, 0, 0), new ItemStack(GreatStorageModItems.FLUID_DISK_64B.get()));
        TestHost.tick(level, 1);

        TestHost.use(player, c.east().south());
        FluidTerminalMenu client = assertInstanceOf(FluidTerminalMenu.class, player.clientPlayer.containerMenu);
        for (ItemStack bucket : new ItemStack[] {new ItemStack(Items.WATER_BUCKET), new ItemStack(Items.LAVA_BUCKET)}) {
            player.containerMenu.setCarried(bucket);
            // An empty fluid stack names no cell; each filled bucket is emptied into the disk, and
            // an empty bucket is left on the cursor.
            PacketDistributor.sendToServer(new FluidTerminalInteractPacket(FluidStack.EMPTY));
            assertEquals(Items.BUCKET, player.containerMenu.getCarried().getItem());
        }
        // Asking for 1000 water fills the empty bucket left from the lava step, so only lava
        // remains listed.
        PacketDistributor.sendToServer(new FluidTerminalInteractPacket(new FluidStack(Fluids.WATER, 1000)));
        assertEquals(Items.WATER_BUCKET, player.containerMenu.getCarried().getItem());
        assertEquals(1, client.getNetworkFluids().size());
        assertEquals(Fluids.LAVA, client.getNetworkFluids().get(0).resource().getFluid());
        assertEquals(1000, client.getNetworkFluids().get(0).count());

        TestHost.tick(level, 20);
        ItemStack disk = ((UniversalDriveBlockEntity) level.getBlockEntity(c.offset(2, 0, 0))).getDiskStack(0);
        // After ticking, the disk stack in the drive records the 1000 of lava as used, in one
        // type.
        assertEquals(1000, FluidDiskItem.getDiskUsed(disk));
        assertEquals(1, FluidDiskItem.getDiskTypes(disk));
    }

    @Test
    void chestsBesideAnInventoryConnectorBecomeNetworkStorageEvenWhenOnlySided() {
        ServerLevel level = TestHost.level();
        ServerPlayer player = TestHost.player(level);
        BlockPos c = new BlockPos(0, 64, 400);
        BlockPos connector = c.offset(1, 0, -1);
        // The plain chest sits west of the connector and the sided one north of it, and both are
        // placed before the network.
        chest(level, connector.west(), CHEST, new ItemStack(Items.ICE, 5));
        ItemStackHandler sided = chest(level, connector.north(), SIDED_CHEST, new ItemStack(Items.DEEPSLATE, 7));
        network(player, c, GreatStorageModItems.TERMINAL.get());
        TestHost.place(player, connector, GreatStorageModItems.INVENTORY_CONNECTOR.get());
        TestHost.tick(level, 1);
        // The 7 deepslate are listed, so the connector asks the sided chest with a side; an
        // unsided query would have got null.
        assertEquals(Map.of(Items.ICE, 5L, Items.DEEPSLATE, 7L), stored(level, c));

        TestHost.use(player, c.east().south());
        // With these arguments all 7 deepslate go into the player's inventory slot 0, and the
        // sided chest's slot is emptied.
        PacketDistributor.sendToServer(new TerminalInteractPacket(InteractAction.EXTRACT, new ItemStack(Items.DEEPSLATE), 0, true));
        assertTrue(ItemStack.matches(new ItemStack(Items.DEEPSLATE, 7), player.getInventory().getItem(0)));
        assertEquals(ItemStack.EMPTY, sided.getStackInSlot(0));
        insert(player, new ItemStack(Items.QUARTZ, 20));
        // No disk is in the drive here, so the 20 quartz are stored in a chest, while the
        // deepslate is gone from the list.
        assertEquals(Map.of(Items.ICE, 5L, Items.QUARTZ, 20L), stored(level, c));
    }
}
