/*
 * Exercises the mod's client screens in a TestHost run where each server player has a client
 * counterpart (clientPlayer, clientMenu). Blocks and cable parts are placed and used on the
 * server, and the client menu that results is turned into its screen through MenuScreens. The
 * screen is drawn and clicked at pixel positions relative to its panel. Each test then checks the
 * server-side state that the screen's payloads changed. The shared Minecraft instance keeps the
 * open screen between calls, so helpers read MC.screen after every action. The last test also
 * covers the block entity renderers, the item model wrappers installed on the baking event, and
 * the wireless-terminal key binding.
 */
package net.solvetro.greatstorage.client;

import static net.solvetro.greatstorage.init.GreatStorageModItems.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import com.mojang.blaze3d.vertex.PoseStack;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderers;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.ModelEvent;
import net.neoforged.neoforge.client.model.BakedModelWrapper;
import net.neoforged.neoforge.common.NeoForge;
import net.solvetro.greatstorage.TestHost;
import net.solvetro.greatstorage.api.crafting.CraftingJob;
import net.solvetro.greatstorage.api.network.INetwork;
import net.solvetro.greatstorage.block.entity.AdvancedPatternEncoderBlockEntity;
import net.solvetro.greatstorage.block.entity.PatternProviderBlockEntity;
import net.solvetro.greatstorage.block.entity.ResonanceForgeControllerBlockEntity;
import net.solvetro.greatstorage.block.entity.SecurityManagerBlockEntity;
import net.solvetro.greatstorage.block.entity.TerminalBlockEntity;
import net.solvetro.greatstorage.block.entity.UniversalDriveBlockEntity;
import net.solvetro.greatstorage.cable.part.ExporterCablePart;
import net.solvetro.greatstorage.client.gui.CraftAmountScreen;
import net.solvetro.greatstorage.client.gui.CraftConfirmScreen;
import net.solvetro.greatstorage.client.gui.FilterQuantityScreen;
import net.solvetro.greatstorage.client.input.GreatStorageKeyBindings;
import net.solvetro.greatstorage.client.model.PatternBakedModelWrapper;
import net.solvetro.greatstorage.compat.mekanism.MekanismCompat;
import net.solvetro.greatstorage.init.GreatStorageModBlocks;
import net.solvetro.greatstorage.item.CableFacadeItem;
import net.solvetro.greatstorage.item.DirectionalPatternItem;
import net.solvetro.greatstorage.item.ProcessPatternItem;
import net.solvetro.greatstorage.world.inventory.IOPartMenu;
import net.solvetro.greatstorage.world.inventory.PatternEncoderMenu;
import net.solvetro.greatstorage.world.inventory.TerminalMenu;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import top.theillusivec4.curios.api.CuriosApi;

class ScreensTest {
    /**
     * One client instance is shared by every test, so its screen and key state carry over unless a
     * test resets them.
     */
    static final Minecraft MC = Minecraft.getInstance();

    static {
        // Slot clicks on container screens go through the client's game mode, so one must exist
        // before the first click.
        MC.gameMode = new MultiPlayerGameMode();
    }

    @AfterEach
    void closeScreen() {
        // Stops the screen left open by one test from being the starting MC.screen of the next.
        MC.setScreen(null);
    }

    /** Shows the screen the client builds for the player's open menu (from the opener's bytes) and draws it. */
    static AbstractContainerScreen<?> show(ServerPlayer player) {
        // The assertion fails for a menu type that has no registered screen constructor, and on
        // success the new screen becomes MC.screen.
        assertTrue(MenuScreens.create(player.clientMenu.getType(), MC, player.clientMenu, player.clientMenuTitle));
        AbstractContainerScreen<?> screen = assertInstanceOf(AbstractContainerScreen.class, MC.screen);
        // Draws the screen once, so its render code runs before anything is clicked.
        screen.render(new GuiGraphics(MC, MC.renderBuffers().bufferSource()), 200, 120, 0);
        return screen;
    }

    /** Clicks at (x, y) relative to the screen's panel, then draws the screen open afterwards. */
    static void click(AbstractContainerScreen<?> screen, int x, int y, int button) {
        screen.mouseClicked(screen.getGuiLeft() + x, screen.getGuiTop() + y, button);
        // The click may have replaced the screen (for example with an amount dialog) or closed it,
        // so the screen drawn is whatever is open now, if any.
        if (MC.screen != null) MC.screen.render(new GuiGraphics(MC, MC.renderBuffers().bufferSource()), 0, 0, 0);
    }

    /** Presses the open screen's button with that label. */
    static void press(String label) {
        // Labels are compared as the button message's plain string, which here is the translation
        // key. The first match wins, and a missing label fails with that label as the message.
        Button button = MC.screen.children().stream().filter(c -> c instanceof Button b && b.getMessage().getString().equals(label))
                .map(Button.class::cast).findFirst().orElseThrow(() -> new AssertionError(label));
        // Presses one pixel inside the button's top-left corner, which is enough to land inside
        // its bounds.
        MC.screen.mouseClicked(button.getX() + 1, button.getY() + 1, 0);
    }

    /** Clicks the terminal's grid cell showing the item. */
    static void clickCell(AbstractContainerScreen<?> screen, Item item, int button) {
        // Finds the item's index in the filtered grid list, which is the same order the grid
        // draws.
        int i = ((TerminalMenu) screen.getMenu()).getFilteredItems().stream().map(s -> s.resource().item()).toList().indexOf(item);
        // Cells are 18 pixels square and nine per row, starting at (8, 18), and the +9 aims at the
        // cell centre. For index 10 this is column 1, row 1, giving (35, 45). An absent item gives
        // index -1, which clicks at x = -1, outside the grid.
        click(screen, 8 + i % 9 * 18 + 9, 18 + i / 9 * 18 + 9, button);
    }

    static void usePart(ServerPlayer player, BlockPos cable, Direction face) {
        // Emptying the main hand makes the interaction an item-less use, so the cable hands it to
        // the part on the hit face instead of placing anything.
        player.setItemSlot(EquipmentSlot.MAINHAND, ItemStack.EMPTY);
        // The hit vector is the cable's centre, and only the face argument selects which side's
        // part is used.
        player.level().getBlockState(cable).useWithoutItem(player.level(), player,
                new BlockHitResult(new Vec3(cable.getX() + 0.5, cable.getY() + 0.5, cable.getZ() + 0.5), face, cable, false));
    }

    @Test
    void everyMenuHasItsScreenWhichOpensRendersAndAnswersAClick() {
        ServerLevel level = TestHost.level();
        ServerPlayer player = TestHost.player(level);
        // Collects the registry id of every menu type whose screen was actually built, so it can
        // be compared with all of the mod's menu types at the end.
        Set<ResourceLocation> opened = new HashSet<>();
        // Runs an opener, then shows and clicks the resulting screen. Three quartz are put in
        // client hotbar slot 8 so the click has something to pick up.
        Consumer<Runnable> open = opener -> {
            opener.run();
            player.clientPlayer.getInventory().setItem(8, new ItemStack(Items.QUARTZ, 3));
            AbstractContainerScreen<?> screen = show(player);
            opened.add(BuiltInRegistries.MENU.getKey(player.clientMenu.getType()));
            // Takes the last menu slot backed by client inventory slot 8 (reduce keeps the later
            // element). A screen with no such slot skips the click check.
            screen.getMenu().slots.stream().filter(s -> s.container == player.clientPlayer.getInventory() && s.getContainerSlot() == 8)
                    .reduce((a, b) -> b).ifPresent(hotbar -> {
                        // Slots are 16 pixels, so +8 clicks the slot's centre. A left click should
                        // leave the quartz on the cursor, and the screen's class name labels any
                        // failure.
                        click(screen, hotbar.x + 8, hotbar.y + 8, 0);
                        assertEquals(Items.QUARTZ, screen.getMenu().getCarried().getItem(), screen.getClass().getSimpleName());
                    });
        };
        List<ItemLike> blocks = List.of(TERMINAL.get(), CONTROLLER.get(), CRAFTING_TERMINAL.get(), FLUID_TERMINAL.get(),
                PATTERN_ENCODER.get(), PATTERN_PROVIDER.get(), ADVANCED_PATTERN_PROVIDER.get(), ELITE_PATTERN_PROVIDER.get(),
                CRAFTING_MONITOR.get(), UNIVERSAL_DRIVE.get(), ADVANCED_PATTERN_ENCODER.get(), CRAFTING_CPU.get(),
                ADVANCED_CRAFTING_CPU.get(), ELITE_CRAFTING_CPU.get(), SECURITY_MANAGER.get(), NETWORK_INFUSER.get(),
                RESONITE_SYNTHESIZER.get(), RESONANCE_FORGE_CONTROLLER.get(), CRAFTING_REQUESTER.get(),
                MekanismCompat.CHEMICAL_TERMINAL_ITEM.get());
        for (int i = 0; i < blocks.size(); i++) {
            // Blocks stand 3 apart along x so that neighbouring blocks never touch.
            BlockPos pos = new BlockPos(3 * i, 5, 20);
            TestHost.place(player, pos, blocks.get(i));
            open.accept(() -> TestHost.use(player, pos));
        }
        List<ItemLike> parts = List.of(WIRELESS_TRANSMITTER_PART.get(), TERMINAL_PART.get(), IMPORTER_PART.get(), EXPORTER_PART.get(),
                CRAFTING_TERMINAL_PART.get(), ADVANCED_PROVIDER_PART.get(), ENHANCED_PROVIDER_PART.get(), ELITE_PROVIDER_PART.get());
        // The creative controller sits right next to the first cable at (0, 5, 1), giving the part
        // screens a network.
        BlockPos controller = new BlockPos(-1, 5, 1);
        TestHost.place(player, controller, CREATIVE_CONTROLLER.get());
        for (int i = 0; i < parts.size(); i++) {
            BlockPos cable = new BlockPos(3 * i, 5, 1);
            TestHost.place(player, cable, CABLE.get());
            // The part is placed at the position below the cable, which puts it on the cable's
            // bottom face. That is why usePart uses Direction.DOWN.
            TestHost.place(player, cable.below(), parts.get(i));
            open.accept(() -> usePart(player, cable, Direction.DOWN));
        }

        // The universal terminal, bound at the controller, opens in range of the transmitter part; its tab bar
        // (five tabs 24 wide, 2 apart, centred above the panel) reaches every wireless screen.
        TestHost.tick(level, 2);
        ItemStack universal = new ItemStack(UNIVERSAL_WIRELESS_TERMINAL.get());
        player.setItemSlot(EquipmentSlot.MAINHAND, universal);
        // Using the terminal on the controller while sneaking is what binds it. Sneaking is
        // cleared straight after, so the later use opens the terminal instead.
        player.setShiftKeyDown(true);
        universal.getItem().useOn(new UseOnContext(player, InteractionHand.MAIN_HAND,
                new BlockHitResult(new Vec3(-0.5, 5.5, 1.5), Direction.UP, controller, false)));
        player.setShiftKeyDown(false);
        player.clientPlayer.getInventory().setItem(0, universal.copy()); // the client's copy of the synced inventory
        open.accept(() -> universal.getItem().use(level, player, InteractionHand.MAIN_HAND));
        // Each pass clicks one tab on the screen opened by the pass before, so every wireless
        // screen is reached through the tab bar.
        for (int tab : new int[] {0, 2, 3, 4, 1}) {
            open.accept(() -> {
                AbstractContainerScreen<?> screen = (AbstractContainerScreen<?>) MC.screen;
                // The tab bar is 5 × 24 + 4 × 2 = 128 wide. Since width − 2 × guiLeft is the panel
                // width, first is the bar's left edge relative to the panel. For a 176-wide panel,
                // first is (176 − 128) / 2 = 24.
                int first = (screen.width - 2 * screen.getGuiLeft() - (5 * 24 + 4 * 2)) / 2;
                // Tabs start 26 apart, and +12 hits a tab's centre; y = -10 lies above the panel.
                // For tab 2 with first = 24, this is x = 24 + 52 + 12 = 88.
                click(screen, first + tab * 26 + 12, -10, 0);
            });
        }

        Set<ResourceLocation> all = new HashSet<>();
        BuiltInRegistries.MENU.keySet().stream().filter(id -> id.getNamespace().equals("great_storage")).forEach(all::add);
        // Every mod menu type must have a registered screen constructor, and the equality below
        // requires every one of them to have been opened.
        all.forEach(id -> assertNotNull(MenuScreens.getConstructor(BuiltInRegistries.MENU.get(id)), id.toString()));
        assertEquals(all, opened);
    }

    @Test
    void terminalEncoderCraftRequestAndMonitorScreensSendTheirPayloads() {
        ServerLevel level = TestHost.level();
        ServerPlayer player = TestHost.player(level);
        // Puts the player near the row of blocks used below.
        player.setPos(3, 5, 58);
        // The controller leads a cable line x+1..x+6 along z = 60. The drive, terminal, encoder,
        // CPU and monitor stand in the row north of it, at x+1..x+5, and the pattern provider ends
        // the cable at x+7.
        BlockPos controller = new BlockPos(0, 5, 60), terminal = controller.offset(2, 0, -1), encoder = controller.offset(3, 0, -1);
        TestHost.place(player, controller, CREATIVE_CONTROLLER.get());
        for (int x = 1; x <= 6; x++) TestHost.place(player, controller.offset(x, 0, 0), CABLE.get());
        List<ItemLike> blocks = List.of(UNIVERSAL_DRIVE.get(), TERMINAL.get(), PATTERN_ENCODER.get(), CRAFTING_CPU.get(), CRAFTING_MONITOR.get());
        for (int i = 0; i < blocks.size(); i++) TestHost.place(player, controller.offset(i + 1, 0, -1), blocks.get(i));
        TestHost.place(player, controller.offset(7, 0, 0), PATTERN_PROVIDER.get());
        ((UniversalDriveBlockEntity) level.getBlockEntity(controller.offset(1, 0, -1))).getItemHandler()
                .insertItem(0, new ItemStack(STORAGE_DISK_1K.get()), false);
        TestHost.tick(level, 2);

        // Terminal: a click with a carried stack inserts it, a right click takes one back, typing filters, the sort button sorts.
        TestHost.use(player, terminal);
        AbstractContainerScreen<?> screen = show(player);
        // Each carried stack is synced for one tick before the click on the first grid cell at (8,
        // 18) inserts it into the disk.
        for (ItemStack stack : List.of(new ItemStack(Items.QUARTZ, 40), new ItemStack(Items.DEEPSLATE, 5))) {
            player.containerMenu.setCarried(stack);
            TestHost.tick(level, 1);
            click(screen, 8, 18, 0);
        }
        TestHost.tick(level, 1);
        // A right click on the quartz cell takes one item, leaving 39 quartz stored. The carried
        // item is then cleared rather than returned.
        clickCell(screen, Items.QUARTZ, 1);
        assertEquals(1, player.containerMenu.getCarried().getCount());
        player.containerMenu.setCarried(ItemStack.EMPTY);
        // Clicks the search field so the typed characters go to it.
        click(screen, 110, 8, 0);
        "deep".chars().forEach(c -> MC.screen.charTyped((char) c, 0));
        assertEquals(List.of(Items.DEEPSLATE), ((TerminalMenu) screen.getMenu()).getFilteredItems().stream().map(s -> s.resource().item()).toList());
        // The sort button lies past the panel's right edge; one click moves the sort mode to
        // COUNT.
        click(screen, 195 + 4 + 10, 18 + 10, 0);
        assertEquals(TerminalMenu.SortMode.COUNT, ((TerminalBlockEntity) level.getBlockEntity(terminal)).getSortMode());

        // Pattern encoder: the mode button switches to processing, the arrow encodes the ghost grid onto the blank pattern.
        TestHost.use(player, encoder);
        screen = show(player);
        PatternEncoderMenu encoderMenu = (PatternEncoderMenu) screen.getMenu();
        // The mode button lies three 17-pixel rows below the grid's top, and one click brings the
        // server menu to mode 3.
        click(screen, 7 + 2, encoderMenu.getGridY() - 4 + 3 * 17 + 2, 0);
        assertEquals(3, ((PatternEncoderMenu) player.containerMenu).getMode());
        TestHost.tick(level, 1);
        List<ItemStack> ghosts = List.of(new ItemStack(Items.ICE), new ItemStack(Items.QUARTZ, 2), new ItemStack(BLANK_PATTERN.get()));
        for (int i = 0; i < 3; i++) {
            player.containerMenu.setCarried(ghosts.get(i));
            // Slots 0 and 1 take the grid ghosts and slot 10 the blank pattern. Placement goes
            // straight through the server menu, which is why each carried stack is set first.
            player.containerMenu.clicked(new int[] {0, 1, 10}[i], 0, ClickType.PICKUP, player);
        }
        player.containerMenu.setCarried(ItemStack.EMPTY);
        TestHost.tick(level, 1);
        click(screen, 152 + 7, encoderMenu.getBlankY() + 18 + 7, 0);
        // Slot 11 holds the encoded pattern. The assertions show that the ice became the single
        // output and the two quartz the single input.
        ItemStack pattern = player.containerMenu.getSlot(11).getItem();
        assertEquals(List.of(Items.ICE), ProcessPatternItem.getOutputs(pattern, level.registryAccess()).stream().map(ItemStack::getItem).toList());
        assertEquals(List.of(2), ProcessPatternItem.getInputs(pattern, level.registryAccess()).stream().map(ItemStack::getCount).toList());
        ((PatternProviderBlockEntity) level.getBlockEntity(controller.offset(7, 0, 0))).getPatternHandler().insertItem(0, pattern.copy(), false);

        // The craftable entry opens the amount screen; +10 and Next ask for the plan, Start confirms it (not when infeasible).
        TestHost.use(player, terminal);
        screen = show(player);
        // Waits out the terminal's 10-tick list send, so the ice entry shows as craftable.
        TestHost.tick(level, 10); // the terminal sends its list every 10 ticks
        INetwork network = ((TerminalBlockEntity) level.getBlockEntity(terminal)).getNetwork();
        for (String amount : List.of("+10", "+64")) {
            // Left-clicking a craftable entry opens the amount screen instead of extracting an
            // item.
            clickCell(screen, Items.ICE, 0);
            assertInstanceOf(CraftAmountScreen.class, MC.screen);
            press(amount);
            press("gui.great_storage.craft_amount.next");
            assertInstanceOf(CraftConfirmScreen.class, MC.screen).render(new GuiGraphics(MC, MC.renderBuffers().bufferSource()), 0, 0, 0);
            press("gui.great_storage.craft_confirm.start");
            // At 2 quartz per ice, 11 crafts use 22 of the 39 stored quartz, but a request of 64
            // or more needs at least 128. That plan is infeasible, so Start leaves the confirm
            // screen open.
            assertEquals(amount.equals("+64"), MC.screen instanceof CraftConfirmScreen); // infeasible: Start stays inactive
            // Returns to the terminal screen so the next pass can click the grid again.
            MC.setScreen(screen);
            // After both passes there is still exactly one job, for 11 crafts, because the
            // infeasible request created none.
            assertEquals(List.of(11L), network.getCrafting().getActiveJobs().stream().map(CraftingJob::getCraftCount).toList());
        }

        // The monitor lists the job; its cancel button cancels it.
        TestHost.use(player, controller.offset(5, 0, -1));
        screen = show(player);
        TestHost.tick(level, 10);
        // Clicks the cancel button of the first listed job.
        click(screen, 198 + 6, 22 + 6, 0);
        assertEquals(List.of(), network.getCrafting().getActiveJobs());
    }

    @Test
    void securityExporterForgeAndDirectionalEncoderScreensSendTheirPayloads() {
        ServerLevel level = TestHost.level();
        ServerPlayer player = TestHost.player(level);
        player.setPos(2, 5, 78);
        BlockPos security = new BlockPos(0, 5, 80), cable = security.east(), forge = cable.east(), encoder = forge.east();
        TestHost.place(player, security, SECURITY_MANAGER.get());
        TestHost.place(player, cable, CABLE.get());
        TestHost.place(player, cable.below(), EXPORTER_PART.get());
        TestHost.place(player, forge, RESONANCE_FORGE_CONTROLLER.get());
        TestHost.place(player, encoder, ADVANCED_PATTERN_ENCODER.get());
        ItemStack card = new ItemStack(SECURITY_CARD.get());
        player.setItemSlot(EquipmentSlot.MAINHAND, card);
        player.setShiftKeyDown(true);
        // Sneak-using the card binds it to this player, which is why its policy row is looked up
        // by the player's UUID below.
        card.getItem().use(level, player, InteractionHand.MAIN_HAND);
        player.setShiftKeyDown(false);

        // Security manager: a button of the default row and one of the card's row toggle that permission.
        TestHost.use(player, security);
        AbstractContainerScreen<?> screen = show(player);
        // The card goes into slot 0 of the manager's menu, and the 10 ticks let the screen receive
        // the card's row.
        player.containerMenu.setCarried(card.copy());
        player.containerMenu.clicked(0, 0, ClickType.PICKUP, player);
        TestHost.tick(level, 10);
        // Permission buttons are 14 apart, so this hits column 1 of the default row.
        click(screen, 6 + 14 + 2, 28 + 2, 0);
        // 78 + 6 × 14 = 162 hits column 6 of the card's row. The assertions show each click
        // turning its permission from true to false.
        click(screen, 78 + 6 * 14 + 2, 58 + 3 + 2, 0);
        SecurityManagerBlockEntity manager = (SecurityManagerBlockEntity) level.getBlockEntity(security);
        assertEquals(List.of(false, true), List.of(manager.getDefaultPolicy().get(1), manager.getDefaultPolicy().get(6)));
        assertEquals(List.of(true, false), List.of(manager.getCardPolicies().get(player.getUUID()).get(1),
                manager.getCardPolicies().get(player.getUUID()).get(6)));

        // Exporter: the carried stack sets a filter, RR toggles round robin; with Keep In Stock a right click asks the quantity.
        ClientLevel clientLevel = (ClientLevel) player.clientPlayer.level(); // the chunk the client received
        // Mirrors the server's cable block and its block entity data on the client level, so the
        // client side knows the exporter part before the part's screen opens.
        clientLevel.setBlock(cable, level.getBlockState(cable), 3);
        clientLevel.getBlockEntity(cable).handleUpdateTag(level.getBlockEntity(cable).getUpdateTag(level.registryAccess()), level.registryAccess());
        usePart(player, cable, Direction.DOWN);
        screen = show(player);
        player.containerMenu.setCarried(new ItemStack(KEEP_IN_STOCK_UPGRADE.get()));
        // Keep In Stock sits in the first upgrade slot, and it is what makes a right click on a
        // filter open the quantity screen.
        player.containerMenu.clicked(IOPartMenu.UPGRADE_START, 0, ClickType.PICKUP, player);
        player.containerMenu.setCarried(new ItemStack(Items.QUARTZ, 7));
        TestHost.tick(level, 1);
        Slot filter = screen.getMenu().getSlot(0);
        // Clicking the filter slot with 7 quartz on the cursor sets a ghost of one quartz, as the
        // count asserted below shows.
        click(screen, filter.x + 8, filter.y + 8, 0);
        // This button toggles round robin on; the final assertion reads it back as true.
        click(screen, 24 + 10, 38 + 10, 0);
        player.containerMenu.setCarried(ItemStack.EMPTY);
        TestHost.tick(level, 1);
        click(screen, filter.x + 8, filter.y + 8, 1);
        assertInstanceOf(FilterQuantityScreen.class, MC.screen);
        MC.screen.keyPressed(65, 0, 2); // ctrl+A, then the new quantity
        "25".chars().forEach(c -> MC.screen.charTyped((char) c, 0));
        press("gui.great_storage.filter_quantity.confirm");
        // Confirming closes the quantity screen and returns to the exporter screen.
        assertEquals(screen, MC.screen);
        ItemStack set = player.containerMenu.getSlot(0).getItem();
        assertEquals(List.of(Items.QUARTZ, 1, 25, true), List.of(set.getItem(), set.getCount(),
                ExporterCablePart.getKeepInStockQuantity(set), ((IOPartMenu) player.containerMenu).isRoundRobin()));

        // Resonance forge: a mode button selects that mode.
        TestHost.use(player, forge);
        // (176 − 68) / 2 = 54, and 54 + 24 + 10 = 88 lands inside the second mode button, so the
        // selected mode becomes 1.
        click(show(player), (176 - 68) / 2 + 24 + 10, 60 + 10, 0);
        assertEquals(1, ((ResonanceForgeControllerBlockEntity) level.getBlockEntity(forge)).getSelectedMode());

        // Advanced encoder: a cell cycles its input's face (right click backwards), Encode writes the directional pattern.
        TestHost.use(player, encoder);
        screen = show(player);
        // The carried stack is a processing pattern with quartz and ice as inputs and deepslate as
        // output. It goes into slot 0 of the advanced encoder.
        player.containerMenu.setCarried(ProcessPatternItem.encode(3, List.of(new ItemStack(Items.QUARTZ), new ItemStack(Items.ICE)),
                List.of(new ItemStack(Items.DEEPSLATE)), level.registryAccess()));
        player.containerMenu.clicked(0, 0, ClickType.PICKUP, player);
        TestHost.tick(level, 1);
        // Each left click on this cell steps an input's face forward; two clicks take it to 2. The
        // asserted faces show that the cell belongs to the second input, while the first input
        // stays at 0.
        click(screen, 50 + 26 + 5, 20 + 5, 0);
        TestHost.tick(level, 1);
        click(screen, 50 + 26 + 5, 20 + 5, 0);
        // A right click steps the output face backwards, and the result is EAST.
        click(screen, 128 + 5, 54 + 5, 1);
        click(screen, 128 + 5, 70 + 5, 0);
        // Encode writes the directional pattern into slot 1 of the encoder's pattern handler.
        ItemStack directional = ((AdvancedPatternEncoderBlockEntity) level.getBlockEntity(encoder)).getPatternHandler().getStackInSlot(1);
        int[] faces = DirectionalPatternItem.getInputFaces(directional);
        assertEquals(List.of(0, 2), List.of(faces[0], faces[1]));
        assertEquals(Direction.EAST, DirectionalPatternItem.getOutputFace(directional));
    }

    @Test
    void renderersModelWrappersAndTheKeyBindingRun() {
        ServerLevel level = TestHost.level();
        ServerPlayer player = TestHost.player(level);
        // The creative controller has the cable to its east with an importer below, the drive to
        // its north and the storage monitor to its south. A plain controller stands 3 blocks west.
        BlockPos controller = new BlockPos(0, 5, 40), cable = controller.east(), drive = controller.north(), monitor = controller.south();
        TestHost.place(player, controller, CREATIVE_CONTROLLER.get());
        TestHost.place(player, cable, CABLE.get());
        TestHost.place(player, cable.below(), IMPORTER_PART.get());
        // Using a facade of the resonite block on the cable's top covers that face, so the cable
        // renderer has a facade to draw.
        level.getBlockState(cable).useItemOn(CableFacadeItem.of(GreatStorageModBlocks.RESONITE_BLOCK.get()), level, player,
                InteractionHand.MAIN_HAND, new BlockHitResult(new Vec3(1.5, 6, 40.5), Direction.UP, cable, false));
        TestHost.place(player, drive, UNIVERSAL_DRIVE.get());
        ((UniversalDriveBlockEntity) level.getBlockEntity(drive)).getItemHandler().insertItem(0, new ItemStack(STORAGE_DISK_1K.get()), false);
        TestHost.place(player, monitor, STORAGE_MONITOR.get());
        // Using ice on the monitor sets the item it displays.
        level.getBlockState(monitor).useItemOn(new ItemStack(Items.ICE), level, player, InteractionHand.MAIN_HAND,
                new BlockHitResult(new Vec3(0.5, 6, 41.5), Direction.UP, monitor, false));
        TestHost.place(player, controller.offset(-3, 0, 0), CONTROLLER.get());
        TestHost.tick(level, 3);

        var renderers = BlockEntityRenderers.createEntityRenderers(
                new BlockEntityRendererProvider.Context(MC.getBlockRenderer(), MC.getItemRenderer(), MC.font));
        // Exactly four block entity renderers are registered, matching the four block entities
        // drawn below.
        assertEquals(4, renderers.size());
        for (BlockPos pos : List.of(controller.offset(-3, 0, 0), cable, drive, monitor)) {
            BlockEntity be = level.getBlockEntity(pos);
            @SuppressWarnings("unchecked")
            BlockEntityRenderer<BlockEntity> renderer = (BlockEntityRenderer<BlockEntity>) renderers.get(be.getType());
            // Partial tick 0 and the fixed light and overlay values are enough to run each render
            // path once.
            renderer.render(be, 0, new PoseStack(), MC.renderBuffers().bufferSource(), 0xF000F0, 0);
        }

        // The host bakes the item models, then lets the mod wrap them.
        Map<ModelResourceLocation, BakedModel> models = MC.getModelManager().getBakedRegistry();
        for (ItemLike item : List.of(CABLE_FACADE.get(), PROCESS_PATTERN.get(), CRAFTING_PATTERN.get(), RESONITE_BLOCK.get(), Items.ICE)) {
            // Each model is an anonymous missing-model wrapper, so every id holds its own
            // instance. This lets the assertions tell the models apart.
            models.put(ModelResourceLocation.inventory(BuiltInRegistries.ITEM.getKey(item.asItem())),
                    new BakedModelWrapper<>(MC.getModelManager().getMissingModel()) {});
        }
        // Keeps the blank facade's model as it was before the event, to compare with what a plain
        // facade resolves to afterwards.
        BakedModel blankFacade = models.get(ModelResourceLocation.inventory(CABLE_FACADE.getId()));
        TestHost.MOD_BUS.post(new ModelEvent.ModifyBakingResult(models));
        ItemRenderer items = MC.getItemRenderer();
        // A facade item carrying the resonite block resolves to the resonite block's own item
        // model.
        assertEquals(models.get(ModelResourceLocation.inventory(RESONITE_BLOCK.getId())),
                items.getModel(CableFacadeItem.of(GreatStorageModBlocks.RESONITE_BLOCK.get()), MC.level, null, 0));
        assertEquals(blankFacade, items.getModel(new ItemStack(CABLE_FACADE.get()), MC.level, null, 0));
        ItemStack pattern = ProcessPatternItem.encode(3, List.of(new ItemStack(Items.QUARTZ)), List.of(new ItemStack(Items.ICE)), level.registryAccess());
        // A pattern's model is replaced by the pattern wrapper.
        assertInstanceOf(PatternBakedModelWrapper.class, items.getModel(pattern, MC.level, null, 0));
        // While key 340 is held, the wrapper resolves the pattern to the model of its output, the
        // ice.
        MC.getWindow().setKeyDown(340, true);
        assertEquals(models.get(ModelResourceLocation.inventory(BuiltInRegistries.ITEM.getKey(Items.ICE))), items.getModel(pattern, MC.level, null, 0));
        MC.getWindow().setKeyDown(340, false);

        // The key, pressed with no screen open, asks the server to open the terminal worn in a curio slot.
        assertTrue(List.of(MC.options.keyMappings).contains(GreatStorageKeyBindings.OPEN_WIRELESS_TERMINAL));
        // The terminal is worn in the same curio slot on both the server and client players,
        // because the key check runs on the client and the opening runs on the server.
        CuriosApi.setCurio(player, "wireless", 0, new ItemStack(WIRELESS_TERMINAL.get()));
        CuriosApi.setCurio(player.clientPlayer, "wireless", 0, new ItemStack(WIRELESS_TERMINAL.get()));
        MC.setScreen(null);
        // The key is read on the client tick, and only when no screen is open.
        GreatStorageKeyBindings.OPEN_WIRELESS_TERMINAL.setDown(true);
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
        // The terminal is not bound to any network, so the server answers with the not_bound
        // message. Filtering on "wireless" ignores unrelated messages.
        assertEquals(List.of("item.great_storage.wireless_terminal.not_bound"),
                player.receivedMessages.stream().map(Component::getString).filter(m -> m.contains("wireless")).toList());
        // Releases the key so it does not stay down for later tests on the shared client.
        GreatStorageKeyBindings.OPEN_WIRELESS_TERMINAL.setDown(false);
    }
}
