/*
 * Sets up the client-side display of the mod's content. It pairs each menu type with the screen
 * that draws it, wraps the baked item models of the two pattern items and the cable facade, asks
 * for extra part models to be baked, and attaches renderers to four block entity types. Each
 * method is a static handler that NeoForge calls on the mod event bus, and only on the client
 * distribution. The handlers keep no state of their own. They read entries through get() from the
 * mod's menu, item and block entity holders, so those registrations must already be in place when
 * the events fire.
 */
package net.solvetro.greatstorage.init;

import java.util.Map;

import net.solvetro.greatstorage.client.gui.AdvancedPatternEncoderScreen;
import net.solvetro.greatstorage.client.gui.AdvancedProviderPartScreen;
import net.solvetro.greatstorage.client.gui.ControllerScreen;
import net.solvetro.greatstorage.client.gui.CraftingCPUScreen;
import net.solvetro.greatstorage.client.gui.CraftingMonitorScreen;
import net.solvetro.greatstorage.client.gui.CraftingRequesterScreen;
import net.solvetro.greatstorage.client.gui.CraftingTerminalScreen;
import net.solvetro.greatstorage.client.gui.FluidTerminalScreen;
import net.solvetro.greatstorage.client.gui.IOPartScreen;
import net.solvetro.greatstorage.client.gui.NetworkInfuserScreen;
import net.solvetro.greatstorage.client.gui.PatternEncoderScreen;
import net.solvetro.greatstorage.client.gui.PatternProviderScreen;
import net.solvetro.greatstorage.client.gui.ResonanceForgeScreen;
import net.solvetro.greatstorage.client.gui.ResoniteSynthesizerScreen;
import net.solvetro.greatstorage.client.gui.SecurityManagerScreen;
import net.solvetro.greatstorage.client.gui.TerminalPartScreen;
import net.solvetro.greatstorage.client.gui.TerminalScreen;
import net.solvetro.greatstorage.client.gui.UniversalDriveScreen;
import net.solvetro.greatstorage.client.gui.WirelessStatsScreen;
import net.solvetro.greatstorage.client.gui.WirelessTransmitterScreen;
import net.solvetro.greatstorage.client.model.PatternBakedModelWrapper;
import net.solvetro.greatstorage.world.inventory.AdvancedPatternEncoderMenu;
import net.solvetro.greatstorage.world.inventory.AdvancedProviderPartMenu;
import net.solvetro.greatstorage.world.inventory.ControllerMenu;
import net.solvetro.greatstorage.world.inventory.CraftingCPUMenu;
import net.solvetro.greatstorage.world.inventory.CraftingMonitorMenu;
import net.solvetro.greatstorage.world.inventory.CraftingRequesterMenu;
import net.solvetro.greatstorage.world.inventory.CraftingTerminalMenu;
import net.solvetro.greatstorage.world.inventory.FluidTerminalMenu;
import net.solvetro.greatstorage.world.inventory.IOPartMenu;
import net.solvetro.greatstorage.world.inventory.NetworkInfuserMenu;
import net.solvetro.greatstorage.world.inventory.PatternEncoderMenu;
import net.solvetro.greatstorage.world.inventory.PatternProviderMenu;
import net.solvetro.greatstorage.world.inventory.ResonanceForgeMenu;
import net.solvetro.greatstorage.world.inventory.ResoniteSynthesizerMenu;
import net.solvetro.greatstorage.world.inventory.SecurityManagerMenu;
import net.solvetro.greatstorage.world.inventory.TerminalMenu;
import net.solvetro.greatstorage.world.inventory.TerminalPartMenu;
import net.solvetro.greatstorage.world.inventory.UniversalDriveMenu;
import net.solvetro.greatstorage.world.inventory.WirelessStatsMenu;
import net.solvetro.greatstorage.world.inventory.WirelessTransmitterPartMenu;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.ModelEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;

/**
 * The Dist.CLIENT value keeps these handlers off a dedicated server, where the screen and model
 * classes they reference are not available. The bus value routes them to the mod bus, which
 * carries the registration and model events used below.
 */
@EventBusSubscriber(value = Dist.CLIENT, modid = "great_storage", bus = EventBusSubscriber.Bus.MOD)
public class GreatStorageModScreens {
    /**
     * Each register call maps a menu type to a factory taking (menu, player inventory, title).
     * When a menu of that type opens on the client, its screen is built from that factory. The raw
     * MenuType cast lets one lambda shape fit every entry. The matching cast inside each lambda
     * throws ClassCastException if the type ever produces a menu of a different class, so any
     * change to a menu's class in GreatStorageModMenus must be mirrored here.
     */
    @SubscribeEvent
    public static void clientLoad(RegisterMenuScreensEvent event) {
        // TerminalScreen is registered again for WIRELESS_TERMINAL further down. Both menu types
        // must therefore produce TerminalMenu instances.
        event.register((MenuType) GreatStorageModMenus.TERMINAL.get(),
                (menu, inventory, title) -> new TerminalScreen((TerminalMenu) menu, inventory, title));
        event.register((MenuType) GreatStorageModMenus.CONTROLLER.get(),
                (menu, inventory, title) -> new ControllerScreen((ControllerMenu) menu, inventory, title));
        event.register((MenuType) GreatStorageModMenus.TERMINAL_PART.get(),
                (menu, inventory, title) -> new TerminalPartScreen((TerminalPartMenu) menu, inventory, title));
        // IMPORTER_PART and EXPORTER_PART both open IOPartScreen over IOPartMenu. The screen's
        // class alone does not tell the two apart, so any difference must come from the menu
        // instance it is handed.
        event.register((MenuType) GreatStorageModMenus.IMPORTER_PART.get(),
                (menu, inventory, title) -> new IOPartScreen((IOPartMenu) menu, inventory, title));
        event.register((MenuType) GreatStorageModMenus.EXPORTER_PART.get(),
                (menu, inventory, title) -> new IOPartScreen((IOPartMenu) menu, inventory, title));
        // Three menu types share this screen: the block terminal, the part and the wireless
        // crafting terminal. Each must supply a CraftingTerminalMenu.
        event.register((MenuType) GreatStorageModMenus.CRAFTING_TERMINAL.get(),
                (menu, inventory, title) -> new CraftingTerminalScreen((CraftingTerminalMenu) menu, inventory, title));
        event.register((MenuType) GreatStorageModMenus.CRAFTING_TERMINAL_PART.get(),
                (menu, inventory, title) -> new CraftingTerminalScreen((CraftingTerminalMenu) menu, inventory, title));
        event.register((MenuType) GreatStorageModMenus.WIRELESS_TRANSMITTER_PART.get(),
                (menu, inventory, title) -> new WirelessTransmitterScreen((WirelessTransmitterPartMenu) menu, inventory, title));
        event.register((MenuType) GreatStorageModMenus.WIRELESS_TERMINAL.get(),
                (menu, inventory, title) -> new TerminalScreen((TerminalMenu) menu, inventory, title));
        // FLUID_TERMINAL and WIRELESS_FLUID_TERMINAL both map to FluidTerminalScreen, following
        // the same sharing rule as the item terminals.
        event.register((MenuType) GreatStorageModMenus.FLUID_TERMINAL.get(),
                (menu, inventory, title) -> new FluidTerminalScreen((FluidTerminalMenu) menu, inventory, title));
        event.register((MenuType) GreatStorageModMenus.WIRELESS_CRAFTING_TERMINAL.get(),
                (menu, inventory, title) -> new CraftingTerminalScreen((CraftingTerminalMenu) menu, inventory, title));
        event.register((MenuType) GreatStorageModMenus.WIRELESS_FLUID_TERMINAL.get(),
                (menu, inventory, title) -> new FluidTerminalScreen((FluidTerminalMenu) menu, inventory, title));
        event.register((MenuType) GreatStorageModMenus.PATTERN_ENCODER.get(),
                (menu, inventory, title) -> new PatternEncoderScreen((PatternEncoderMenu) menu, inventory, title));
        // The basic, advanced and elite provider menu types all resolve to one
        // PatternProviderScreen over PatternProviderMenu.
        event.register((MenuType) GreatStorageModMenus.PATTERN_PROVIDER.get(),
                (menu, inventory, title) -> new PatternProviderScreen((PatternProviderMenu) menu, inventory, title));
        event.register((MenuType) GreatStorageModMenus.ADVANCED_PATTERN_PROVIDER.get(),
                (menu, inventory, title) -> new PatternProviderScreen((PatternProviderMenu) menu, inventory, title));
        event.register((MenuType) GreatStorageModMenus.ELITE_PATTERN_PROVIDER.get(),
                (menu, inventory, title) -> new PatternProviderScreen((PatternProviderMenu) menu, inventory, title));
        event.register((MenuType) GreatStorageModMenus.CRAFTING_MONITOR.get(),
                (menu, inventory, title) -> new CraftingMonitorScreen((CraftingMonitorMenu) menu, inventory, title));
        event.register((MenuType) GreatStorageModMenus.UNIVERSAL_DRIVE.get(),
                (menu, inventory, title) -> new UniversalDriveScreen((UniversalDriveMenu) menu, inventory, title));
        event.register((MenuType) GreatStorageModMenus.ADVANCED_PATTERN_ENCODER.get(),
                (menu, inventory, title) -> new AdvancedPatternEncoderScreen((AdvancedPatternEncoderMenu) menu, inventory, title));
        // The advanced, enhanced and elite provider parts share AdvancedProviderPartScreen, and
        // each needs an AdvancedProviderPartMenu.
        event.register((MenuType) GreatStorageModMenus.ADVANCED_PROVIDER_PART.get(),
                (menu, inventory, title) -> new AdvancedProviderPartScreen((AdvancedProviderPartMenu) menu, inventory, title));
        event.register((MenuType) GreatStorageModMenus.ENHANCED_PROVIDER_PART.get(),
                (menu, inventory, title) -> new AdvancedProviderPartScreen((AdvancedProviderPartMenu) menu, inventory, title));
        event.register((MenuType) GreatStorageModMenus.ELITE_PROVIDER_PART.get(),
                (menu, inventory, title) -> new AdvancedProviderPartScreen((AdvancedProviderPartMenu) menu, inventory, title));
        // The three crafting CPU tiers likewise share one screen and menu class.
        event.register((MenuType) GreatStorageModMenus.CRAFTING_CPU.get(),
                (menu, inventory, title) -> new CraftingCPUScreen((CraftingCPUMenu) menu, inventory, title));
        event.register((MenuType) GreatStorageModMenus.ADVANCED_CRAFTING_CPU.get(),
                (menu, inventory, title) -> new CraftingCPUScreen((CraftingCPUMenu) menu, inventory, title));
        event.register((MenuType) GreatStorageModMenus.ELITE_CRAFTING_CPU.get(),
                (menu, inventory, title) -> new CraftingCPUScreen((CraftingCPUMenu) menu, inventory, title));
        event.register((MenuType) GreatStorageModMenus.SECURITY_MANAGER.get(),
                (menu, inventory, title) -> new SecurityManagerScreen((SecurityManagerMenu) menu, inventory, title));
        event.register((MenuType) GreatStorageModMenus.WIRELESS_STATS.get(),
                (menu, inventory, title) -> new WirelessStatsScreen((WirelessStatsMenu) menu, inventory, title));
        event.register((MenuType) GreatStorageModMenus.NETWORK_INFUSER.get(),
                (menu, inventory, title) -> new NetworkInfuserScreen((NetworkInfuserMenu) menu, inventory, title));
        event.register((MenuType) GreatStorageModMenus.RESONITE_SYNTHESIZER.get(),
                (menu, inventory, title) -> new ResoniteSynthesizerScreen((ResoniteSynthesizerMenu) menu, inventory, title));
        event.register((MenuType) GreatStorageModMenus.RESONANCE_FORGE.get(),
                (menu, inventory, title) -> new ResonanceForgeScreen((ResonanceForgeMenu) menu, inventory, title));
        event.register((MenuType) GreatStorageModMenus.CRAFTING_REQUESTER.get(),
                (menu, inventory, title) -> new CraftingRequesterScreen((CraftingRequesterMenu) menu, inventory, title));
    }

    /**
     * Runs after models are baked and before they are used, on a map where put replaces an entry.
     * Each wrapper gets the original model, so whatever it does can still reach the baked result.
     */
    @SubscribeEvent
    public static void wrapPatternModels(ModelEvent.ModifyBakingResult event) {
        // This map is edited in place. The event exposes no other way to swap a model, so a copy
        // would have no effect.
        Map<ModelResourceLocation, BakedModel> models = event.getModels();
        // The two pattern items take the same wrapper. A missing model is skipped rather than
        // replaced with a wrapper around null.
        wrapIfPresent(models, GreatStorageModItems.CRAFTING_PATTERN.getId());
        wrapIfPresent(models, GreatStorageModItems.PROCESS_PATTERN.getId());
        // 为线缆外表替换 ItemModel
        net.minecraft.client.resources.model.ModelResourceLocation facadeMrl = net.minecraft.client.resources.model.ModelResourceLocation.inventory(GreatStorageModItems.CABLE_FACADE.getId());
        // The facade item's inventory model is looked up by the same kind of key wrapIfPresent
        // builds. It is wrapped inline because it takes a different wrapper class.
        net.minecraft.client.resources.model.BakedModel facadeBase = models.get(facadeMrl);
        // If the facade model failed to bake or is absent, the entry is left missing instead of
        // storing a FacadeItemModel with a null base.
        if (facadeBase != null) {
            models.put(facadeMrl, new net.solvetro.greatstorage.client.render.FacadeItemModel(facadeBase));
        }
    }

    /**
     * Replaces the inventory model of one item with a PatternBakedModelWrapper around it, or does
     * nothing when the map has no entry for that item.
     */
    private static void wrapIfPresent(Map<ModelResourceLocation, BakedModel> models, ResourceLocation itemId) {
        // ModelResourceLocation.inventory builds the key under which an item's inventory model is
        // stored. A block-state key would not match the item model.
        ModelResourceLocation mrl = ModelResourceLocation.inventory(itemId);
        BakedModel original = models.get(mrl);
        // Map.get returns null for a missing key. This check makes the call a no-op then, so
        // calling it for an item with no baked model is harmless.
        if (original != null) {
            models.put(mrl, new PatternBakedModelWrapper(original));
        }
    }

    /**
     * Models listed here are baked even though no block state or item refers to them. Their baked
     * results can then be fetched by these same standalone keys. A part model left out of this
     * list would not be present for lookup.
     */
    @SubscribeEvent
    public static void registerAdditionalModels(ModelEvent.RegisterAdditional event) {
        // Entries come in pairs with and without the _on suffix for the terminal, crafting
        // terminal and wireless transmitter parts. Both members of a pair must be registered, or
        // only one of them will be bakeable.
        event.register(ModelResourceLocation.standalone(ResourceLocation.fromNamespaceAndPath("great_storage", "block/part/terminal_part")));
        event.register(ModelResourceLocation.standalone(ResourceLocation.fromNamespaceAndPath("great_storage", "block/part/terminal_part_on")));
        event.register(ModelResourceLocation.standalone(ResourceLocation.fromNamespaceAndPath("great_storage", "block/part/importer_part")));
        event.register(ModelResourceLocation.standalone(ResourceLocation.fromNamespaceAndPath("great_storage", "block/part/exporter_part")));
        event.register(ModelResourceLocation.standalone(ResourceLocation.fromNamespaceAndPath("great_storage", "block/part/external_storage_part")));
        event.register(ModelResourceLocation.standalone(ResourceLocation.fromNamespaceAndPath("great_storage", "block/part/crafting_terminal_part")));
        event.register(ModelResourceLocation.standalone(ResourceLocation.fromNamespaceAndPath("great_storage", "block/part/crafting_terminal_part_on")));
        event.register(ModelResourceLocation.standalone(ResourceLocation.fromNamespaceAndPath("great_storage", "block/part/wireless_transmitter_part")));
        event.register(ModelResourceLocation.standalone(ResourceLocation.fromNamespaceAndPath("great_storage", "block/part/wireless_transmitter_part_on")));
        // The three provider part tiers each have their own model path, even though they share one
        // screen above.
        event.register(ModelResourceLocation.standalone(ResourceLocation.fromNamespaceAndPath("great_storage", "block/part/advanced_provider_part")));
        event.register(ModelResourceLocation.standalone(ResourceLocation.fromNamespaceAndPath("great_storage", "block/part/enhanced_provider_part")));
        event.register(ModelResourceLocation.standalone(ResourceLocation.fromNamespaceAndPath("great_storage", "block/part/elite_provider_part")));
        // The path comes from the renderer class's DISK_MODEL constant rather than a literal.
        // Changing that field changes what is registered here as well.
        event.register(ModelResourceLocation.standalone(net.solvetro.greatstorage.client.render.UniversalDriveBlockEntityRenderer.DISK_MODEL));
    }

    /**
     * Attaches a renderer factory to each listed block entity type. Each constructor reference
     * serves as the provider the event calls to create the renderer instance.
     */
    @SubscribeEvent
    public static void registerRenderers(EntityRenderersEvent.RegisterRenderers event) {
        // As with menus, the raw BlockEntityType cast lets each renderer constructor be passed
        // without matching generic parameters. The renderer must still accept the block entity
        // class that the type actually creates.
        event.registerBlockEntityRenderer((BlockEntityType) GreatStorageModBlockEntities.CABLE.get(),
                net.solvetro.greatstorage.client.render.CableBlockEntityRenderer::new);
        // This renderer's class also supplies DISK_MODEL, which registerAdditionalModels registers
        // for baking.
        event.registerBlockEntityRenderer((BlockEntityType) GreatStorageModBlockEntities.UNIVERSAL_DRIVE.get(),
                net.solvetro.greatstorage.client.render.UniversalDriveBlockEntityRenderer::new);
        event.registerBlockEntityRenderer((BlockEntityType) GreatStorageModBlockEntities.CONTROLLER.get(),
                net.solvetro.greatstorage.client.render.ControllerBlockEntityRenderer::new);
        // STORAGE_MONITOR has only a block entity renderer here, with no menu screen or standalone
        // model registered in this class.
        event.registerBlockEntityRenderer((BlockEntityType) GreatStorageModBlockEntities.STORAGE_MONITOR.get(),
                net.solvetro.greatstorage.client.render.StorageMonitorBlockEntityRenderer::new);
    }
}
