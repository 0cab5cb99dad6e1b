/*
 * Registers the mod's menu types in the game's menu registry under the great_storage namespace,
 * giving each container screen an id that server and client must share. Each entry pairs a
 * registry path with a supplier that wraps a menu factory in IMenuTypeExtension.create. That
 * wrapper hands the factory the window id, the player inventory and a buffer of extra data that
 * the server writes when it opens the menu, so the client can rebuild the same menu. The holders
 * stay empty until REGISTRY is attached to the mod event bus and the registration event has run,
 * so calling get() on any of them before then fails.
 */
package net.solvetro.greatstorage.init;

import net.solvetro.greatstorage.world.inventory.AdvancedCraftingCPUMenu;
import net.solvetro.greatstorage.world.inventory.AdvancedPatternEncoderMenu;
import net.solvetro.greatstorage.world.inventory.AdvancedPatternProviderMenu;
import net.solvetro.greatstorage.world.inventory.AdvancedProviderPartMenu;
import net.solvetro.greatstorage.world.inventory.ControllerMenu;
import net.solvetro.greatstorage.world.inventory.CraftingCPUMenu;
import net.solvetro.greatstorage.world.inventory.CraftingMonitorMenu;
import net.solvetro.greatstorage.world.inventory.CraftingRequesterMenu;
import net.solvetro.greatstorage.world.inventory.CraftingTerminalMenu;
import net.solvetro.greatstorage.world.inventory.CraftingTerminalPartMenu;
import net.solvetro.greatstorage.world.inventory.EliteCraftingCPUMenu;
import net.solvetro.greatstorage.world.inventory.ElitePatternProviderMenu;
import net.solvetro.greatstorage.world.inventory.EliteProviderPartMenu;
import net.solvetro.greatstorage.world.inventory.EnhancedProviderPartMenu;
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
import net.solvetro.greatstorage.world.inventory.WirelessCraftingTerminalMenu;
import net.solvetro.greatstorage.world.inventory.WirelessFluidTerminalMenu;
import net.solvetro.greatstorage.world.inventory.WirelessStatsMenu;
import net.solvetro.greatstorage.world.inventory.WirelessTerminalMenu;
import net.solvetro.greatstorage.world.inventory.WirelessTransmitterPartMenu;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.inventory.MenuType;
import net.neoforged.neoforge.common.extensions.IMenuTypeExtension;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Holds only static registrations and is never instantiated; loading the class creates the
 * deferred holders but does not register anything by itself.
 */
public class GreatStorageModMenus {
	/**
	 * Every register call below adds an entry named great_storage:<path>. The path strings are the
	 * ids that server and client match when a menu opens, so renaming one changes that id. Reusing
	 * a path makes DeferredRegister throw a duplicate registration error.
	 */
	public static final DeferredRegister<MenuType<?>> REGISTRY = DeferredRegister.create(BuiltInRegistries.MENU, "great_storage");
	public static final DeferredHolder<MenuType<?>, MenuType<TerminalMenu>> TERMINAL =
			REGISTRY.register("terminal", () -> IMenuTypeExtension.create(TerminalMenu::new));
	public static final DeferredHolder<MenuType<?>, MenuType<ControllerMenu>> CONTROLLER =
			REGISTRY.register("controller", () -> IMenuTypeExtension.create(ControllerMenu::fromNetwork));
	public static final DeferredHolder<MenuType<?>, MenuType<TerminalPartMenu>> TERMINAL_PART =
			REGISTRY.register("terminal_part", () -> IMenuTypeExtension.create(TerminalPartMenu::new));
	public static final DeferredHolder<MenuType<?>, MenuType<IOPartMenu>> IMPORTER_PART =
			REGISTRY.register("importer_part", () -> IMenuTypeExtension.create(IOPartMenu::createImporter));
	public static final DeferredHolder<MenuType<?>, MenuType<IOPartMenu>> EXPORTER_PART =
			REGISTRY.register("exporter_part", () -> IMenuTypeExtension.create(IOPartMenu::createExporter));
	public static final DeferredHolder<MenuType<?>, MenuType<CraftingTerminalMenu>> CRAFTING_TERMINAL =
			REGISTRY.register("crafting_terminal", () -> IMenuTypeExtension.create(CraftingTerminalMenu::new));
	public static final DeferredHolder<MenuType<?>, MenuType<CraftingTerminalPartMenu>> CRAFTING_TERMINAL_PART =
			REGISTRY.register("crafting_terminal_part", () -> IMenuTypeExtension.create(CraftingTerminalPartMenu::new));
	public static final DeferredHolder<MenuType<?>, MenuType<WirelessTransmitterPartMenu>> WIRELESS_TRANSMITTER_PART =
			REGISTRY.register("wireless_transmitter_part", () -> IMenuTypeExtension.create(WirelessTransmitterPartMenu::new));
	public static final DeferredHolder<MenuType<?>, MenuType<WirelessTerminalMenu>> WIRELESS_TERMINAL =
			REGISTRY.register("wireless_terminal", () -> IMenuTypeExtension.create(WirelessTerminalMenu::new));
	public static final DeferredHolder<MenuType<?>, MenuType<FluidTerminalMenu>> FLUID_TERMINAL =
			REGISTRY.register("fluid_terminal", () -> IMenuTypeExtension.create(FluidTerminalMenu::new));
	public static final DeferredHolder<MenuType<?>, MenuType<WirelessCraftingTerminalMenu>> WIRELESS_CRAFTING_TERMINAL =
			REGISTRY.register("wireless_crafting_terminal", () -> IMenuTypeExtension.create(WirelessCraftingTerminalMenu::new));
	public static final DeferredHolder<MenuType<?>, MenuType<WirelessFluidTerminalMenu>> WIRELESS_FLUID_TERMINAL =
			REGISTRY.register("wireless_fluid_terminal", () -> IMenuTypeExtension.create(WirelessFluidTerminalMenu::new));
	public static final DeferredHolder<MenuType<?>, MenuType<PatternEncoderMenu>> PATTERN_ENCODER =
			REGISTRY.register("pattern_encoder", () -> IMenuTypeExtension.create(PatternEncoderMenu::new));
	public static final DeferredHolder<MenuType<?>, MenuType<PatternProviderMenu>> PATTERN_PROVIDER =
			REGISTRY.register("pattern_provider", () -> IMenuTypeExtension.create(PatternProviderMenu::new));
	public static final DeferredHolder<MenuType<?>, MenuType<CraftingMonitorMenu>> CRAFTING_MONITOR =
			REGISTRY.register("crafting_monitor", () -> IMenuTypeExtension.create(CraftingMonitorMenu::new));
	public static final DeferredHolder<MenuType<?>, MenuType<UniversalDriveMenu>> UNIVERSAL_DRIVE =
			REGISTRY.register("universal_drive", () -> IMenuTypeExtension.create(UniversalDriveMenu::new));

	/**
	 * The tiered variants that follow (advanced, enhanced, elite) each have their own menu class
	 * and their own path, so each tier gets a distinct menu type and can be bound to its own
	 * screen.
	 */
	public static final DeferredHolder<MenuType<?>, MenuType<AdvancedPatternEncoderMenu>> ADVANCED_PATTERN_ENCODER =
			REGISTRY.register("advanced_pattern_encoder", () -> IMenuTypeExtension.create(AdvancedPatternEncoderMenu::new));
	public static final DeferredHolder<MenuType<?>, MenuType<AdvancedProviderPartMenu>> ADVANCED_PROVIDER_PART =
			REGISTRY.register("advanced_provider_part", () -> IMenuTypeExtension.create(AdvancedProviderPartMenu::new));
	public static final DeferredHolder<MenuType<?>, MenuType<EnhancedProviderPartMenu>> ENHANCED_PROVIDER_PART =
			REGISTRY.register("enhanced_provider_part", () -> IMenuTypeExtension.create(EnhancedProviderPartMenu::new));
	public static final DeferredHolder<MenuType<?>, MenuType<EliteProviderPartMenu>> ELITE_PROVIDER_PART =
			REGISTRY.register("elite_provider_part", () -> IMenuTypeExtension.create(EliteProviderPartMenu::new));
	public static final DeferredHolder<MenuType<?>, MenuType<AdvancedPatternProviderMenu>> ADVANCED_PATTERN_PROVIDER =
			REGISTRY.register("advanced_pattern_provider", () -> IMenuTypeExtension.create(AdvancedPatternProviderMenu::new));
	public static final DeferredHolder<MenuType<?>, MenuType<ElitePatternProviderMenu>> ELITE_PATTERN_PROVIDER =
			REGISTRY.register("elite_pattern_provider", () -> IMenuTypeExtension.create(ElitePatternProviderMenu::new));
	/**
	 * The three crafting CPU tiers are registered as separate types. Adding a tier means writing a
	 * class with the (window id, inventory, buffer) factory shape and adding a holder here with a
	 * new, unique path.
	 */
	public static final DeferredHolder<MenuType<?>, MenuType<CraftingCPUMenu>> CRAFTING_CPU =
			REGISTRY.register("crafting_cpu", () -> IMenuTypeExtension.create(CraftingCPUMenu::new));
	public static final DeferredHolder<MenuType<?>, MenuType<AdvancedCraftingCPUMenu>> ADVANCED_CRAFTING_CPU =
			REGISTRY.register("advanced_crafting_cpu", () -> IMenuTypeExtension.create(AdvancedCraftingCPUMenu::new));
	public static final DeferredHolder<MenuType<?>, MenuType<EliteCraftingCPUMenu>> ELITE_CRAFTING_CPU =
			REGISTRY.register("elite_crafting_cpu", () -> IMenuTypeExtension.create(EliteCraftingCPUMenu::new));
	public static final DeferredHolder<MenuType<?>, MenuType<SecurityManagerMenu>> SECURITY_MANAGER =
			REGISTRY.register("security_manager", () -> IMenuTypeExtension.create(SecurityManagerMenu::new));
	public static final DeferredHolder<MenuType<?>, MenuType<WirelessStatsMenu>> WIRELESS_STATS =
			REGISTRY.register("wireless_stats", () -> IMenuTypeExtension.create(WirelessStatsMenu::new));
	public static final DeferredHolder<MenuType<?>, MenuType<NetworkInfuserMenu>> NETWORK_INFUSER =
			REGISTRY.register("network_infuser", () -> IMenuTypeExtension.create(NetworkInfuserMenu::new));
	public static final DeferredHolder<MenuType<?>, MenuType<ResoniteSynthesizerMenu>> RESONITE_SYNTHESIZER =
			REGISTRY.register("resonite_synthesizer", () -> IMenuTypeExtension.create(ResoniteSynthesizerMenu::new));
	public static final DeferredHolder<MenuType<?>, MenuType<ResonanceForgeMenu>> RESONANCE_FORGE =
			REGISTRY.register("resonance_forge", () -> IMenuTypeExtension.create(ResonanceForgeMenu::new));
	/**
	 * Each supplier runs once during registration, so create() builds exactly one MenuType per
	 * holder. Every later get() on the holder returns that same object, which makes it safe to
	 * compare by identity.
	 */
	public static final DeferredHolder<MenuType<?>, MenuType<CraftingRequesterMenu>> CRAFTING_REQUESTER =
			REGISTRY.register("crafting_requester", () -> IMenuTypeExtension.create(CraftingRequesterMenu::new));
}
