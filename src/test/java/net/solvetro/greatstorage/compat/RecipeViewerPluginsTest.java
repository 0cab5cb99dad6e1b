/*
 * Tests for the recipe viewer and overlay integrations: JEI, EMI, Jade and Polymorph. Each plugin
 * is constructed directly and its registration hooks are run against recording registries, which
 * the tests then query for categories, handlers, recipes and exclusion areas. Handlers are
 * exercised on real menus. craftingTerminal() builds a network stocked with 5 quartz and 3 ice and
 * opens the terminal's screen through screen(). Each transfer is made through the client menu and
 * checked on the server menu the player holds afterwards.
 */
package net.solvetro.greatstorage.compat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.illusivesoulworks.polymorph.api.client.PolymorphWidgets;
import com.illusivesoulworks.polymorph.api.client.widgets.PlayerRecipesWidget;
import dev.emi.emi.api.EmiEntrypoint;
import dev.emi.emi.api.recipe.BasicEmiRecipe;
import dev.emi.emi.api.recipe.EmiRecipe;
import dev.emi.emi.api.recipe.EmiRecipeCategory;
import dev.emi.emi.api.recipe.VanillaEmiRecipeCategories;
import dev.emi.emi.api.recipe.handler.EmiCraftContext;
import dev.emi.emi.api.recipe.handler.EmiRecipeHandler;
import dev.emi.emi.api.standin.RecordingEmiRegistry;
import dev.emi.emi.api.widget.Bounds;
import dev.emi.emi.api.widget.WidgetHolder;
import mekanism.api.chemical.ChemicalStack;
import mekanism.client.recipe_viewer.jei.MekanismJEI;
import mezz.jei.api.JeiPlugin;
import mezz.jei.api.constants.RecipeTypes;
import mezz.jei.api.constants.VanillaTypes;
import mezz.jei.api.gui.handlers.IGhostIngredientHandler;
import mezz.jei.api.recipe.RecipeIngredientRole;
import mezz.jei.api.recipe.transfer.IRecipeTransferHandler;
import mezz.jei.api.standin.ClickableIngredientFactory;
import mezz.jei.api.standin.RecipeLayout;
import mezz.jei.api.standin.RecordingRegistration;
import mezz.jei.api.standin.StandInRuntime;
import mezz.jei.api.standin.TransferError;
import mezz.jei.api.standin.TypedIngredient;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.MenuScreens;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.multiplayer.MultiPlayerGameMode;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.NonNullList;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.CraftingBookCategory;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.ShapedRecipe;
import net.minecraft.world.item.crafting.ShapedRecipePattern;
import net.minecraft.world.item.crafting.ShapelessRecipe;
import net.minecraft.world.item.crafting.StonecutterRecipe;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.neoforge.network.PacketDistributor;
import net.solvetro.greatstorage.TestHost;
import net.solvetro.greatstorage.block.ResonanceForgeControllerBlock;
import net.solvetro.greatstorage.block.entity.CableBlockEntity;
import net.solvetro.greatstorage.block.entity.NetworkInfuserBlockEntity;
import net.solvetro.greatstorage.block.entity.UniversalDriveBlockEntity;
import net.solvetro.greatstorage.cable.part.ImporterCablePart;
import net.solvetro.greatstorage.client.gui.CraftingTerminalScreen;
import net.solvetro.greatstorage.client.gui.IOPartScreen;
import net.solvetro.greatstorage.client.gui.PatternEncoderScreen;
import net.solvetro.greatstorage.client.gui.TerminalScreen;
import net.solvetro.greatstorage.compat.emi.GreatStorageEmiPlugin;
import net.solvetro.greatstorage.compat.jade.GreatStorageJadePlugin;
import net.solvetro.greatstorage.compat.jei.BasinRecipe;
import net.solvetro.greatstorage.compat.jei.BasinRecipeCategory;
import net.solvetro.greatstorage.compat.jei.GreatStorageJeiPlugin;
import net.solvetro.greatstorage.compat.polymorph.PolymorphClientCompat;
import net.solvetro.greatstorage.init.GreatStorageModItems;
import net.solvetro.greatstorage.init.GreatStorageModMenus;
import net.solvetro.greatstorage.item.FilterPhantomItem;
import net.solvetro.greatstorage.item.ProcessPatternItem;
import net.solvetro.greatstorage.network.packet.PatternEncodePacket;
import net.solvetro.greatstorage.network.packet.TerminalInteractPacket;
import net.solvetro.greatstorage.network.packet.TerminalInteractPacket.InteractAction;
import net.solvetro.greatstorage.world.inventory.CraftingTerminalMenu;
import net.solvetro.greatstorage.world.inventory.CraftingTerminalPartMenu;
import net.solvetro.greatstorage.world.inventory.PatternEncoderMenu;
import org.junit.jupiter.api.Test;
import snownee.jade.api.JadeIds;
import snownee.jade.api.WailaPlugin;
import snownee.jade.api.standin.Element;
import snownee.jade.api.standin.RecordingClientRegistration;
import snownee.jade.api.standin.RecordingTooltip;
import snownee.jade.api.standin.SimpleBlockAccessor;

class RecipeViewerPluginsTest {
    static final Minecraft MC = Minecraft.getInstance();
    /**
     * A shaped recipe one column wide, Q over I, giving 2 deepslate. In a 3-wide grid it lands as
     * quartz in slot 0 and ice in slot 3, which is what the transfer tests check.
     */
    static final RecipeHolder<CraftingRecipe> DEEPSLATE = new RecipeHolder<>(id("deepslate"), new ShapedRecipe("", CraftingBookCategory.MISC,
            ShapedRecipePattern.of(Map.of('Q', Ingredient.of(Items.QUARTZ), 'I', Ingredient.of(Items.ICE)), "Q", "I"), new ItemStack(Items.DEEPSLATE, 2)));

    /**
     * All test recipe ids share the compattest namespace, the same one MekanismCompatTest uses for
     * its chemicals.
     */
    static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath("compattest", path);
    }

    /** JEI's part: the plugin found by its annotation, each registration hook called once. */
    static RecordingRegistration jei() {
        // JEI discovers plugins by this annotation, so the test checks it before building the
        // plugin. The hooks run in the order categories, recipes, catalysts, GUI handlers,
        // transfer handlers, and one registration collects all of them for later queries.
        assertTrue(GreatStorageJeiPlugin.class.isAnnotationPresent(JeiPlugin.class));
        GreatStorageJeiPlugin plugin = new GreatStorageJeiPlugin();
        RecordingRegistration registration = new RecordingRegistration();
        plugin.registerCategories(registration);
        plugin.registerRecipes(registration);
        plugin.registerRecipeCatalysts(registration);
        plugin.registerGuiHandlers(registration);
        plugin.registerRecipeTransferHandlers(registration);
        return registration;
    }

    /** JEI's crafting category lays out one input slot per ingredient. */
    static RecipeLayout inputs(List<Ingredient> ingredients) {
        // Every slot is left at position 0,0, and the slot index follows the ingredient order, so
        // in the bucket recipe's layout slot 1 holds the amethyst block.
        RecipeLayout layout = new RecipeLayout();
        for (Ingredient ingredient : ingredients) {
            RecipeLayout.Slot slot = layout.addSlot(RecipeIngredientRole.INPUT, 0, 0);
            for (ItemStack stack : ingredient.getItems()) slot.addItemStack(stack);
        }
        return layout;
    }

    /** The screen the client shows for the player's open menu. */
    static AbstractContainerScreen<?> screen(ServerPlayer player) {
        // A new game mode is set before the screen is built. create must report that it made a
        // screen, and that screen is then read back from MC.screen.
        MC.gameMode = new MultiPlayerGameMode();
        assertTrue(MenuScreens.create(player.clientMenu.getType(), MC, player.clientMenu, player.clientMenuTitle));
        return (AbstractContainerScreen<?>) MC.screen;
    }

    /** A crafting terminal (block or cable part) on a creative network holding 5 quartz and 3 ice, open on the player's screen. */
    static ServerPlayer craftingTerminal(ServerLevel level, BlockPos o, ItemLike terminal) {
        // DEEPSLATE is added to this level's recipe manager so that the terminal can craft it once
        // it has been transferred.
        level.getRecipeManager().addRecipe(DEEPSLATE);
        ServerPlayer player = TestHost.player(level);
        player.setPos(o.getX(), o.getY(), o.getZ());
        TestHost.place(player, o, GreatStorageModItems.CREATIVE_CONTROLLER.get());
        TestHost.place(player, o.east(), GreatStorageModItems.CABLE.get());
        TestHost.place(player, o.east().south(), GreatStorageModItems.UNIVERSAL_DRIVE.get());
        ((UniversalDriveBlockEntity) level.getBlockEntity(o.east().south())).getItemHandler()
                .insertItem(0, new ItemStack(GreatStorageModItems.STORAGE_DISK_1K.get()), false);
        // Registry items are single instances, so == tells the part from the block. The part goes
        // on the cable's lower face and is opened by using that face with an empty hand; the block
        // sits north of the cable and is used directly.
        boolean part = terminal == GreatStorageModItems.CRAFTING_TERMINAL_PART.get();
        TestHost.place(player, part ? o.east().below() : o.east().north(), terminal);
        TestHost.tick(level, 2);
        if (part) TestHost.useItemOn(player, o.east(), Direction.DOWN, ItemStack.EMPTY);
        else TestHost.use(player, o.east().north());
        // Each stack is carried and inserted with an INSERT packet, leaving 5 quartz and 3 ice in
        // the network. The ten ticks that follow let that list reach the client before the screen
        // is built.
        for (ItemStack stack : new ItemStack[] {new ItemStack(Items.QUARTZ, 5), new ItemStack(Items.ICE, 3)}) {
            player.containerMenu.setCarried(stack);
            PacketDistributor.sendToServer(new TerminalInteractPacket(InteractAction.INSERT, stack.copy(), 0, false));
        }
        TestHost.tick(level, 10);
        screen(player);
        return player;
    }

    @Test
    void jeiRegistersTheMachineCategoriesAndHandlersAndHidesPatterns() {
        RecordingRegistration jei = jei();
        Map<String, String> categories = new LinkedHashMap<>();
        // Each category maps to its recipe count followed by the item id of its first catalyst, so
        // resonance_forge maps to 3 resonance_forge_controller.
        jei.getCategories().forEach(c -> categories.put(c.getRecipeType().getUid().getPath(), jei.getRecipes(c.getRecipeType()).size()
                + " " + BuiltInRegistries.ITEM.getKey(jei.getCatalysts(c.getRecipeType()).get(0).getItem()).getPath()));
        assertEquals(Map.of("crystal_growth_basin", "3 crystal_growth_basin", "network_infuser", "3 network_infuser",
                "resonance_forge", "3 resonance_forge_controller", "resonite_synthesizer", "1 resonite_synthesizer"), categories);
        // Each of the three screens gets a container handler, and the pattern encoder screen also
        // gets a ghost-ingredient handler.
        for (Class<? extends AbstractContainerScreen<?>> screen : List.of(TerminalScreen.class, CraftingTerminalScreen.class, PatternEncoderScreen.class)) {
            assertNotNull(jei.getGuiContainerHandler(screen));
        }
        assertNotNull(jei.getGhostIngredientHandler(PatternEncoderScreen.class));

        // The runtime starts with a crafting pattern, quartz and a process pattern. After
        // onRuntimeAvailable only quartz is still listed, so both pattern items are hidden from
        // the ingredient list.
        StandInRuntime runtime = new StandInRuntime();
        runtime.addIngredients(VanillaTypes.ITEM_STACK, List.of(new ItemStack(GreatStorageModItems.CRAFTING_PATTERN.get()),
                new ItemStack(Items.QUARTZ), new ItemStack(GreatStorageModItems.PROCESS_PATTERN.get())));
        new GreatStorageJeiPlugin().onRuntimeAvailable(runtime);
        assertEquals(List.of(Items.QUARTZ), runtime.getAllIngredients(VanillaTypes.ITEM_STACK).stream().map(ItemStack::getItem).toList());
    }

    @Test
    void jeiTransfersACraftingRecipeIntoTheCraftingTerminalGrid() {
        ServerLevel level = TestHost.level();
        ServerPlayer player = craftingTerminal(level, new BlockPos(1300, 64, 0), GreatStorageModItems.CRAFTING_TERMINAL.get());
        // craftingTerminal leaves its screen in MC.screen. The client menu is handed to the
        // handlers, and player.containerMenu is the server menu that holds their results.
        CraftingTerminalScreen screen = assertInstanceOf(CraftingTerminalScreen.class, MC.screen);
        CraftingTerminalMenu client = screen.getMenu();
        RecordingRegistration jei = jei();
        // The point guiLeft + 9, guiTop + 19 lies over the first network grid entry, so the
        // ingredient JEI finds there must be the item at grid position 0.
        var clicked = jei.getGuiContainerHandler(CraftingTerminalScreen.class).getClickableIngredientUnderMouse(
                new ClickableIngredientFactory(), screen, screen.getGuiLeft() + 9, screen.getGuiTop() + 19);
        assertEquals(client.getStackAtGridPos(0).resource().item(), clicked.orElseThrow().getTypedIngredient().getItemStack().orElseThrow().getItem());

        // This is the handler registered for this menu class and JEI's crafting type. The two
        // flags after the player are maxTransfer false and doTransfer true, so each call makes one
        // real transfer.
        IRecipeTransferHandler<CraftingTerminalMenu, RecipeHolder<CraftingRecipe>> handler =
                jei.getTransferHandlers(client, RecipeTypes.CRAFTING).get(0);
        // Amethyst is neither carried nor stored: JEI is told which slot is missing and nothing is sent.
        RecipeHolder<CraftingRecipe> bucket = new RecipeHolder<>(id("bucket"), new ShapelessRecipe("", CraftingBookCategory.MISC,
                new ItemStack(Items.BUCKET), NonNullList.of(Ingredient.EMPTY, Ingredient.of(Items.QUARTZ), Ingredient.of(Items.AMETHYST_BLOCK))));
        // Quartz is in stock but the amethyst block is not, so the TransferError lists only layout
        // slot 1 and the server grid stays empty.
        RecipeLayout bucketSlots = inputs(bucket.value().getIngredients());
        TransferError error = assertInstanceOf(TransferError.class, handler.transferRecipe(client, bucket, bucketSlots, player.clientPlayer, false, true));
        assertEquals(List.of(bucketSlots.getSlots().get(1)), error.slots());
        assertTrue(((CraftingTerminalMenu) player.containerMenu).getCraftSlot(0).isEmpty());

        // A null result means the transfer went through: quartz and ice leave the network for grid
        // slots 0 and 3, and result slot 0 of the server menu shows 2 deepslate.
        assertNull(handler.transferRecipe(client, DEEPSLATE, inputs(DEEPSLATE.value().getIngredients()), player.clientPlayer, false, true));
        CraftingTerminalMenu server = (CraftingTerminalMenu) player.containerMenu;
        assertEquals(List.of(Items.QUARTZ, Items.AIR, Items.AIR, Items.ICE), List.of(server.getCraftSlot(0).getItem(),
                server.getCraftSlot(1).getItem(), server.getCraftSlot(2).getItem(), server.getCraftSlot(3).getItem()));
        assertEquals(2, server.getSlot(0).getItem().getCount());
        assertEquals(Items.DEEPSLATE, server.getSlot(0).getItem().getItem());

        // The crafting terminal cable part has its own menu class and type, and its own handler.
        ServerPlayer partPlayer = craftingTerminal(level, new BlockPos(1300, 64, 80), GreatStorageModItems.CRAFTING_TERMINAL_PART.get());
        CraftingTerminalPartMenu partClient = assertInstanceOf(CraftingTerminalPartMenu.class, partPlayer.clientMenu);
        assertNull(jei.getTransferHandlers(partClient, RecipeTypes.CRAFTING).get(0)
                .transferRecipe(partClient, DEEPSLATE, inputs(DEEPSLATE.value().getIngredients()), partPlayer.clientPlayer, false, true));
        assertEquals(Items.ICE, ((CraftingTerminalMenu) partPlayer.containerMenu).getCraftSlot(3).getItem());
    }

    @Test
    void jeiTransfersCraftingStonecuttingAndProcessingRecipesIntoThePatternEncoder() {
        ServerLevel level = TestHost.level();
        // The pattern encoder stands alone. The transfers only change its mode and slots, which
        // are read from the server menu.
        level.getRecipeManager().addRecipe(DEEPSLATE);
        ServerPlayer player = TestHost.player(level);
        BlockPos encoder = new BlockPos(1300, 64, 20);
        player.setPos(encoder.getX(), encoder.getY(), encoder.getZ());
        TestHost.place(player, encoder, GreatStorageModItems.PATTERN_ENCODER.get());
        TestHost.use(player, encoder);
        // clientMenu is the menu handed to the JEI handlers, and containerMenu is the server menu
        // whose mode and slots are asserted.
        PatternEncoderMenu client = (PatternEncoderMenu) player.clientMenu;
        PatternEncoderMenu server = (PatternEncoderMenu) player.containerMenu;
        RecordingRegistration jei = jei();

        // The crafting transfer switches the encoder to crafting mode and copies quartz to matrix
        // slot 0, ice to matrix slot 3 and deepslate to the result slot.
        jei.getTransferHandlers(client, RecipeTypes.CRAFTING).get(0)
                .transferRecipe(client, DEEPSLATE, inputs(DEEPSLATE.value().getIngredients()), player.clientPlayer, false, true);
        assertEquals(PatternEncoderMenu.MODE_CRAFTING, server.getMode());
        assertEquals(List.of(Items.QUARTZ, Items.ICE, Items.DEEPSLATE), List.of(server.getCraftMatrix().getItem(0).getItem(),
                server.getCraftMatrix().getItem(3).getItem(), server.getSlot(PatternEncoderMenu.SLOT_RESULT).getItem().getItem()));

        // Cutting deepslate into 2 quartz switches the encoder to stonecutter mode, with the input
        // in matrix slot 0 and a result of count 2.
        RecipeHolder<StonecutterRecipe> cut = new RecipeHolder<>(id("cut"), new StonecutterRecipe("", Ingredient.of(Items.DEEPSLATE), new ItemStack(Items.QUARTZ, 2)));
        jei.getTransferHandlers(client, RecipeTypes.STONECUTTING).get(0)
                .transferRecipe(client, cut, inputs(cut.value().getIngredients()), player.clientPlayer, false, true);
        assertEquals(PatternEncoderMenu.MODE_STONECUTTER, server.getMode());
        assertEquals(Items.DEEPSLATE, server.getCraftMatrix().getItem(0).getItem());
        assertEquals(2, server.getSlot(PatternEncoderMenu.SLOT_RESULT).getItem().getCount());

        // Any recipe JEI lays out becomes a processing pattern: its inputs and outputs, not the catalysts.
        BasinRecipe basin = jei.getRecipes(BasinRecipeCategory.TYPE).get(0);
        RecipeLayout layout = new RecipeLayout();
        jei.getCategory(BasinRecipeCategory.TYPE).setRecipe(layout, basin, null);
        jei.getUniversalTransferHandlers(client).get(0).transferRecipe(client, basin, layout, player.clientPlayer, false, true);
        assertEquals(PatternEncoderMenu.MODE_PROCESS, server.getMode());
        assertEquals(List.of(GreatStorageModItems.RESONITE_CRYSTAL.get(), Items.AIR, GreatStorageModItems.IGNE_CRYSTAL.get()), List.of(
                server.getCraftMatrix().getItem(0).getItem(), server.getCraftMatrix().getItem(1).getItem(),
                server.getSlot(PatternEncoderMenu.SLOT_RESULT).getItem().getItem()));

        // A Mekanism chemical in the recipe becomes a chemical phantom of the encoded pattern.
        player.getInventory().setItem(9, new ItemStack(GreatStorageModItems.BLANK_PATTERN.get()));
        player.containerMenu.clicked(PatternEncoderMenu.SLOT_INV, 0, ClickType.QUICK_MOVE, player);
        RecipeLayout chemical = new RecipeLayout();
        // One layout serves as both the recipe and the slot view: 250 hydrogen as a chemical
        // input, 2 quartz as a second input, and ice as the output.
        chemical.addSlot(RecipeIngredientRole.INPUT, 0, 0).add(new TypedIngredient<>(MekanismJEI.TYPE_CHEMICAL, new ChemicalStack(MekanismCompatTest.HYDROGEN, 250)));
        chemical.addSlot(RecipeIngredientRole.INPUT, 0, 0).addItemStack(new ItemStack(Items.QUARTZ, 2));
        chemical.addSlot(RecipeIngredientRole.OUTPUT, 0, 0).addItemStack(new ItemStack(Items.ICE));
        assertNull(jei.getUniversalTransferHandlers(client).get(0).transferRecipe(client, chemical, chemical, player.clientPlayer, false, true));
        // The encode packet writes the pattern into the encoded slot. Its decoded inputs keep the
        // chemical as a phantom whose amount, 250, is a long, and the quartz with count 2.
        PacketDistributor.sendToServer(new PatternEncodePacket());
        List<ItemStack> encoded = ProcessPatternItem.getInputs(server.getSlot(PatternEncoderMenu.SLOT_ENCODED).getItem(), level.registryAccess());
        assertEquals(List.of(250L, 2), List.of(FilterPhantomItem.getChemicalAmount(encoded.get(0)), encoded.get(1).getCount()));
    }

    @Test
    void aJeiIngredientDroppedOnAnImporterFilterSlotBecomesThatFilter() {
        ServerLevel level = TestHost.level();
        ServerPlayer player = TestHost.player(level);
        BlockPos cable = new BlockPos(1300, 64, 40);
        player.setPos(cable.getX(), cable.getY(), cable.getZ());
        TestHost.place(player, cable, GreatStorageModItems.CABLE.get());
        TestHost.place(player, cable.below(), GreatStorageModItems.IMPORTER_PART.get());
        // Using the cable's lower face with an empty hand opens the importer's filter screen.
        TestHost.useItemOn(player, cable, Direction.DOWN, ItemStack.EMPTY);
        IOPartScreen screen = assertInstanceOf(IOPartScreen.class, screen(player));

        IGhostIngredientHandler<IOPartScreen> handler = jei().getGhostIngredientHandler(IOPartScreen.class);
        // Nine targets come back in slot order, so target 2 starts at the screen's left edge plus
        // slot 2's x.
        var targets = handler.getTargetsTyped(screen, TypedIngredient.item(new ItemStack(Items.ICE, 7)), false);
        assertEquals(9, targets.size());
        assertEquals(screen.getGuiLeft() + screen.getMenu().getSlot(2).x, targets.get(2).getArea().getX());
        // Dropping 7 ice on target 2 stores a single ice, not seven, in filter slot 2.
        targets.get(2).accept(new ItemStack(Items.ICE, 7));
        ImporterCablePart part = (ImporterCablePart) ((CableBlockEntity) level.getBlockEntity(cable)).getPart(Direction.DOWN);
        assertEquals(Items.ICE, part.getFilterHandler().getStackInSlot(2).getItem());
        assertEquals(1, part.getFilterHandler().getStackInSlot(2).getCount());
        // A Mekanism chemical dropped on target 3 becomes a chemical phantom item in filter slot
        // 3.
        handler.getTargetsTyped(screen, new TypedIngredient<>(MekanismJEI.TYPE_CHEMICAL, new ChemicalStack(MekanismCompatTest.HYDROGEN, 1000)), false)
                .get(3).accept(new ChemicalStack(MekanismCompatTest.HYDROGEN, 1000));
        assertTrue(FilterPhantomItem.isChemicalPhantom(part.getFilterHandler().getStackInSlot(3)));
    }

    @Test
    void emiRegistersTheMachinesFillsTheCraftingTerminalAndKeepsOutOfItsButtons() {
        // EmiEntrypoint is the annotation EMI looks for, and register fills the recording registry
        // in one call. Each category must have exactly one workstation, and the recipe counts
        // match the JEI ones.
        assertTrue(GreatStorageEmiPlugin.class.isAnnotationPresent(EmiEntrypoint.class));
        RecordingEmiRegistry emi = new RecordingEmiRegistry();
        new GreatStorageEmiPlugin().register(emi);
        Map<String, Integer> recipes = new LinkedHashMap<>();
        for (EmiRecipeCategory category : emi.getCategories()) {
            assertEquals(1, emi.getWorkstations(category).size());
            recipes.put(category.getId().getPath(), emi.getRecipes(category).size());
        }
        assertEquals(Map.of("crystal_growth_basin", 3, "network_infuser", 3, "resonance_forge", 3, "resonite_synthesizer", 1), recipes);

        ServerLevel level = TestHost.level();
        ServerPlayer player = craftingTerminal(level, new BlockPos(1300, 64, 60), GreatStorageModItems.CRAFTING_TERMINAL.get());
        @SuppressWarnings("unchecked")
        AbstractContainerScreen<CraftingTerminalMenu> screen = (AbstractContainerScreen<CraftingTerminalMenu>) MC.screen;
        // The EMI handler is looked up by the crafting terminal's menu type, not by its screen
        // class.
        EmiRecipeHandler<CraftingTerminalMenu> handler = emi.getRecipeHandlers(GreatStorageModMenus.CRAFTING_TERMINAL.get()).get(0);
        // A minimal crafting-category recipe with no widgets, backed by DEEPSLATE, with a display
        // size of 118 by 54.
        EmiRecipe recipe = new BasicEmiRecipe(VanillaEmiRecipeCategories.CRAFTING, DEEPSLATE.id(), 118, 54) {
            public void addWidgets(WidgetHolder widgets) {
            }

            public RecipeHolder<?> getBackingRecipe() {
                return DEEPSLATE;
            }
        };
        // The first registered recipe is one of the plugin's own machine recipes, so the crafting
        // handler declines it and accepts the crafting one.
        assertFalse(handler.supportsRecipe(emi.getRecipes().get(0)));
        assertTrue(handler.supportsRecipe(recipe));
        // The context asks for a single craft. canCraft and craft both succeed against the stocked
        // 5 quartz and 3 ice, and the server grid ends with quartz in slot 0 and ice in slot 3.
        EmiCraftContext<CraftingTerminalMenu> context = new EmiCraftContext<>(screen, handler.getInventory(screen), 1);
        assertTrue(handler.canCraft(recipe, context));
        assertTrue(handler.craft(recipe, context));
        CraftingTerminalMenu server = (CraftingTerminalMenu) player.containerMenu;
        assertEquals(List.of(Items.QUARTZ, Items.ICE), List.of(server.getCraftSlot(0).getItem(), server.getCraftSlot(3).getItem()));

        // EMI's exclusion area for the screen must be the same rectangle as the first area the
        // screen reports for JEI, rebuilt as Bounds.
        var area = ((CraftingTerminalScreen) screen).getJeiExclusionAreas().get(0);
        assertEquals(List.of(new Bounds(area.getX(), area.getY(), area.getWidth(), area.getHeight())), emi.getExclusionAreas(screen));
    }

    /**
     * Flattens a tooltip to one string per line, with elements joined by spaces. Text becomes its
     * string and an item becomes [path]. Any other element is cast to a progress bar and shown as
     * its rounded percent followed by its text, so a progress of 0.01 reads 1% and then its label.
     */
    static List<String> lines(RecordingTooltip tooltip) {
        return tooltip.getLines().stream().map(line -> String.join(" ", line.stream().map(e -> e instanceof Element.Text t
                ? t.getText().getString() : e instanceof Element.Item i
                ? "[" + BuiltInRegistries.ITEM.getKey(i.getStack().getItem()).getPath() + "]"
                : Math.round(((Element.Progress) e).getProgress() * 100) + "% " + ((Element.Progress) e).getText().getString()).toList())).toList();
    }

    @Test
    void jadeDescribesTheLookedAtCablePartBasinInfuserAndForge() {
        // The plugin must carry Jade's plugin annotation, and registerClient records its providers
        // so that appendTooltip can run all of them.
        assertTrue(GreatStorageJadePlugin.class.isAnnotationPresent(WailaPlugin.class));
        RecordingClientRegistration jade = new RecordingClientRegistration();
        new GreatStorageJadePlugin().registerClient(jade);
        ServerLevel level = TestHost.level();
        ServerPlayer player = TestHost.player(level);
        BlockPos o = new BlockPos(1300, 64, 80);
        // look seeds each tooltip with the block's name, tagged as Jade's core object name, then
        // lets the providers rewrite or extend it for the given hit; the config passed in is null.
        java.util.function.BiFunction<BlockPos, BlockHitResult, List<String>> look = (pos, hit) -> {
            RecordingTooltip tooltip = new RecordingTooltip();
            tooltip.add(new Element.Text(level.getBlockState(pos).getBlock().getName()).tag(JadeIds.CORE_OBJECT_NAME));
            jade.appendTooltip(tooltip, new SimpleBlockAccessor(level.getBlockState(pos), level.getBlockEntity(pos), hit), null);
            return lines(tooltip);
        };

        // the part looked at, found from the hit face or, off it, from where the hit lands
        TestHost.place(player, o, GreatStorageModItems.CABLE.get());
        // Placing the importer item on the block under the cable puts the part on the cable's DOWN
        // face.
        TestHost.place(player, o.below(), GreatStorageModItems.IMPORTER_PART.get());
        // A hit at the cable's centre on the DOWN face names the importer part, which replaces the
        // cable name as the only line. The second hit reports the north face but lands at y +
        // 0.05, near the lower face where the part sits, and still finds it.
        assertEquals(List.of("item.great_storage.importer_part"), look.apply(o, new BlockHitResult(new Vec3(o.getX() + 0.5, o.getY() + 0.5, o.getZ() + 0.5), Direction.DOWN, o, false)));
        assertEquals(List.of("item.great_storage.importer_part"),
                look.apply(o, new BlockHitResult(new Vec3(o.getX() + 0.5, o.getY() + 0.05, o.getZ() + 0.4), Direction.NORTH, o, false)));

        // a basin over water with ice beside it grows its crystal; one without water says so
        BlockPos basin = o.offset(3, 0, 0);
        // Flag 3 updates neighbours and sends the change to clients.
        level.setBlock(basin.below(), Blocks.WATER.defaultBlockState(), 3);
        level.setBlock(basin.east(), Blocks.ICE.defaultBlockState(), 3);
        TestHost.place(player, basin, GreatStorageModItems.CRYSTAL_GROWTH_BASIN.get());
        // The second basin, three blocks up, has no water below it and no ice beside it. Both
        // basins are seeded with a resonite crystal and then ticked 12 times.
        TestHost.place(player, basin.offset(0, 3, 0), GreatStorageModItems.CRYSTAL_GROWTH_BASIN.get());
        for (BlockPos pos : List.of(basin, basin.offset(0, 3, 0))) {
            TestHost.useItemOn(player, pos, Direction.UP, new ItemStack(GreatStorageModItems.RESONITE_CRYSTAL.get()));
        }
        TestHost.tick(level, 12);
        BlockHitResult top = new BlockHitResult(new Vec3(basin.getX() + 0.5, basin.getY() + 1, basin.getZ() + 0.5), Direction.UP, basin, false);
        // The basin over water shows its crystal and a 1% progress line, while the dry basin shows
        // the needs_water key instead.
        assertEquals(List.of("block.great_storage.crystal_growth_basin", "[resonite_crystal] item.great_storage.resonite_crystal",
                "1% gui.great_storage.jade.growing[1%]"), look.apply(basin, top));
        assertEquals(List.of("block.great_storage.crystal_growth_basin", "[resonite_crystal] item.great_storage.resonite_crystal",
                "gui.great_storage.basin.needs_water"), look.apply(basin.offset(0, 3, 0), top));

        BlockPos infuser = o.offset(6, 0, 0);
        // An igne crystal in the infuser's input is described as that input, an arrow, and its
        // output, the energy core.
        TestHost.place(player, infuser, GreatStorageModItems.NETWORK_INFUSER.get());
        ((NetworkInfuserBlockEntity) level.getBlockEntity(infuser)).getInputHandler().insertItem(0, new ItemStack(GreatStorageModItems.IGNE_CRYSTAL.get()), false);
        assertEquals(List.of("block.great_storage.network_infuser", "[igne_crystal]  →  item.great_storage.energy_core"), look.apply(infuser, top));

        BlockPos forge = o.offset(10, 1, 0);
        TestHost.place(player, forge, GreatStorageModItems.RESONANCE_FORGE_CONTROLLER.get());
        // A lone controller puts the not_formed key on its second tooltip line.
        assertEquals("gui.great_storage.forge.not_formed", look.apply(forge, top).get(1));
        // The frame fills a 3 by 3 by 3 cube behind the controller. d steps back along the
        // opposite of its facing, h steps up and down, and w steps sideways along the clockwise
        // direction. The controller's own position, at d 0 and the centre, is skipped, so 26
        // frames are placed.
        Direction back = level.getBlockState(forge).getValue(ResonanceForgeControllerBlock.FACING).getOpposite();
        for (int d = 0; d < 3; d++) for (int h = -1; h <= 1; h++) for (int w = -1; w <= 1; w++) {
            BlockPos frame = forge.relative(back, d).above(h).relative(back.getClockWise(), w);
            if (!frame.equals(forge)) TestHost.place(player, frame, GreatStorageModItems.RESONANCE_FORGE_FRAME.get());
        }
        // Once the forge is formed, the second line shows its mode instead.
        assertEquals("Mode: Igné", look.apply(forge, top).get(1));
    }

    @Test
    void polymorphsWidgetSitsOnTheCraftingTerminalsResultSlot() {
        ServerLevel level = TestHost.level();
        ServerPlayer player = craftingTerminal(level, new BlockPos(1300, 64, 100), GreatStorageModItems.CRAFTING_TERMINAL.get());
        CraftingTerminalScreen screen = assertInstanceOf(CraftingTerminalScreen.class, MC.screen);
        // onClientSetup registers the widget factory, and the test takes the last factory in the
        // list as the one it added.
        PolymorphClientCompat.onClientSetup(new FMLClientSetupEvent());
        List<PolymorphWidgets.IWidgetFactory> factories = PolymorphWidgets.getInstance().getFactories();
        PolymorphWidgets.IWidgetFactory factory = factories.get(factories.size() - 1);
        PlayerRecipesWidget widget = factory.createWidget(screen);
        // On the crafting terminal screen the widget is tied to menu slot 0, the result slot.
        assertSame(screen.getMenu().getSlot(0), widget.getOutputSlot());
        // The position (1301, 64, 101) is east and south of this test's origin, where
        // craftingTerminal placed the drive. The drive's screen is not a crafting terminal, so the
        // factory returns null.
        TestHost.use(player, new BlockPos(1301, 64, 101));
        assertNull(factory.createWidget(screen(player)));
    }
}
