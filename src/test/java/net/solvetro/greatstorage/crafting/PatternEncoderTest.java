/*
 * Tests the pattern encoder and the advanced encoder through their menus and the packets a client
 * would send. The helpers open the encoder and feed it blanks, put items into ghost slots with
 * carried-stack clicks, and encode and remove the result, so each test chains open, ghost, mode
 * packets and encode in that order. The tests cover crafting, stonecutting, smithing and
 * processing patterns, decode, clear and fill, the mode and grid being kept when the menu is
 * reopened, directional faces, and the stock list's order and persisted sort. Test recipes are
 * injected with TestHost.recipe before any recipe-dependent step.
 */
package net.solvetro.greatstorage.crafting;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.network.PacketDistributor;
import net.solvetro.greatstorage.TestHost;
import net.solvetro.greatstorage.init.GreatStorageModItems;
import net.solvetro.greatstorage.item.CraftingPatternItem;
import net.solvetro.greatstorage.item.DirectionalPatternItem;
import net.solvetro.greatstorage.item.ProcessPatternItem;
import net.solvetro.greatstorage.network.packet.AdvancedPatternEncodePacket;
import net.solvetro.greatstorage.network.packet.PatternClearPacket;
import net.solvetro.greatstorage.network.packet.PatternDecodePacket;
import net.solvetro.greatstorage.network.packet.PatternEncodePacket;
import net.solvetro.greatstorage.network.packet.PatternEncoderFillPacket;
import net.solvetro.greatstorage.network.packet.SetDirectionalFacePacket;
import net.solvetro.greatstorage.network.packet.SetEncoderModePacket;
import net.solvetro.greatstorage.world.inventory.AdvancedPatternEncoderMenu;
import net.solvetro.greatstorage.world.inventory.PatternEncoderMenu;
import org.junit.jupiter.api.Test;

class PatternEncoderTest {
    /**
     * Registers three recipes: a shaped recipe where two quartz in one column give 4 resonite
     * nuggets, a stonecut from deepslate to 2 ice, and a smithing transform from a 1k disk to a 4k
     * disk.
     */
    static void recipes(ServerLevel level) {
        TestHost.recipe(level, "test:nuggets", "{type:'minecraft:crafting_shaped',pattern:['Q','Q'],key:{Q:{item:'minecraft:quartz'}},"
                + "result:{id:'great_storage:resonite_nugget',count:4}}");
        TestHost.recipe(level, "test:cut", "{type:'minecraft:stonecutting',ingredient:{item:'minecraft:deepslate'},result:{id:'minecraft:ice',count:2}}");
        TestHost.recipe(level, "test:smith", "{type:'minecraft:smithing_transform',template:{item:'great_storage:resonite_crystal'},"
                + "base:{item:'great_storage:storage_disk_1k'},addition:{item:'great_storage:resonite_ingot'},result:{id:'great_storage:storage_disk_4k'}}");
    }

    /** The player opens the encoder at pos and shift-clicks the blank patterns in inventory slot 9 into it. */
    static PatternEncoderMenu open(ServerPlayer player, BlockPos pos, int blanks) {
        TestHost.use(player, pos);
        // With blanks set to 0, the stack is empty and nothing moves, which the first test uses to
        // show that encoding needs a blank.
        player.getInventory().setItem(9, new ItemStack(GreatStorageModItems.BLANK_PATTERN.get(), blanks));
        // Relies on SLOT_INV being the menu slot backed by inventory slot 9, so the quick-move
        // carries the blanks just placed there.
        player.containerMenu.clicked(PatternEncoderMenu.SLOT_INV, 0, ClickType.QUICK_MOVE, player);
        return assertInstanceOf(PatternEncoderMenu.class, player.containerMenu);
    }

    /** The player, holding stack, clicks a ghost slot of the open menu. */
    static void ghost(ServerPlayer player, int slot, ItemStack stack) {
        player.containerMenu.setCarried(stack);
        player.containerMenu.clicked(slot, 0, ClickType.PICKUP, player);
        player.containerMenu.setCarried(ItemStack.EMPTY);
    }

    /** Encodes and shift-clicks the encoded pattern into the inventory; returns it. */
    static ItemStack encode(ServerPlayer player) {
        // The slot is read right after sending, so the test host must handle the packet before
        // sendToServer returns.
        PacketDistributor.sendToServer(new PatternEncodePacket());
        // The copy is taken before the quick-move, because moving the stack out changes what the
        // slot holds.
        ItemStack pattern = player.containerMenu.getSlot(PatternEncoderMenu.SLOT_ENCODED).getItem().copy();
        // Moving the pattern out leaves SLOT_ENCODED free for the next encode; five blanks and
        // four encodes later, one blank is left in SLOT_BLANK.
        player.containerMenu.clicked(PatternEncoderMenu.SLOT_ENCODED, 0, ClickType.QUICK_MOVE, player);
        return pattern;
    }

    @Test
    void encodesCraftingStonecuttingSmithingAndProcessingPatternsFromBlanks() {
        ServerLevel level = TestHost.level();
        ServerPlayer player = TestHost.player(level);
        recipes(level);
        BlockPos pos = new BlockPos(2000, 64, 0);
        TestHost.place(player, pos, GreatStorageModItems.PATTERN_ENCODER.get());
        PatternEncoderMenu menu = open(player, pos, 0);
        // Ghost slots 2 and 5 sit one above the other in a three-wide grid, which matches the
        // shaped recipe's 'Q','Q' column and yields 4 nuggets.
        ghost(player, 2, new ItemStack(Items.QUARTZ, 5));
        ghost(player, 5, new ItemStack(Items.QUARTZ));
        assertEquals("4 great_storage:resonite_nugget", menu.getCraftResultStack().toString());
        // No blank was supplied, so encode returns an empty stack.
        assertTrue(encode(player).isEmpty(), "no blank pattern, nothing encoded");

        // The grid is not filled again after reopening, yet the next encode still yields nuggets,
        // so the encoder keeps its ghost grid between openings.
        menu = open(player, pos, 5);
        ItemStack crafting = encode(player);
        assertEquals("4 great_storage:resonite_nugget", CraftingPatternItem.getOutput(crafting, level.registryAccess()).toString());
        assertEquals("test:nuggets", String.valueOf(CraftingPatternItem.getRecipeId(crafting)));
        // Grid index 1 is recorded as one quartz even though five were carried onto that slot.
        assertEquals("[1 minecraft:quartz]", CraftingPatternItem.getInputs(crafting, level.registryAccess()).subList(1, 2).toString());

        PacketDistributor.sendToServer(new SetEncoderModePacket(PatternEncoderMenu.MODE_STONECUTTER));
        // In stonecutter mode, slot 1 takes the single ingredient.
        ghost(player, 1, new ItemStack(Items.DEEPSLATE));
        ItemStack cut = encode(player);
        PacketDistributor.sendToServer(new SetEncoderModePacket(PatternEncoderMenu.MODE_SMITHING));
        // In smithing mode, slots 1 to 3 take template, base and addition, in the order the
        // smithing recipe lists them.
        ghost(player, 1, new ItemStack(GreatStorageModItems.RESONITE_CRYSTAL.get()));
        ghost(player, 2, new ItemStack(GreatStorageModItems.STORAGE_DISK_1K.get()));
        ghost(player, 3, new ItemStack(GreatStorageModItems.RESONITE_INGOT.get()));
        ItemStack smith = encode(player);
        PacketDistributor.sendToServer(new SetEncoderModePacket(PatternEncoderMenu.MODE_PROCESS));
        // In processing mode, slots 1 and 2 are inputs, and SLOT_RESULT and SLOT_PROC_OUT2 are the
        // two outputs, with counts kept.
        ghost(player, 1, new ItemStack(GreatStorageModItems.RAW_RESONITE.get(), 3));
        ghost(player, 2, new ItemStack(Items.ICE));
        ghost(player, PatternEncoderMenu.SLOT_RESULT, new ItemStack(GreatStorageModItems.RESONITE_INGOT.get(), 2));
        ghost(player, PatternEncoderMenu.SLOT_PROC_OUT2, new ItemStack(GreatStorageModItems.RESONITE_DUST.get()));
        ItemStack process = encode(player);

        assertEquals(List.of(1, 2, 3), List.of(ProcessPatternItem.getType(cut), ProcessPatternItem.getType(smith), ProcessPatternItem.getType(process)));
        // The stonecut output has count 2 because the recipe gives 2 ice; the smithing result
        // below has count 1 because that recipe sets no count.
        assertEquals("[2 minecraft:ice]", ProcessPatternItem.getOutputs(cut, level.registryAccess()).toString());
        assertEquals("[1 great_storage:storage_disk_4k]", ProcessPatternItem.getOutputs(smith, level.registryAccess()).toString());
        // Only the inputs from slots 1 and 2 appear, so the ingot ghosted into slot 3 in smithing
        // mode does not carry into the process pattern.
        assertEquals("[3 great_storage:raw_resonite, 1 minecraft:ice]", ProcessPatternItem.getInputs(process, level.registryAccess()).toString());
        assertEquals("[2 great_storage:resonite_ingot, 1 great_storage:resonite_dust]",
                ProcessPatternItem.getOutputs(process, level.registryAccess()).toString());
        assertEquals(1, menu.getSlot(PatternEncoderMenu.SLOT_BLANK).getItem().getCount());
    }

    @Test
    void decodeGivesTheBlankBackClearEmptiesTheGridAndFillSetsItFromARecipe() {
        ServerLevel level = TestHost.level();
        ServerPlayer player = TestHost.player(level);
        recipes(level);
        BlockPos pos = new BlockPos(2010, 64, 0);
        TestHost.place(player, pos, GreatStorageModItems.PATTERN_ENCODER.get());
        // Exactly one blank is supplied, so the encode below uses it up and SLOT_BLANK ends empty.
        PatternEncoderMenu menu = open(player, pos, 1);
        PacketDistributor.sendToServer(new SetEncoderModePacket(PatternEncoderMenu.MODE_PROCESS));
        ghost(player, 1, new ItemStack(GreatStorageModItems.RAW_RESONITE.get(), 3));
        ghost(player, PatternEncoderMenu.SLOT_RESULT, new ItemStack(GreatStorageModItems.RESONITE_INGOT.get(), 2));
        PacketDistributor.sendToServer(new PatternEncodePacket());
        assertTrue(menu.getSlot(PatternEncoderMenu.SLOT_BLANK).getItem().isEmpty());

        PacketDistributor.sendToServer(new PatternClearPacket());
        // Clear empties both the ghost grid and the result stack.
        assertTrue(menu.getCraftMatrix().isEmpty() && menu.getCraftResultStack().isEmpty());
        // Decode reads the encoded pattern back into grid and result, empties SLOT_ENCODED and
        // returns the blank, so a pattern can be changed without losing a blank.
        PacketDistributor.sendToServer(new PatternDecodePacket());
        assertEquals("3 great_storage:raw_resonite", menu.getCraftMatrix().getItem(0).toString());
        assertEquals("2 great_storage:resonite_ingot", menu.getCraftResultStack().toString());
        assertTrue(menu.getSlot(PatternEncoderMenu.SLOT_ENCODED).getItem().isEmpty());
        assertEquals("1 great_storage:blank_pattern", menu.getSlot(PatternEncoderMenu.SLOT_BLANK).getItem().toString());

        ItemStack quartz = new ItemStack(Items.QUARTZ);
        // The fill list places quartz at grid indices 2 and 5, one column in a three-wide grid, so
        // the crafting recipe matches; the packet also switches the mode to crafting.
        PacketDistributor.sendToServer(new PatternEncoderFillPacket(PatternEncoderMenu.MODE_CRAFTING,
                List.of(ItemStack.EMPTY, ItemStack.EMPTY, quartz, ItemStack.EMPTY, ItemStack.EMPTY, quartz), ItemStack.EMPTY));
        assertEquals(PatternEncoderMenu.MODE_CRAFTING, menu.getMode());
        assertEquals("4 great_storage:resonite_nugget", menu.getCraftResultStack().toString());
    }

    @Test
    void theProcessingModeIsStillSetWhenTheEncoderIsOpenedAgain() {
        ServerLevel level = TestHost.level();
        ServerPlayer player = TestHost.player(level);
        BlockPos pos = new BlockPos(2020, 64, 0);
        TestHost.place(player, pos, GreatStorageModItems.PATTERN_ENCODER.get());
        open(player, pos, 0);
        PacketDistributor.sendToServer(new SetEncoderModePacket(PatternEncoderMenu.MODE_PROCESS));
        ghost(player, 1, new ItemStack(GreatStorageModItems.RAW_RESONITE.get(), 3));
        // The container is closed and the block used again, and the checks read the new
        // server-side menu, so mode and grid must be stored outside the menu.
        player.closeContainer();
        TestHost.use(player, pos);
        assertEquals(PatternEncoderMenu.MODE_PROCESS, ((PatternEncoderMenu) player.containerMenu).getMode());
        assertEquals("3 great_storage:raw_resonite", ((PatternEncoderMenu) player.containerMenu).getCraftMatrix().getItem(0).toString());
    }

    @Test
    void theAdvancedEncoderTurnsAProcessPatternIntoADirectionalOneWithTheChosenFaces() {
        ServerLevel level = TestHost.level();
        ServerPlayer player = TestHost.player(level);
        BlockPos pos = new BlockPos(2030, 64, 0);
        player.setPos(pos.getX(), pos.getY() + 1, pos.getZ());
        TestHost.place(player, pos, GreatStorageModItems.ADVANCED_PATTERN_ENCODER.get());
        TestHost.use(player, pos);
        // A type-3 process pattern with two inputs and one output is put in inventory slot 9,
        // which this menu exposes at index 2, after its two own slots.
        player.getInventory().setItem(9, ProcessPatternItem.encode(3, List.of(new ItemStack(GreatStorageModItems.RAW_RESONITE.get(), 2),
                new ItemStack(Items.ICE)), List.of(new ItemStack(GreatStorageModItems.RESONITE_INGOT.get())), level.registryAccess()));
        player.containerMenu.clicked(2, 0, ClickType.QUICK_MOVE, player);
        // Face packets pass an input index, or -1 for the output face, together with a Direction
        // ordinal.
        PacketDistributor.sendToServer(new SetDirectionalFacePacket(0, Direction.UP.ordinal()));
        PacketDistributor.sendToServer(new SetDirectionalFacePacket(1, Direction.NORTH.ordinal()));
        PacketDistributor.sendToServer(new SetDirectionalFacePacket(-1, Direction.EAST.ordinal()));
        // One tick lets the face choices sync to the client menu.
        TestHost.tick(level, 1);
        AdvancedPatternEncoderMenu client = assertInstanceOf(AdvancedPatternEncoderMenu.class, player.clientPlayer.containerMenu);
        // Direction ordinals are DOWN 0, UP 1, NORTH 2, SOUTH 3, WEST 4, EAST 5, so UP, NORTH and
        // EAST read back as 1, 2 and 5.
        assertEquals(List.of(1, 2, 5), List.of(client.getInputFace(0), client.getInputFace(1), client.getOutputFace()));

        // Encoding takes the process pattern out of slot 0 and puts a directional pattern in slot
        // 1 that keeps the inputs and the chosen faces.
        PacketDistributor.sendToServer(new AdvancedPatternEncodePacket());
        assertTrue(player.containerMenu.getSlot(0).getItem().isEmpty());
        ItemStack directional = player.containerMenu.getSlot(1).getItem();
        assertTrue(DirectionalPatternItem.isEncoded(directional));
        assertEquals(List.of(Direction.UP, Direction.NORTH, Direction.EAST), List.of(DirectionalPatternItem.getInputFace(directional, 0),
                DirectionalPatternItem.getInputFace(directional, 1), DirectionalPatternItem.getOutputFace(directional)));
        assertEquals("[2 great_storage:raw_resonite, 1 minecraft:ice]", DirectionalPatternItem.getInputs(directional, level.registryAccess()).toString());
    }

    @Test
    void theStockViewListsStoredItemsBeforeCraftableOnesAndKeepsItsSort() {
        ServerLevel level = TestHost.level();
        ServerPlayer player = TestHost.player(level);
        BlockPos base = new BlockPos(2040, 64, 0);
        CraftingJobTest.network(player, base);
        TestHost.place(player, base.offset(1, 0, 1), GreatStorageModItems.PATTERN_ENCODER.get());
        TestHost.place(player, base.offset(2, 0, 1), GreatStorageModItems.PATTERN_PROVIDER.get());
        TestHost.tick(level, 2);
        // The provider gets the first recipe pattern, which makes resonite ingot craftable with
        // none stored.
        CraftingJobTest.provide(player, base.offset(2, 0, 1), CraftingJobTest.recipes(level).subList(0, 1));
        for (ItemStack stack : List.of(new ItemStack(Items.QUARTZ, 40), new ItemStack(Items.ICE, 3), new ItemStack(Items.AMETHYST_BLOCK))) {
            CraftingJobTest.store(level, base, stack);
        }
        TestHost.use(player, base.offset(1, 0, 1));
        // Ten ticks let the stock list sync to the client menu.
        TestHost.tick(level, 10);
        PatternEncoderMenu client = (PatternEncoderMenu) player.clientPlayer.containerMenu;
        // By default, stored items are listed by name in ascending order, and the craftable-only
        // ingot with count 0 comes after them.
        assertEquals(List.of("amethyst_block 1", "ice 3", "quartz 40", "resonite_ingot 0"), stock(client));

        client.toggleSortMode();
        client.toggleSortDirection();
        // After toggling sort mode and direction, stored items are listed by count in descending
        // order (40, 3, 1), and the craftable entry still comes last.
        assertEquals(List.of("quartz 40", "ice 3", "amethyst_block 1", "resonite_ingot 0"), stock(client));
        TestHost.use(player, base.offset(1, 0, 1));
        TestHost.tick(level, 10);
        // A reopened client menu shows the same order, so the sort settings outlive a single menu.
        assertEquals(List.of("quartz 40", "ice 3", "amethyst_block 1", "resonite_ingot 0"), stock((PatternEncoderMenu) player.clientPlayer.containerMenu));
    }

    /**
     * Turns each stock entry into its registry path and count, such as "quartz 40", dropping the
     * namespace so the expected lists stay short.
     */
    static List<String> stock(PatternEncoderMenu menu) {
        return menu.getFilteredStockItems().stream()
                .map(s -> BuiltInRegistries.ITEM.getKey(s.resource().item()).getPath() + " " + s.count()).toList();
    }
}
