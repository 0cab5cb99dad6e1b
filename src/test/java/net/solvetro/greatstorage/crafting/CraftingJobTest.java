/*
 * Runs the crafting system end to end in a live level through TestHost. Each test builds its own
 * network at a distinct x position, stores ingredients, asks for a craft by packet or through the
 * client screens, ticks the level, then checks stored amounts. The crafting helper chains the
 * others: network builds controller, cables and drive, then a CPU, pattern provider and terminal
 * are placed, provide loads the patterns, and the terminal is opened last. Amounts are read with
 * count, which only simulates an extraction, so checking never changes what is stored.
 */
package net.solvetro.greatstorage.crafting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.StreamSupport;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.NonNullList;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.network.PacketDistributor;
import net.solvetro.greatstorage.TestHost;
import net.solvetro.greatstorage.api.network.INetwork;
import net.solvetro.greatstorage.api.network.INetworkNode;
import net.solvetro.greatstorage.api.storage.Action;
import net.solvetro.greatstorage.block.entity.CraftingCPUBlockEntity;
import net.solvetro.greatstorage.block.entity.UniversalDriveBlockEntity;
import net.solvetro.greatstorage.client.gui.CraftAmountScreen;
import net.solvetro.greatstorage.client.gui.CraftConfirmScreen;
import net.solvetro.greatstorage.client.gui.CraftingMonitorScreen;
import net.solvetro.greatstorage.init.GreatStorageModItems;
import net.solvetro.greatstorage.item.CraftingPatternItem;
import net.solvetro.greatstorage.item.DirectionalPatternItem;
import net.solvetro.greatstorage.network.packet.ConfirmCraftPacket;
import net.solvetro.greatstorage.network.packet.CraftPlanRequestPacket;
import net.solvetro.greatstorage.network.packet.CraftPlanResponsePacket;
import net.solvetro.greatstorage.network.packet.RequestCraftPacket;
import net.solvetro.greatstorage.storage.channel.ItemStorageChannel;
import net.solvetro.greatstorage.storage.channel.ItemStorageKey;
import net.solvetro.greatstorage.world.inventory.CraftingCPUMenu;
import net.solvetro.greatstorage.world.inventory.CraftingMonitorMenu;
import org.junit.jupiter.api.Test;

class CraftingJobTest {
    static final Object STARTED = TestHost.MOD_BUS; // the mod starts before the items below are looked up
    static final ItemStack RAW = new ItemStack(GreatStorageModItems.RAW_RESONITE.get());
    static final ItemStack INGOT = new ItemStack(GreatStorageModItems.RESONITE_INGOT.get());
    /**
     * The stack size of 9 matches the result count of the nugget recipe, so the encoded pattern
     * promises nine nuggets per craft.
     */
    static final ItemStack NUGGETS = new ItemStack(GreatStorageModItems.RESONITE_NUGGET.get(), 9);

    /** Creative controller at base, cables at x+1..x+5 (nodes go north and south of them), a drive with a 1K item disk and a 64B fluid disk at x+6. */
    static void network(ServerPlayer player, BlockPos base) {
        // Puts the player one block above cable 3, beside the blocks placed below.
        player.setPos(base.getX() + 3, base.getY() + 1, base.getZ());
        TestHost.place(player, base, GreatStorageModItems.CREATIVE_CONTROLLER.get());
        for (int i = 1; i <= 5; i++) TestHost.place(player, base.offset(i, 0, 0), GreatStorageModItems.CABLE.get());
        TestHost.place(player, base.offset(6, 0, 0), GreatStorageModItems.UNIVERSAL_DRIVE.get());
        // Slot 0 of the drive takes the item disk and slot 1 the fluid disk.
        IItemHandler drive = ((UniversalDriveBlockEntity) player.level().getBlockEntity(base.offset(6, 0, 0))).getItemHandler();
        drive.insertItem(0, new ItemStack(GreatStorageModItems.STORAGE_DISK_1K.get()), false);
        drive.insertItem(1, new ItemStack(GreatStorageModItems.FLUID_DISK_64B.get()), false);
        // Two ticks give the placed blocks time to join up before callers reach the network.
        TestHost.tick(player.serverLevel(), 2);
    }

    /**
     * Reads the network from cable 1 at base.east(); every node placed along the run is reached
     * through the same network.
     */
    static INetwork net(ServerLevel level, BlockPos base) {
        return ((INetworkNode) level.getBlockEntity(base.east())).getNetwork();
    }

    static void store(ServerLevel level, BlockPos base, ItemStack stack) {
        net(level, base).getStorage().insert(ItemStorageChannel.INSTANCE, ItemStorageKey.of(stack), stack.getCount(), Action.EXECUTE);
    }

    static long count(ServerLevel level, BlockPos base, ItemLike item) {
        // A simulated extraction of up to 1 << 20 (1,048,576) reports how many are stored without
        // removing any; larger amounts would read as that cap.
        return net(level, base).getStorage().extract(ItemStorageChannel.INSTANCE, ItemStorageKey.of(new ItemStack(item)), 1 << 20, Action.SIMULATE);
    }

    /** Ingots from raw resonite and nine nuggets from an ingot (shapeless); returns their patterns as the encoder writes them. */
    static List<ItemStack> recipes(ServerLevel level) {
        // Both recipes go in under test ids, written with single-quoted keys and strings.
        TestHost.recipe(level, "test:ingot", "{type:'minecraft:crafting_shapeless',ingredients:[{item:'great_storage:raw_resonite'}],result:{id:'great_storage:resonite_ingot'}}");
        TestHost.recipe(level, "test:nugget", "{type:'minecraft:crafting_shapeless',ingredients:[{item:'great_storage:resonite_ingot'}],result:{id:'great_storage:resonite_nugget',count:9}}");
        // Each pattern pairs a recipe id with its output and a grid starting at cell 0: raw
        // resonite for the ingot, one ingot for the nuggets.
        return List.of(pattern(level, "test:ingot", INGOT, RAW), pattern(level, "test:nugget", NUGGETS, INGOT));
    }

    static ItemStack pattern(ServerLevel level, String recipe, ItemStack output, ItemStack... grid) {
        // The grid is a 3×3 crafting grid filled row by row from the top left, and cells not given
        // stay empty. For example, deepslate, EMPTY, EMPTY, deepslate puts the second deepslate at
        // index 3, the first cell of row two, matching the pattern ['D','D'].
        NonNullList<ItemStack> inputs = NonNullList.withSize(9, ItemStack.EMPTY);
        for (int i = 0; i < grid.length; i++) inputs.set(i, grid[i]);
        return CraftingPatternItem.encode(new ItemStack(GreatStorageModItems.BLANK_PATTERN.get()), inputs, output,
                ResourceLocation.parse(recipe), level.registryAccess());
    }

    /** The player opens the provider at pos and shift-clicks each pattern into it from inventory slot 9. */
    static void provide(ServerPlayer player, BlockPos pos, List<ItemStack> patterns) {
        TestHost.use(player, pos);
        for (ItemStack pattern : patterns) {
            player.getInventory().setItem(9, pattern.copy());
            // The menu's last 36 slots are taken as the player inventory, main rows first, so
            // size() - 36 is inventory slot 9 and a quick move sends the pattern into the
            // provider.
            player.containerMenu.clicked(player.containerMenu.slots.size() - 36, 0, ClickType.QUICK_MOVE, player);
        }
        // Closing here leaves no menu open, so the next use opens a fresh one.
        player.closeContainer();
    }

    /** Network with a CPU (south of cable 1), a provider holding the patterns (south of cable 2) and an open terminal (south of cable 3). */
    static ServerPlayer crafting(ServerLevel level, BlockPos base, ItemLike cpu, List<ItemStack> patterns) {
        ServerPlayer player = TestHost.player(level);
        network(player, base);
        // z + 1 puts each block south of its cable: the CPU at cable 1, provider at cable 2,
        // terminal at cable 3.
        TestHost.place(player, base.offset(1, 0, 1), cpu);
        TestHost.place(player, base.offset(2, 0, 1), GreatStorageModItems.PATTERN_PROVIDER.get());
        TestHost.place(player, base.offset(3, 0, 1), GreatStorageModItems.TERMINAL.get());
        // The new nodes get two ticks to join the network before the provider is opened.
        TestHost.tick(level, 2);
        provide(player, base.offset(2, 0, 1), patterns);
        // The terminal is opened last, so it is the open menu when the tests send their craft
        // requests.
        TestHost.use(player, base.offset(3, 0, 1));
        return player;
    }

    static CraftingCPUBlockEntity cpu(ServerLevel level, BlockPos pos) { return (CraftingCPUBlockEntity) level.getBlockEntity(pos); }

    /** The player types the amount in the craft amount screen of the item, presses Enter, then Enter on the plan. */
    static void typeAmountAndConfirm(ItemStack item, String amount) {
        // The amount screen is opened with no parent screen.
        CraftAmountScreen screen = new CraftAmountScreen(null, item);
        Minecraft.getInstance().setScreen(screen);
        for (char c : amount.toCharArray()) screen.charTyped(c, 0);
        // 257 is the GLFW key code for Enter. Pressing it on the amount screen is expected to open
        // the confirm screen; assertInstanceOf both checks that and returns it for the second
        // Enter.
        screen.keyPressed(257, 0, 0);
        assertInstanceOf(CraftConfirmScreen.class, Minecraft.getInstance().screen).keyPressed(257, 0, 0);
    }

    /** An open screen that keeps the plan the server answers. */
    static final class PlanReceiver extends Screen implements CraftPlanResponsePacket.ICraftPlanReceiver {
        /**
         * Stays null until the server's answer arrives.
         */
        CraftPlanResponsePacket received;

        PlanReceiver() { super(Component.empty()); }

        @Override public void receiveCraftPlan(CraftPlanResponsePacket packet) { received = packet; }
    }

    @Test
    void anAmountTypedAsAnExpressionIsPlannedConfirmedAndCraftedSubJobFirst() {
        ServerLevel level = TestHost.level();
        BlockPos base = new BlockPos(2100, 64, 0);
        crafting(level, base, GreatStorageModItems.CRAFTING_CPU.get(), recipes(level));
        // 3*4 asks for 12 nuggets. At nine per craft that takes two nugget crafts, hence two
        // ingots and two raw. The expected result is 18 nuggets with no ingots or raw left, and
        // the nugget crafts must wait for their ingot sub-jobs.
        store(level, base, RAW.copyWithCount(2));

        typeAmountAndConfirm(NUGGETS.copyWithCount(1), "3*4");
        TestHost.tick(level, 200);

        assertEquals(List.of(18L, 0L, 0L), List.of(count(level, base, NUGGETS.getItem()), count(level, base, INGOT.getItem()),
                count(level, base, RAW.getItem())));
        // Once the job ends, the CPU is free for new work.
        assertTrue(cpu(level, base.offset(1, 0, 1)).isAvailable());
    }

    @Test
    void thePlanTellsWhatIsMissingNothingToCraftWithStartsNothingAndAnUnparsableAmountAsksForOne() {
        ServerLevel level = TestHost.level();
        BlockPos base = new BlockPos(2120, 64, 0);
        ServerPlayer player = crafting(level, base, GreatStorageModItems.CRAFTING_CPU.get(), recipes(level));
        store(level, base, RAW.copy());

        PlanReceiver receiver = new PlanReceiver();
        Minecraft.getInstance().setScreen(receiver);
        // The answer is checked straight after sending, so it is expected to reach the open
        // PlanReceiver before sendToServer returns.
        PacketDistributor.sendToServer(new CraftPlanRequestPacket(NUGGETS.copyWithCount(1), 27));
        // With one raw, 27 nuggets need three nugget crafts and three ingots, so the plan is
        // infeasible. One raw makes one ingot and nine nuggets, hence maxCraftable 9. Each entry
        // reads available/toCraft/missing: the raw line shows one in stock and two missing.
        assertFalse(receiver.received.plan().feasible());
        assertEquals(9, receiver.received.maxCraftable());
        assertEquals(List.of("great_storage:resonite_nugget 0/27/0", "great_storage:resonite_ingot 0/3/3", "great_storage:raw_resonite 1/0/2"),
                receiver.received.plan().entries().stream().map(e -> e.item().getItem() + " " + e.available() + "/" + e.toCraft() + "/" + e.missing()).toList());

        // Confirming a plan that cannot be met only sends a "Cannot craft" chat message and leaves
        // the CPU idle.
        PacketDistributor.sendToServer(new ConfirmCraftPacket(NUGGETS.copyWithCount(1), 27));
        assertTrue(player.receivedMessages.get(player.receivedMessages.size() - 1).getString().startsWith("[GS] Cannot craft"));
        assertTrue(cpu(level, base.offset(1, 0, 1)).isAvailable());

        // "2+" does not parse, so the amount falls back to one nugget. One batch turns the single
        // raw into nine nuggets.
        typeAmountAndConfirm(NUGGETS.copyWithCount(1), "2+");
        TestHost.tick(level, 100);
        assertEquals(List.of(9L, 0L), List.of(count(level, base, NUGGETS.getItem()), count(level, base, RAW.getItem())));
    }

    @Test
    void cpuTiersRunOneTwoAndFourJobsAtOnceAndSpeedUpgradesShortenACraft() {
        ServerLevel level = TestHost.level();
        BlockPos base = new BlockPos(2140, 64, 0);
        ServerPlayer player = crafting(level, base, GreatStorageModItems.CRAFTING_CPU.get(), recipes(level));
        TestHost.place(player, base.offset(1, 0, -1), GreatStorageModItems.ADVANCED_CRAFTING_CPU.get());
        TestHost.place(player, base.offset(2, 0, -1), GreatStorageModItems.ELITE_CRAFTING_CPU.get());
        // Eight raw are enough for all eight one-ingot requests below, so a refusal can only come
        // from CPU capacity.
        store(level, base, RAW.copyWithCount(8));
        TestHost.use(player, base.offset(1, 0, 1));
        player.getInventory().setItem(9, new ItemStack(GreatStorageModItems.SPEED_UPGRADE.get(), 4));
        // Shift-clicks the four speed upgrades from inventory slot 9 into the basic CPU opened
        // just above.
        player.containerMenu.clicked(4, 0, ClickType.QUICK_MOVE, player);
        TestHost.tick(level, 10);
        // The menu is read on the client side after ten ticks of syncing; four upgrades are
        // expected to bring the craft time down to 8.
        assertEquals(8, assertInstanceOf(CraftingCPUMenu.class, player.clientPlayer.containerMenu).getEffectiveProcessingTime());

        TestHost.use(player, base.offset(3, 0, 1));
        // Eight one-ingot requests meet room for 1 + 2 + 4 = 7 jobs across the three tiers, so the
        // eighth is refused with the message checked below.
        for (int i = 0; i < 8; i++) PacketDistributor.sendToServer(new RequestCraftPacket(INGOT, 1));
        assertEquals(List.of(1, 2, 4), List.of(cpu(level, base.offset(1, 0, 1)).getActiveJobCount(),
                cpu(level, base.offset(1, 0, -1)).getActiveJobCount(), cpu(level, base.offset(2, 0, -1)).getActiveJobCount()));
        assertTrue(player.receivedMessages.get(player.receivedMessages.size() - 1).getString().startsWith("[GS] Cannot craft"));
        // After 15 ticks only one ingot is stored, which the test credits to the upgraded CPU
        // finishing first.
        TestHost.tick(level, 15);
        assertEquals(1, count(level, base, INGOT.getItem()));
        TestHost.tick(level, 40);
        // Forty more ticks let all seven accepted jobs finish: seven ingots, and the refused
        // request's raw stays in storage.
        assertEquals(List.of(7L, 1L), List.of(count(level, base, INGOT.getItem()), count(level, base, RAW.getItem())));
    }

    @Test
    void aRunningJobSurvivesSavingAndLoadingItsCpu() {
        ServerLevel level = TestHost.level();
        BlockPos base = new BlockPos(2160, 64, 0);
        BlockPos cpuPos = base.offset(1, 0, 1);
        crafting(level, base, GreatStorageModItems.CRAFTING_CPU.get(), recipes(level));
        store(level, base, RAW.copyWithCount(3));
        PacketDistributor.sendToServer(new RequestCraftPacket(INGOT, 3));
        TestHost.tick(level, 50);
        // Midway through, one ingot is done and one raw is still stored, so the third raw is held
        // by the running job.
        assertEquals(List.of(1L, 1L), List.of(count(level, base, INGOT.getItem()), count(level, base, RAW.getItem())));

        BlockEntity saved = level.getBlockEntity(cpuPos);
        // Replaces the CPU's block entity with one loaded from its own saved data; the old
        // instance must be removed, so only the reloaded one can finish the job.
        level.setBlockEntity(BlockEntity.loadStatic(cpuPos, level.getBlockState(cpuPos),
                saved.saveWithFullMetadata(level.registryAccess()), level.registryAccess()));
        assertTrue(saved.isRemoved());
        TestHost.tick(level, 100);
        // The reloaded job completes the remaining crafts: all three ingots and no raw left.
        assertEquals(List.of(3L, 0L), List.of(count(level, base, INGOT.getItem()), count(level, base, RAW.getItem())));
        assertTrue(cpu(level, cpuPos).isAvailable());
    }

    @Test
    void aProcessingJobThroughAProviderPartGoesOnAfterSavingAndLoading() {
        ServerLevel level = TestHost.level();
        BlockPos base = new BlockPos(2170, 64, 0);
        // No grid patterns are given, so the only way to get an ingot is the processing pattern
        // added to the provider part.
        ServerPlayer player = crafting(level, base, GreatStorageModItems.CRAFTING_CPU.get(), List.of());
        TestHost.place(player, base.offset(4, -1, 0), GreatStorageModItems.ADVANCED_PROVIDER_PART.get());
        PatternProviderTest.MachineEntity machine = PatternProviderTest.machine(level, base.offset(4, -1, 0));
        // Uses the down face of cable 4 with an empty hand to open the part placed below it.
        TestHost.useItemOn(player, base.offset(4, 0, 0), Direction.DOWN, ItemStack.EMPTY);
        // The processing pattern takes two raw to one ingot; its input goes into the machine's up
        // face and its output is read from the east face.
        player.getInventory().setItem(9, DirectionalPatternItem.encode(PatternProviderTest.process(level, List.of(RAW.copyWithCount(2)), List.of(INGOT)),
                new int[] {Direction.UP.ordinal()}, Direction.EAST.ordinal(), level.registryAccess()));
        player.containerMenu.clicked(3, 0, ClickType.QUICK_MOVE, player);
        TestHost.use(player, base.offset(3, 0, 1));
        store(level, base, RAW.copyWithCount(2));
        PacketDistributor.sendToServer(new RequestCraftPacket(INGOT, 1));
        TestHost.tick(level, 3);
        // Three ticks are enough for the part to push both raw into the machine's up side.
        assertEquals("[2 great_storage:raw_resonite]", machine.contents(Direction.UP));

        // Reloads both the CPU and cable 4, whose block entity holds the part, from their saved
        // data while the machine still holds the input.
        for (BlockPos pos : List.of(base.offset(1, 0, 1), base.offset(4, 0, 0))) {
            level.setBlockEntity(BlockEntity.loadStatic(pos, level.getBlockState(pos),
                    level.getBlockEntity(pos).saveWithFullMetadata(level.registryAccess()), level.registryAccess()));
        }
        TestHost.tick(level, 3);
        // The machine then uses up its input and puts the ingot out on its east side, where the
        // reloaded part must still collect it for the job.
        machine.process(Direction.UP);
        machine.process(Direction.EAST, INGOT.copy());
        TestHost.tick(level, 10);
        assertEquals(List.of(1L, 0L), List.of(count(level, base, INGOT.getItem()), count(level, base, RAW.getItem())));
        assertTrue(cpu(level, base.offset(1, 0, 1)).isAvailable());
    }

    @Test
    void eachGridCellTakesItsOwnIngredientAndRepeatedOnesMustAllBeInStock() {
        ServerLevel level = TestHost.level();
        BlockPos base = new BlockPos(2180, 64, 0);
        TestHost.recipe(level, "test:qi", "{type:'minecraft:crafting_shaped',pattern:['QI'],key:{Q:{item:'minecraft:quartz'},I:{item:'minecraft:ice'}},"
                + "result:{id:'minecraft:amethyst_block'}}");
        TestHost.recipe(level, "test:dd", "{type:'minecraft:crafting_shaped',pattern:['D','D'],key:{D:{item:'minecraft:deepslate'}},"
                + "result:{id:'great_storage:resonite_dust'}}");
        ItemStack quartz = new ItemStack(Items.QUARTZ), ice = new ItemStack(Items.ICE), deepslate = new ItemStack(Items.DEEPSLATE);
        crafting(level, base, GreatStorageModItems.ELITE_CRAFTING_CPU.get(), List.of(
                pattern(level, "test:qi", new ItemStack(Items.AMETHYST_BLOCK), ItemStack.EMPTY, quartz, ice),
                pattern(level, "test:dd", new ItemStack(GreatStorageModItems.RESONITE_DUST.get()), deepslate, ItemStack.EMPTY, ItemStack.EMPTY, deepslate)));
        store(level, base, quartz);
        store(level, base, ice.copyWithCount(2));
        // One quartz and two ice cover the first recipe. The single deepslate cannot fill both
        // cells of the second, so that request must not start.
        store(level, base, deepslate);
        PacketDistributor.sendToServer(new RequestCraftPacket(new ItemStack(Items.AMETHYST_BLOCK), 1));
        PacketDistributor.sendToServer(new RequestCraftPacket(new ItemStack(GreatStorageModItems.RESONITE_DUST.get()), 1));
        TestHost.tick(level, 50);

        assertEquals(List.of(1L, 0L, 1L), List.of(count(level, base, Items.AMETHYST_BLOCK), count(level, base, Items.QUARTZ), count(level, base, Items.ICE)));
        // The dust was never made and the lone deepslate is still stored, since both cells needed
        // stock at once.
        assertEquals(List.of(0L, 1L), List.of(count(level, base, GreatStorageModItems.RESONITE_DUST.get()), count(level, base, Items.DEEPSLATE)));
    }

    @Test
    void anIngredientInTwoCellsIsCountedOnceAndWhatIsMissingIsCraftedFirst() {
        ServerLevel level = TestHost.level();
        BlockPos base = new BlockPos(2190, 64, 0);
        TestHost.recipe(level, "test:ingots", "{type:'minecraft:crafting_shapeless',ingredients:[{item:'great_storage:raw_resonite'}],"
                + "result:{id:'great_storage:resonite_ingot',count:4}}");
        TestHost.recipe(level, "test:dust", "{type:'minecraft:crafting_shaped',pattern:['I','I'],key:{I:{item:'great_storage:resonite_ingot'}},"
                + "result:{id:'great_storage:resonite_dust',count:4}}");
        ItemStack dust = new ItemStack(GreatStorageModItems.RESONITE_DUST.get(), 4);
        // Eight dust need two dust crafts and four ingots. Two are stored, so one ingot craft from
        // the single raw adds four, leaving 2 + 4 - 4 = 2 ingots.
        crafting(level, base, GreatStorageModItems.CRAFTING_CPU.get(), List.of(pattern(level, "test:ingots", INGOT.copyWithCount(4), RAW),
                pattern(level, "test:dust", dust, INGOT, ItemStack.EMPTY, ItemStack.EMPTY, INGOT)));
        store(level, base, INGOT.copyWithCount(2));
        store(level, base, RAW.copy());

        typeAmountAndConfirm(dust.copyWithCount(1), "8");
        TestHost.tick(level, 150);

        assertEquals(List.of(8L, 2L, 0L), List.of(count(level, base, dust.getItem()), count(level, base, INGOT.getItem()),
                count(level, base, RAW.getItem())));
    }

    @Test
    void resultsThatDoNotFitInStorageAreNotLost() {
        ServerLevel level = TestHost.level();
        BlockPos base = new BlockPos(2200, 64, 0);
        crafting(level, base, GreatStorageModItems.CRAFTING_CPU.get(), recipes(level));
        // With 1023 quartz and one ingot stored, the test expects room for only one of the nine
        // nuggets from a single craft.
        store(level, base, new ItemStack(Items.QUARTZ, 1023));
        store(level, base, INGOT.copy());
        PacketDistributor.sendToServer(new RequestCraftPacket(NUGGETS, 9));
        TestHost.tick(level, 50);

        // Adds up the nugget counts of every dropped item entity in the level.
        int dropped = StreamSupport.stream(level.getAllEntities().spliterator(), false).filter(e -> e instanceof ItemEntity)
                .mapToInt(e -> ((ItemEntity) e).getItem().is(NUGGETS.getItem()) ? ((ItemEntity) e).getItem().getCount() : 0).sum();
        // The ingot is used, one nugget is stored, and the other eight are on the ground rather
        // than lost.
        assertEquals(List.of(0L, 1L, 8), List.of(count(level, base, INGOT.getItem()), count(level, base, NUGGETS.getItem()), dropped));
    }

    @Test
    void theMonitorListsRunningJobsAndCancellingOneFreesTheCpu() {
        ServerLevel level = TestHost.level();
        BlockPos base = new BlockPos(2220, 64, 0);
        ServerPlayer player = crafting(level, base, GreatStorageModItems.CRAFTING_CPU.get(), recipes(level));
        TestHost.place(player, base.offset(4, 0, 1), GreatStorageModItems.CRAFTING_MONITOR.get());
        store(level, base, RAW.copyWithCount(3));
        PacketDistributor.sendToServer(new RequestCraftPacket(INGOT, 3));
        TestHost.use(player, base.offset(4, 0, 1));
        // The screen is built on the client player's open menu, which must be the monitor's.
        CraftingMonitorScreen screen = new CraftingMonitorScreen(assertInstanceOf(CraftingMonitorMenu.class, player.clientPlayer.containerMenu),
                player.clientPlayer.getInventory(), Component.empty());
        Minecraft.getInstance().setScreen(screen);
        TestHost.tick(level, 10);
        // After ten ticks, one of the three raw has been taken by the running job.
        assertEquals(2L, count(level, base, RAW.getItem()));

        // The click at (200, 24) from the screen's top left is expected to hit the cancel control
        // of the single listed job.
        screen.mouseClicked(screen.getGuiLeft() + 200, screen.getGuiTop() + 24, 0);
        TestHost.tick(level, 2);
        assertTrue(cpu(level, base.offset(1, 0, 1)).isAvailable());
        // Cancelling frees the CPU and returns the taken raw: no ingots, all three raw back in
        // storage.
        assertEquals(List.of(0L, 3L), List.of(count(level, base, INGOT.getItem()), count(level, base, RAW.getItem())));
    }
}
