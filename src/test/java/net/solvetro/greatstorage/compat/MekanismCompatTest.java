/*
 * Integration tests for the Mekanism chemical hooks. Chemicals move between machine tanks and a
 * network chemical disk through importer, exporter, external storage and pattern provider parts,
 * and they appear in the block and wireless chemical terminals. The two test chemicals are
 * registered once in static fields, and the Tanks record acts as a machine's set of tanks,
 * attached to a block position by tank(). Each test builds the same network with network(), places
 * tanks and parts around its cables and ticks the level. It then checks tank amounts, or the
 * terminal list as rendered by listed().
 */
package net.solvetro.greatstorage.compat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import java.util.List;

import mekanism.api.Action;
import mekanism.api.MekanismAPI;
import mekanism.api.chemical.Chemical;
import mekanism.api.chemical.ChemicalBuilder;
import mekanism.api.chemical.ChemicalStack;
import mekanism.api.chemical.IChemicalHandler;
import mekanism.common.capabilities.Capabilities;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.network.PacketDistributor;
import net.solvetro.greatstorage.TestHost;
import net.solvetro.greatstorage.api.storage.StorageStack;
import net.solvetro.greatstorage.block.entity.PatternProviderBlockEntity;
import net.solvetro.greatstorage.block.entity.UniversalDriveBlockEntity;
import net.solvetro.greatstorage.compat.mekanism.MekanismCompat;
import net.solvetro.greatstorage.compat.mekanism.block.ChemicalTerminalBlockEntity;
import net.solvetro.greatstorage.compat.mekanism.client.ChemicalTerminalMenu;
import net.solvetro.greatstorage.compat.mekanism.client.WirelessChemicalTerminalMenu;
import net.solvetro.greatstorage.init.GreatStorageModItems;
import net.solvetro.greatstorage.item.FilterPhantomItem;
import net.solvetro.greatstorage.item.ProcessPatternItem;
import net.solvetro.greatstorage.item.UniversalWirelessTerminalItem;
import net.solvetro.greatstorage.network.packet.IOPartSetSlotPacket;
import net.solvetro.greatstorage.network.packet.RequestCraftPacket;
import net.solvetro.greatstorage.network.packet.SwitchWirelessTabPacket;
import org.junit.jupiter.api.Test;

class MekanismCompatTest {
    /**
     * The chemicals are registered in Mekanism's chemical registry under the compattest namespace
     * when the class loads, and RecipeViewerPluginsTest reuses HYDROGEN from here.
     */
    static final Chemical HYDROGEN = chemical("hydrogen");
    static final Chemical OXYGEN = chemical("oxygen");

    static Chemical chemical(String name) {
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath("compattest", name);
        // register returns the chemical it stores, so one call both registers the chemical and
        // yields the field's value.
        return BuiltInRegistries.registry(MekanismAPI.CHEMICAL_REGISTRY_NAME).register(id, new Chemical(ChemicalBuilder.builder(id)));
    }

    /** A Mekanism machine's chemical tanks. */
    record Tanks(ChemicalStack[] tanks, long capacity) implements IChemicalHandler {
        public int getChemicalTanks() { return tanks.length; }
        public ChemicalStack getChemicalInTank(int t) { return tanks[t]; }
        public long getChemicalTankCapacity(int t) { return capacity; }
        /**
         * A non-empty tank holding a different chemical refuses the whole stack. Otherwise the
         * tank takes as much as fits under capacity and returns the rest: with 100 hydrogen stored
         * and capacity 4000, inserting 1500 hydrogen moves 1500 and returns 0. The stored stack is
         * built from the incoming one, so an empty tank takes on whatever chemical it is given.
         */
        public ChemicalStack insertChemical(int t, ChemicalStack stack, Action action) {
            if (!tanks[t].isEmpty() && !tanks[t].is(stack.getChemical())) return stack;
            long moved = Math.min(stack.getAmount(), capacity - tanks[t].getAmount());
            // Only an executing action stores the new amount; a simulated action returns the same
            // remainder and leaves the tank unchanged.
            if (action.execute()) tanks[t] = stack.copyWithAmount(tanks[t].getAmount() + moved);
            return stack.copyWithAmount(stack.getAmount() - moved);
        }
        /**
         * Gives at most what the tank holds, so asking for 2000 from 1500 yields 1500, and when
         * executed it leaves the difference in the tank.
         */
        public ChemicalStack extractChemical(int t, long amount, Action action) {
            ChemicalStack out = tanks[t].copyWithAmount(Math.min(amount, tanks[t].getAmount()));
            if (action.execute()) tanks[t] = tanks[t].copyWithAmount(tanks[t].getAmount() - out.getAmount());
            return out;
        }
    }

    /**
     * Every tank made here has capacity 4000. The handler is exposed as the block chemical
     * capability at pos, where parts next to it can reach it. The same array stays inside the
     * record, so tests read amounts after ticking through tanks().
     */
    static Tanks tank(ServerLevel level, BlockPos pos, ChemicalStack... contents) {
        Tanks tanks = new Tanks(contents, 4000);
        TestHost.machine(level, pos, Capabilities.CHEMICAL.block(), tanks);
        return tanks;
    }

    /** Creative controller at o, cables o+1..o+3 east, a drive with a chemical disk south of the first cable. */
    static ServerPlayer network(ServerLevel level, BlockPos o) {
        ServerPlayer player = TestHost.player(level);
        player.setPos(o.getX() + 2, o.getY(), o.getZ() + 2);
        TestHost.place(player, o, GreatStorageModItems.CREATIVE_CONTROLLER.get());
        // Cables at o+1, o+2 and o+3 give the tests their attachment points: parts go below the
        // second and third cables, and terminals and other blocks go beside them.
        for (int i = 1; i <= 3; i++) TestHost.place(player, o.offset(i, 0, 0), GreatStorageModItems.CABLE.get());
        // A 64B chemical disk in drive slot 0 gives the network chemical storage.
        TestHost.place(player, o.east().south(), GreatStorageModItems.UNIVERSAL_DRIVE.get());
        ((UniversalDriveBlockEntity) level.getBlockEntity(o.east().south())).getItemHandler()
                .insertItem(0, new ItemStack(MekanismCompat.CHEMICAL_DISK_64B.get()), false);
        // The ticks run after the whole network is placed and before any test adds its own tanks
        // and parts.
        TestHost.tick(level, 2);
        return player;
    }

    /**
     * Encodes a chemical stack with its codec into the NBT compound that
     * FilterPhantomItem.forChemicalTag takes; getOrThrow raises an exception if encoding fails.
     */
    static CompoundTag tag(ChemicalStack stack) {
        return (CompoundTag) ChemicalStack.CODEC.encodeStart(NbtOps.INSTANCE, stack).getOrThrow();
    }

    /**
     * Renders each entry as path=count, such as hydrogen=1500, and keeps the list's order so the
     * assertions check sorting as well as contents.
     */
    static List<String> listed(List<StorageStack<ChemicalStack>> stacks) {
        return stacks.stream().map(s -> s.resource().getTypeRegistryName().getPath() + "=" + s.count()).toList();
    }

    @Test
    void chemicalsImportedOntoTheDiskAreListedSortedAndExported() {
        ServerLevel level = TestHost.level();
        BlockPos o = new BlockPos(1000, 64, 0);
        ServerPlayer player = network(level, o);
        // The tank under the third cable holds two chemicals, 1500 hydrogen and 300 oxygen. The
        // importer is placed at the same position, which puts it on that cable's lower face next
        // to the tank.
        tank(level, o.offset(3, 0, 0).below(), new ChemicalStack(HYDROGEN, 1500), new ChemicalStack(OXYGEN, 300));
        TestHost.place(player, o.offset(3, 0, 0).below(), GreatStorageModItems.IMPORTER_PART.get());
        TestHost.place(player, o.offset(2, 0, 0).south(), MekanismCompat.CHEMICAL_TERMINAL_ITEM.get());
        // 25 ticks give the importer time to pull both chemicals onto the disk.
        TestHost.tick(level, 25);

        TestHost.use(player, o.offset(2, 0, 0).south());
        ChemicalTerminalMenu client = assertInstanceOf(ChemicalTerminalMenu.class, player.clientPlayer.containerMenu);
        // Ten more ticks after opening let the server send the chemical list to the client menu.
        TestHost.tick(level, 10);
        // The name order puts hydrogen before oxygen. After toggleSortMode the COUNT order lists
        // 300 before 1500, and the new mode is saved on the terminal's block entity.
        assertEquals(List.of("hydrogen=1500", "oxygen=300"), listed(client.getNetworkChemicals()));
        client.toggleSortMode();
        assertEquals(List.of("oxygen=300", "hydrogen=1500"), listed(client.getNetworkChemicals()));
        assertEquals(ChemicalTerminalMenu.SortMode.COUNT,
                ((ChemicalTerminalBlockEntity) level.getBlockEntity(o.offset(2, 0, 0).south())).getSortMode());

        // The exporter fills a tank already holding hydrogen with what it accepts.
        Tanks target = tank(level, o.offset(2, 0, 0).below(), new ChemicalStack(HYDROGEN, 100));
        TestHost.place(player, o.offset(2, 0, 0).below(), GreatStorageModItems.EXPORTER_PART.get());
        TestHost.tick(level, 15);
        // After 15 ticks, 1000 hydrogen has moved: the tank goes from 100 to 1100 and the network
        // from 1500 to 500, while the oxygen stays at 300.
        assertEquals(1100, target.tanks()[0].getAmount());
        assertEquals(List.of("oxygen=300", "hydrogen=500"), listed(client.getNetworkChemicals()));
    }

    @Test
    void aTankBehindExternalStorageIsListedInTheUniversalTerminalsChemicalTab() {
        ServerLevel level = TestHost.level();
        BlockPos o = new BlockPos(1000, 64, 20);
        ServerPlayer player = network(level, o);
        // External storage lists the tank's 700 oxygen and 200 hydrogen as network contents; the
        // disk stays empty.
        Tanks tanks = tank(level, o.offset(3, 0, 0).below(), new ChemicalStack(OXYGEN, 700), new ChemicalStack(HYDROGEN, 200));
        TestHost.place(player, o.offset(3, 0, 0).below(), GreatStorageModItems.EXTERNAL_STORAGE_PART.get());
        TestHost.place(player, o.offset(2, 0, 0).below(), GreatStorageModItems.WIRELESS_TRANSMITTER_PART.get());
        TestHost.tick(level, 2);

        ItemStack universal = new ItemStack(GreatStorageModItems.UNIVERSAL_WIRELESS_TERMINAL.get());
        // Shift-using the universal terminal on the controller binds it, a plain use then opens
        // it, and the tab packet switches it to chemicals.
        player.setShiftKeyDown(true);
        TestHost.useItemOn(player, o, Direction.UP, universal);
        player.setShiftKeyDown(false);
        universal.getItem().use(level, player, InteractionHand.MAIN_HAND);
        PacketDistributor.sendToServer(new SwitchWirelessTabPacket(UniversalWirelessTerminalItem.TAB_CHEMICALS));
        WirelessChemicalTerminalMenu client = assertInstanceOf(WirelessChemicalTerminalMenu.class, player.clientPlayer.containerMenu);
        TestHost.tick(level, 10);
        // Sorted by name, hydrogen=200 comes before oxygen=700, even though oxygen is in the first
        // tank.
        assertEquals(List.of("hydrogen=200", "oxygen=700"), listed(client.getNetworkChemicals()));
        assertEquals(UniversalWirelessTerminalItem.TAB_CHEMICALS, UniversalWirelessTerminalItem.getLastTab(universal));
        client.toggleSortMode();
        // For the wireless terminal the sort mode is stored on the item, as the string COUNT under
        // ChemicalSortMode in its custom data.
        assertEquals("COUNT", universal.get(DataComponents.CUSTOM_DATA).copyTag().getString("ChemicalSortMode"));
    }

    @Test
    void aProcessingPatternWithAChemicalInputPushesItIntoTheMachine() {
        ServerLevel level = TestHost.level();
        BlockPos o = new BlockPos(1000, 64, 40);
        ServerPlayer player = network(level, o);
        // The 1000 hydrogen behind external storage under the third cable is the only hydrogen the
        // network can draw on.
        Tanks source = tank(level, o.offset(3, -1, 0), new ChemicalStack(HYDROGEN, 1000));
        TestHost.place(player, o.offset(3, -1, 0), GreatStorageModItems.EXTERNAL_STORAGE_PART.get());
        // The crafting CPU sits beside the second cable and the pattern provider beside the third.
        // The empty single-tank machine is on the provider's far side, where it receives the
        // pattern's inputs.
        TestHost.place(player, o.offset(2, 0, 1), GreatStorageModItems.CRAFTING_CPU.get());
        TestHost.place(player, o.offset(3, 0, 1), GreatStorageModItems.PATTERN_PROVIDER.get());
        Tanks machine = tank(level, o.offset(3, 0, 2), ChemicalStack.EMPTY);
        // A custom processing pattern whose only input is a chemical phantom for 250 hydrogen and
        // whose output is one quartz.
        ItemStack pattern = ProcessPatternItem.encode(ProcessPatternItem.TYPE_CUSTOM,
                List.of(FilterPhantomItem.forChemicalTag(tag(new ChemicalStack(HYDROGEN, 250)))),
                List.of(new ItemStack(Items.QUARTZ)), level.registryAccess());
        ((PatternProviderBlockEntity) level.getBlockEntity(o.offset(3, 0, 1))).getPatternHandler().insertItem(0, pattern, false);
        TestHost.place(player, o.offset(2, 0, -1), GreatStorageModItems.TERMINAL.get());
        TestHost.tick(level, 2);

        TestHost.use(player, o.offset(2, 0, -1));
        // Requesting one quartz runs the pattern once. 250 hydrogen leaves the source (1000 - 250
        // = 750) and lands in the machine's empty tank.
        PacketDistributor.sendToServer(new RequestCraftPacket(new ItemStack(Items.QUARTZ), 1));
        TestHost.tick(level, 20);
        assertEquals(250, machine.tanks()[0].getAmount());
        assertEquals(750, source.tanks()[0].getAmount());
    }

    @Test
    void theExporterFillsAnEmptyTankOnlyWithTheChemicalItsFilterNames() {
        ServerLevel level = TestHost.level();
        BlockPos o = new BlockPos(1000, 64, 60);
        ServerPlayer player = network(level, o);
        // The source tanks hold 600 hydrogen and 400 oxygen behind external storage, and the
        // target below the exporter has two empty tanks.
        tank(level, o.offset(3, -1, 0), new ChemicalStack(HYDROGEN, 600), new ChemicalStack(OXYGEN, 400));
        TestHost.place(player, o.offset(3, -1, 0), GreatStorageModItems.EXTERNAL_STORAGE_PART.get());
        Tanks target = tank(level, o.offset(2, -1, 0), ChemicalStack.EMPTY, ChemicalStack.EMPTY);
        TestHost.place(player, o.offset(2, -1, 0), GreatStorageModItems.EXPORTER_PART.get());
        // With no filter set, the exporter moves nothing in 15 ticks, so both target tanks stay
        // empty.
        TestHost.tick(level, 15);
        assertEquals(List.of(ChemicalStack.EMPTY, ChemicalStack.EMPTY), List.of(target.tanks()));

        // Using the cable's lower face with an empty hand opens the exporter's screen. The packet
        // then sets filter slot 0 to an oxygen phantom, whose amount of 1 only serves to name the
        // chemical.
        TestHost.useItemOn(player, o.offset(2, 0, 0), Direction.DOWN, ItemStack.EMPTY);
        PacketDistributor.sendToServer(new IOPartSetSlotPacket(0, FilterPhantomItem.forChemicalTag(tag(new ChemicalStack(OXYGEN, 1)))));
        TestHost.tick(level, 10);
        // All 400 oxygen fits into the first tank under its 4000 capacity, the second tank stays
        // empty, and the hydrogen stays in storage.
        assertEquals(List.of(new ChemicalStack(OXYGEN, 400), ChemicalStack.EMPTY), List.of(target.tanks()));
    }
}
