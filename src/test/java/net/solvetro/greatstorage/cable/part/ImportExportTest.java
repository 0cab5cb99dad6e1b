/*
 * Tests for importer, exporter and external storage parts against a two-slot chest block with a
 * 4000 mB tank. A static block registers the chest's item and fluid capabilities. network(n) lays
 * out a controller and n cables with a chest above each. part puts a part on a cable's top face
 * and opens its menu, placing any upgrades from menu slot 9 onward. Filters are set either by
 * click or with IOPartSetSlotPacket. The lenient flag lets tests flip a chest mid-run to check
 * that parts keep items and fluid when a simulated transfer promises more than the real one takes.
 */
package net.solvetro.greatstorage.cable.part;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.templates.FluidTank;
import net.neoforged.neoforge.items.ItemStackHandler;
import net.neoforged.neoforge.network.PacketDistributor;
import net.solvetro.greatstorage.TestHost;
import net.solvetro.greatstorage.api.crafting.CraftingJob;
import net.solvetro.greatstorage.api.network.INetwork;
import net.solvetro.greatstorage.block.entity.CableBlockEntity;
import net.solvetro.greatstorage.block.entity.PatternProviderBlockEntity;
import net.solvetro.greatstorage.init.GreatStorageModItems;
import net.solvetro.greatstorage.item.FilterPhantomItem;
import net.solvetro.greatstorage.item.ProcessPatternItem;
import net.solvetro.greatstorage.item.UpgradeItem;
import net.solvetro.greatstorage.network.packet.IOPartSetSlotPacket;
import net.solvetro.greatstorage.network.packet.IOPartToggleRoundRobinPacket;
import org.junit.jupiter.api.Test;

class ImportExportTest {
    /** A two-slot chest with a 4000 mB tank; a "lenient" one promises on simulate more than it takes, as some machines do. */
    static final class Chest extends Block implements EntityBlock {
        Chest() {
            super(BlockBehaviour.Properties.of());
        }

        @Override
        public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
            // Each placed Chest gets its own Inv, so every test chest has separate slots and tank.
            return new Inv(pos, state);
        }
    }

    static final class Inv extends BlockEntity {
        /**
         * Only simulated calls look at this flag; real inserts and fills always go through the
         * normal handler limits.
         */
        boolean lenient;
        final ItemStackHandler items = new ItemStackHandler(2) {
            @Override
            public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
                // When lenient, a simulated insert reports the whole stack accepted, while a real
                // insert still returns whatever does not fit.
                return simulate && lenient ? ItemStack.EMPTY : super.insertItem(slot, stack, simulate);
            }
        };
        final FluidTank tank = new FluidTank(4000) {
            @Override
            public int fill(FluidStack resource, FluidAction action) {
                // When lenient, a simulated fill reports the full amount; a real fill stops at the
                // 4000 mB capacity.
                return action.simulate() && lenient ? resource.getAmount() : super.fill(resource, action);
            }
        };

        Inv(BlockPos pos, BlockState state) {
            super(TYPE, pos, state);
        }
    }

    static final Chest CHEST = new Chest();
    /**
     * The type is tied to CHEST only, so the capability registrations below apply to these chests.
     */
    static final BlockEntityType<Inv> TYPE = BlockEntityType.Builder.of(Inv::new, CHEST).build(null);

    static {
        RegisterCapabilitiesEvent event = new RegisterCapabilitiesEvent();
        // Both providers ignore the side, so a part on any face sees the same two slots and the
        // same tank.
        event.registerBlockEntity(Capabilities.ItemHandler.BLOCK, TYPE, (be, side) -> be.items);
        event.registerBlockEntity(Capabilities.FluidHandler.BLOCK, TYPE, (be, side) -> be.tank);
    }

    private final ServerLevel level = TestHost.level();
    private final ServerPlayer player = TestHost.player(level);

    /** Creative controller at x=0, cables at x=1..n along y=64, a chest above each cable. */
    private void network(int cables) {
        player.setPos(2, 64, 0);
        TestHost.place(player, new BlockPos(0, 64, 0), GreatStorageModItems.CREATIVE_CONTROLLER.get());
        for (int x = 1; x <= cables; x++) {
            TestHost.place(player, new BlockPos(x, 64, 0), GreatStorageModItems.CABLE.get());
            level.setBlockAndUpdate(new BlockPos(x, 65, 0), CHEST.defaultBlockState());
        }
        TestHost.tick(level, 2);
    }

    /** The network as it is now (adding parts and drives rebuilds it). */
    private INetwork network() {
        return ((CableBlockEntity) level.getBlockEntity(new BlockPos(1, 64, 0))).getNetwork();
    }

    private Inv chest(int x, ItemStack... items) {
        Inv inv = (Inv) level.getBlockEntity(new BlockPos(x, 65, 0));
        // Stacks fill slots 0, 1, … in order; at most two fit, since the handler has two slots.
        for (int i = 0; i < items.length; i++) inv.items.setStackInSlot(i, items[i]);
        return inv;
    }

    /** Puts the part on the top face of cable x (clicking the chest's bottom) and opens its menu. */
    private void part(int x, ItemLike part, ItemLike... upgrades) {
        TestHost.useItemOn(player, new BlockPos(x, 65, 0), Direction.DOWN, new ItemStack(part));
        TestHost.use(player, new BlockPos(x, 64, 0));
        // The first upgrade goes in slot 9, the next in 10, and so on.
        for (int i = 0; i < upgrades.length; i++) click(9 + i, upgrades[i]);
    }

    private void click(int slot, ItemLike item) {
        player.containerMenu.setCarried(new ItemStack(item));
        // Used both to drop a filter item into a filter slot and to insert an upgrade.
        player.containerMenu.clicked(slot, 0, ClickType.PICKUP, player);
    }

    @Test
    void importerPullsFilteredItemsAndFluidsAndExporterKeepsItsQuantityInStock() {
        network(3);
        // Chest 1 is the importer's source: 10 quartz, 5 ice and 3000 mB of water.
        Inv source = chest(1, new ItemStack(Items.QUARTZ, 10), new ItemStack(Items.ICE, 5));
        source.tank.fill(new FluidStack(Fluids.WATER, 3000), FluidTank.FluidAction.EXECUTE);
        Inv target = chest(2);
        Inv store = chest(3);
        // The external storage part on cable 3 makes chest 3 the network's storage.
        part(3, GreatStorageModItems.EXTERNAL_STORAGE_PART.get());
        part(1, GreatStorageModItems.IMPORTER_PART.get(), GreatStorageModItems.STACK_UPGRADE.get());
        // Filtering the importer to quartz means the ice must stay in the source.
        click(0, Items.QUARTZ);
        part(2, GreatStorageModItems.EXPORTER_PART.get(), GreatStorageModItems.KEEP_IN_STOCK_UPGRADE.get(), GreatStorageModItems.STACK_UPGRADE.get());
        // Slot 0 keeps 4 quartz in stock at the target; slot 1 is a water filter for the exporter.
        PacketDistributor.sendToServer(new IOPartSetSlotPacket(0, new ItemStack(Items.QUARTZ), 4),
                new IOPartSetSlotPacket(1, FilterPhantomItem.forFluid(new FluidStack(Fluids.WATER, 1000))));
        TestHost.tick(level, 40);

        // Worked numbers: all 10 quartz are imported and the exporter tops the target up to 4, so
        // storage keeps 10 - 4 = 6. No ice reaches storage, and all 3000 mB of water ends in the
        // target.
        assertTrue(source.items.getStackInSlot(0).isEmpty());
        assertEquals(5, source.items.getStackInSlot(1).getCount());
        assertEquals(4, target.items.getStackInSlot(0).getCount());
        assertEquals(6, store.items.getStackInSlot(0).getCount());
        assertTrue(store.items.getStackInSlot(1).isEmpty());
        assertEquals(0, source.tank.getFluidAmount());
        assertEquals(3000, target.tank.getFluidAmount());
    }

    @Test
    void exporterRoundRobinWithSpeedAlternatesItsFiltersAndBulkExportSendsEverything() {
        network(2);
        // Storage holds 10 quartz and 10 ice; the exporter has only a speed upgrade.
        Inv store = chest(1, new ItemStack(Items.QUARTZ, 10), new ItemStack(Items.ICE, 10));
        part(1, GreatStorageModItems.EXTERNAL_STORAGE_PART.get());
        Inv target = chest(2);
        part(2, GreatStorageModItems.EXPORTER_PART.get(), GreatStorageModItems.SPEED_UPGRADE.get());
        PacketDistributor.sendToServer(new IOPartSetSlotPacket(0, new ItemStack(Items.QUARTZ)),
                new IOPartSetSlotPacket(1, new ItemStack(Items.ICE)), new IOPartToggleRoundRobinPacket());
        // Round robin alternates the two filters, so after 18 ticks exactly one of each item has
        // been exported.
        TestHost.tick(level, 18);
        assertEquals(1, target.items.getStackInSlot(0).getCount());
        assertEquals(1, target.items.getStackInSlot(1).getCount());

        // With both filters cleared, bulk export goes in slot 10 next to speed in 9, and stack
        // goes in 11.
        PacketDistributor.sendToServer(new IOPartSetSlotPacket(0, ItemStack.EMPTY), new IOPartSetSlotPacket(1, ItemStack.EMPTY));
        click(10, GreatStorageModItems.BULK_EXPORT_UPGRADE.get());
        click(11, GreatStorageModItems.STACK_UPGRADE.get());
        TestHost.tick(level, 10);
        // With no filters, bulk export sends every item: 10 quartz and 10 ice arrive and storage
        // is left empty.
        assertEquals(10, target.items.getStackInSlot(0).getCount());
        assertEquals(10, target.items.getStackInSlot(1).getCount());
        assertTrue(store.items.getStackInSlot(0).isEmpty() && store.items.getStackInSlot(1).isEmpty());
    }

    @Test
    void exporterWithCraftingUpgradeRequestsOneCraftOfAMissingFilterItem() {
        network(2);
        chest(1, new ItemStack(Items.ICE, 4));
        part(1, GreatStorageModItems.EXTERNAL_STORAGE_PART.get());
        // The provider beside the controller holds a pattern turning ice into an amethyst block;
        // storage has the 4 ice it needs.
        TestHost.place(player, new BlockPos(0, 64, 1), GreatStorageModItems.PATTERN_PROVIDER.get());
        ((PatternProviderBlockEntity) level.getBlockEntity(new BlockPos(0, 64, 1))).getPatternHandler().insertItem(0,
                ProcessPatternItem.encode(ProcessPatternItem.TYPE_CUSTOM, List.of(new ItemStack(Items.ICE)),
                        List.of(new ItemStack(Items.AMETHYST_BLOCK)), level.registryAccess()), false);
        // A crafting CPU is placed too; the test expects a job to be active after the exporter
        // asks for a craft.
        TestHost.place(player, new BlockPos(0, 64, -1), GreatStorageModItems.CRAFTING_CPU.get());
        part(2, GreatStorageModItems.EXPORTER_PART.get(), GreatStorageModItems.CRAFTING_UPGRADE.get());
        // The network has no amethyst block, so with the crafting upgrade the exporter requests
        // exactly one craft.
        PacketDistributor.sendToServer(new IOPartSetSlotPacket(0, new ItemStack(Items.AMETHYST_BLOCK)));
        TestHost.tick(level, 22);

        List<CraftingJob> jobs = network().getCrafting().getActiveJobs();
        assertEquals(1, jobs.size());
        assertEquals(Items.AMETHYST_BLOCK, jobs.get(0).getPattern().getOutput().getItem());
    }

    @Test
    void importerLeavesInItsSourceWhatTheNetworkRefusesOnTheRealInsert() {
        network(2);
        // Storage has room for just 1 more quartz (63 in slot 1) and 1000 mB more water (3000 of
        // 4000). Lenient simulation claims it can take everything.
        Inv store = chest(1, new ItemStack(Items.ICE, 64), new ItemStack(Items.QUARTZ, 63));
        store.tank.fill(new FluidStack(Fluids.WATER, 3000), FluidTank.FluidAction.EXECUTE);
        store.lenient = true;
        part(1, GreatStorageModItems.EXTERNAL_STORAGE_PART.get());
        Inv source = chest(2, new ItemStack(Items.QUARTZ, 10));
        source.tank.fill(new FluidStack(Fluids.WATER, 2000), FluidTank.FluidAction.EXECUTE);
        part(2, GreatStorageModItems.IMPORTER_PART.get(), GreatStorageModItems.STACK_UPGRADE.get());
        TestHost.tick(level, 12);

        // Worked numbers: the real insert takes 1 quartz (63 to 64), so the source keeps 10 - 1 =
        // 9. The tank takes 1000 mB (3000 to 4000), so the source keeps 2000 - 1000 = 1000.
        // Nothing is lost despite the over-promising simulate.
        assertEquals(64, store.items.getStackInSlot(1).getCount());
        assertEquals(9, source.items.getStackInSlot(0).getCount());
        assertEquals(4000, store.tank.getFluidAmount());
        assertEquals(1000, source.tank.getFluidAmount());
    }

    @Test
    void exporterGivesBackToTheNetworkWhatTheTargetRefusesAndSkipsAFullTarget() {
        network(2);
        Inv store = chest(1, new ItemStack(Items.QUARTZ, 20));
        part(1, GreatStorageModItems.EXTERNAL_STORAGE_PART.get());
        // The target is full with 128 ice, so nothing can be exported into it.
        Inv full = chest(2, new ItemStack(Items.ICE, 64), new ItemStack(Items.ICE, 64));
        part(2, GreatStorageModItems.EXPORTER_PART.get(), GreatStorageModItems.STACK_UPGRADE.get());
        PacketDistributor.sendToServer(new IOPartSetSlotPacket(0, new ItemStack(Items.QUARTZ)));
        TestHost.tick(level, 12);
        // While the target is honest and full, all 20 quartz stay in storage.
        assertEquals(20, store.items.getStackInSlot(0).getCount());

        // Now the target's simulate says it accepts everything but the real insert refuses. The
        // exporter must return what it took, so storage still totals 20 across both slots and the
        // target still holds 128.
        full.lenient = true;
        TestHost.tick(level, 10);
        assertEquals(20, store.items.getStackInSlot(0).getCount() + store.items.getStackInSlot(1).getCount());
        assertEquals(128, full.items.getStackInSlot(0).getCount() + full.items.getStackInSlot(1).getCount());
    }

    @Test
    void partsTakenOffOrBrokenWithTheirCableGiveBackTheirUpgrades() {
        network(2);
        // The exporter on cable 1 gets four upgrades in slots 9 to 12; the importer on cable 2
        // gets two.
        part(1, GreatStorageModItems.EXPORTER_PART.get(), GreatStorageModItems.SPEED_UPGRADE.get(), GreatStorageModItems.STACK_UPGRADE.get(),
                GreatStorageModItems.KEEP_IN_STOCK_UPGRADE.get(), GreatStorageModItems.CRAFTING_UPGRADE.get());
        part(2, GreatStorageModItems.IMPORTER_PART.get(), GreatStorageModItems.SPEED_UPGRADE.get(), GreatStorageModItems.STACK_UPGRADE.get());
        // The menu is closed before sneaking so that the use reaches the cable.
        player.closeContainer();
        player.setShiftKeyDown(true);
        // Sneak-using cable 1 takes the exporter part off into the player's inventory.
        TestHost.use(player, new BlockPos(1, 64, 0));
        player.setShiftKeyDown(false);
        assertTrue(player.getInventory().items.stream().anyMatch(s -> s.is(GreatStorageModItems.EXPORTER_PART.get())));
        // Breaking cable 2 with drops releases the importer and its upgrades as item entities.
        level.destroyBlock(new BlockPos(2, 64, 0), true);

        List<Item> dropped = new ArrayList<>();
        level.getAllEntities().forEach(e -> dropped.add(((ItemEntity) e).getItem().getItem()));
        // Six upgrades on the ground are the exporter's four plus the importer's two.
        assertEquals(6, dropped.stream().filter(item -> item instanceof UpgradeItem).count());
        assertTrue(dropped.contains(GreatStorageModItems.IMPORTER_PART.get()));
    }
}
