/*
 * Declares the mod's block entity types in one deferred register and exposes three of them as
 * NeoForge capabilities. Most types go through register, which pairs a block holder with a
 * constructor reference. The advanced and elite pattern-provider and crafting-CPU variants build
 * their own factories instead: these pass the type's own holder plus extra int arguments into a
 * shared block entity class. Block holders are resolved with get() only inside suppliers, which
 * relies on blocks being registered before block entity types. registerCapabilities runs later on
 * the mod bus, when every holder here can be read.
 */
package net.solvetro.greatstorage.init;

import net.solvetro.greatstorage.block.entity.AdvancedPatternEncoderBlockEntity;
import net.solvetro.greatstorage.block.entity.CableBlockEntity;
import net.solvetro.greatstorage.block.entity.ControllerBlockEntity;
import net.solvetro.greatstorage.block.entity.CraftingCPUBlockEntity;
import net.solvetro.greatstorage.block.entity.CraftingMonitorBlockEntity;
import net.solvetro.greatstorage.block.entity.CraftingRequesterBlockEntity;
import net.solvetro.greatstorage.block.entity.CraftingTerminalBlockEntity;
import net.solvetro.greatstorage.block.entity.CreativeControllerBlockEntity;
import net.solvetro.greatstorage.block.entity.CrystalGrowthBasinBlockEntity;
import net.solvetro.greatstorage.block.entity.FluidTerminalBlockEntity;
import net.solvetro.greatstorage.block.entity.InventoryConnectorBlockEntity;
import net.solvetro.greatstorage.block.entity.NetworkInfuserBlockEntity;
import net.solvetro.greatstorage.block.entity.NetworkReceiverBlockEntity;
import net.solvetro.greatstorage.block.entity.NetworkTransmitterBlockEntity;
import net.solvetro.greatstorage.block.entity.PatternEncoderBlockEntity;
import net.solvetro.greatstorage.block.entity.PatternProviderBlockEntity;
import net.solvetro.greatstorage.block.entity.RelayBlockEntity;
import net.solvetro.greatstorage.block.entity.ResonanceForgeControllerBlockEntity;
import net.solvetro.greatstorage.block.entity.ResonanceForgeFrameBlockEntity;
import net.solvetro.greatstorage.block.entity.ResoniteSynthesizerBlockEntity;
import net.solvetro.greatstorage.block.entity.SecurityManagerBlockEntity;
import net.solvetro.greatstorage.block.entity.StorageMonitorBlockEntity;
import net.solvetro.greatstorage.block.entity.TerminalBlockEntity;
import net.solvetro.greatstorage.block.entity.UniversalDriveBlockEntity;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * The MOD bus subscription is what delivers RegisterCapabilitiesEvent to registerCapabilities.
 */
@EventBusSubscriber(modid = "great_storage", bus = EventBusSubscriber.Bus.MOD)
public class GreatStorageModBlockEntities {

    /**
     * Every holder below is added to this register as the class's static fields initialize, in
     * declaration order, so all of them exist once the class is loaded.
     */
    public static final DeferredRegister<BlockEntityType<?>> REGISTRY = DeferredRegister.create(BuiltInRegistries.BLOCK_ENTITY_TYPE, "great_storage");

    /**
     * Read again in registerCapabilities, where the controller block entity itself is exposed as
     * energy storage.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<ControllerBlockEntity>> CONTROLLER =
            register("controller", GreatStorageModBlocks.CONTROLLER, ControllerBlockEntity::new);

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<CableBlockEntity>> CABLE =
            register("cable", GreatStorageModBlocks.CABLE, CableBlockEntity::new);

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<TerminalBlockEntity>> TERMINAL =
            register("terminal", GreatStorageModBlocks.TERMINAL, TerminalBlockEntity::new);

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<CreativeControllerBlockEntity>> CREATIVE_CONTROLLER =
            register("creative_controller", GreatStorageModBlocks.CREATIVE_CONTROLLER, CreativeControllerBlockEntity::new);

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<CraftingTerminalBlockEntity>> CRAFTING_TERMINAL =
            register("crafting_terminal", GreatStorageModBlocks.CRAFTING_TERMINAL, CraftingTerminalBlockEntity::new);

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<InventoryConnectorBlockEntity>> INVENTORY_CONNECTOR =
            register("inventory_connector", GreatStorageModBlocks.INVENTORY_CONNECTOR, InventoryConnectorBlockEntity::new);

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<NetworkTransmitterBlockEntity>> NETWORK_TRANSMITTER =
            register("network_transmitter", GreatStorageModBlocks.NETWORK_TRANSMITTER, NetworkTransmitterBlockEntity::new);

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<NetworkReceiverBlockEntity>> NETWORK_RECEIVER =
            register("network_receiver", GreatStorageModBlocks.NETWORK_RECEIVER, NetworkReceiverBlockEntity::new);

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<FluidTerminalBlockEntity>> FLUID_TERMINAL =
            register("fluid_terminal", GreatStorageModBlocks.FLUID_TERMINAL, FluidTerminalBlockEntity::new);

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<PatternEncoderBlockEntity>> PATTERN_ENCODER =
            register("pattern_encoder", GreatStorageModBlocks.PATTERN_ENCODER, PatternEncoderBlockEntity::new);

    /**
     * Uses the plain constructor reference, unlike the advanced and elite variants below, which
     * reuse PatternProviderBlockEntity with an added int argument.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<PatternProviderBlockEntity>> PATTERN_PROVIDER =
            register("pattern_provider", GreatStorageModBlocks.PATTERN_PROVIDER, PatternProviderBlockEntity::new);

    // Crafting CPUs
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<CraftingCPUBlockEntity>> CRAFTING_CPU =
            register("crafting_cpu", GreatStorageModBlocks.CRAFTING_CPU, CraftingCPUBlockEntity::new);

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<CraftingMonitorBlockEntity>> CRAFTING_MONITOR =
            register("crafting_monitor", GreatStorageModBlocks.CRAFTING_MONITOR, CraftingMonitorBlockEntity::new);

    /**
     * Read in registerCapabilities to expose the drive's item handler on every side.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<UniversalDriveBlockEntity>> UNIVERSAL_DRIVE =
            register("universal_drive", GreatStorageModBlocks.UNIVERSAL_DRIVE, UniversalDriveBlockEntity::new);

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<AdvancedPatternEncoderBlockEntity>> ADVANCED_PATTERN_ENCODER =
            register("advanced_pattern_encoder", GreatStorageModBlocks.ADVANCED_PATTERN_ENCODER, AdvancedPatternEncoderBlockEntity::new);

    /**
     * Registered directly rather than through register, because the factory needs more than a
     * position and state. The lambda passes this field's own holder, which is read with get() only
     * when a block entity is created, long after the field is assigned. That is also why the
     * qualified self-reference compiles. It passes 18 here, against 27 for the elite variant.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<PatternProviderBlockEntity>> ADVANCED_PATTERN_PROVIDER =
            REGISTRY.register("advanced_pattern_provider", () ->
                    BlockEntityType.Builder.of((pos, state) -> new PatternProviderBlockEntity(GreatStorageModBlockEntities.ADVANCED_PATTERN_PROVIDER.get(), pos, state, 18),
                            GreatStorageModBlocks.ADVANCED_PATTERN_PROVIDER.get()).build(null));

    /**
     * Same construction as the advanced provider, but with 27 as the last argument and its own
     * block and holder.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<PatternProviderBlockEntity>> ELITE_PATTERN_PROVIDER =
            REGISTRY.register("elite_pattern_provider", () ->
                    BlockEntityType.Builder.of((pos, state) -> new PatternProviderBlockEntity(GreatStorageModBlockEntities.ELITE_PATTERN_PROVIDER.get(), pos, state, 27),
                            GreatStorageModBlocks.ELITE_PATTERN_PROVIDER.get()).build(null));

    /**
     * Follows the advanced provider's pattern for crafting CPUs, passing two ints, 2 and 6. The
     * elite tier passes 4 and 8, and the base CRAFTING_CPU uses the plain constructor reference.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<CraftingCPUBlockEntity>> ADVANCED_CRAFTING_CPU =
            REGISTRY.register("advanced_crafting_cpu", () ->
                    BlockEntityType.Builder.of((pos, state) -> new CraftingCPUBlockEntity(GreatStorageModBlockEntities.ADVANCED_CRAFTING_CPU.get(), pos, state, 2, 6),
                            GreatStorageModBlocks.ADVANCED_CRAFTING_CPU.get()).build(null));

    /**
     * Resolves ELITE_CRAFTING_CPU through its own holder inside the lambda, so each tier's block
     * entities report their own type rather than the base CRAFTING_CPU.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<CraftingCPUBlockEntity>> ELITE_CRAFTING_CPU =
            REGISTRY.register("elite_crafting_cpu", () ->
                    BlockEntityType.Builder.of((pos, state) -> new CraftingCPUBlockEntity(GreatStorageModBlockEntities.ELITE_CRAFTING_CPU.get(), pos, state, 4, 8),
                            GreatStorageModBlocks.ELITE_CRAFTING_CPU.get()).build(null));

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<SecurityManagerBlockEntity>> SECURITY_MANAGER =
            register("security_manager", GreatStorageModBlocks.SECURITY_MANAGER, SecurityManagerBlockEntity::new);

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<CrystalGrowthBasinBlockEntity>> CRYSTAL_GROWTH_BASIN =
            register("crystal_growth_basin", GreatStorageModBlocks.CRYSTAL_GROWTH_BASIN, CrystalGrowthBasinBlockEntity::new);

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<NetworkInfuserBlockEntity>> NETWORK_INFUSER =
            register("network_infuser", GreatStorageModBlocks.NETWORK_INFUSER, NetworkInfuserBlockEntity::new);

    /**
     * Read in registerCapabilities, where the synthesizer's energy storage is exposed.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<ResoniteSynthesizerBlockEntity>> RESONITE_SYNTHESIZER =
            register("resonite_synthesizer", GreatStorageModBlocks.RESONITE_SYNTHESIZER, ResoniteSynthesizerBlockEntity::new);

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<ResonanceForgeControllerBlockEntity>> RESONANCE_FORGE_CONTROLLER =
            register("resonance_forge_controller", GreatStorageModBlocks.RESONANCE_FORGE_CONTROLLER, ResonanceForgeControllerBlockEntity::new);

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<ResonanceForgeFrameBlockEntity>> RESONANCE_FORGE_FRAME =
            register("resonance_forge_frame", GreatStorageModBlocks.RESONANCE_FORGE_FRAME, ResonanceForgeFrameBlockEntity::new);

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<StorageMonitorBlockEntity>> STORAGE_MONITOR =
            register("storage_monitor", GreatStorageModBlocks.STORAGE_MONITOR, StorageMonitorBlockEntity::new);

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<RelayBlockEntity>> RELAY =
            register("relay", GreatStorageModBlocks.RELAY, RelayBlockEntity::new);

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<CraftingRequesterBlockEntity>> CRAFTING_REQUESTER =
            register("crafting_requester", GreatStorageModBlocks.CRAFTING_REQUESTER, CraftingRequesterBlockEntity::new);

    /**
     * Wraps the block holder and factory in a supplier, so block.get() runs only when the register
     * fires. Each resulting type is valid for exactly one block, and build(null) passes no
     * data-fixer type. Both plain and tiered types land in the same REGISTRY.
     */
    public static <T extends BlockEntity> DeferredHolder<BlockEntityType<?>, BlockEntityType<T>> register(
            String name, DeferredHolder<Block, ? extends Block> block,
            BlockEntityType.BlockEntitySupplier<T> factory) {
        return REGISTRY.register(name, () -> BlockEntityType.Builder.of(factory, block.get()).build(null));
    }

    /**
     * Each provider ignores the side argument, so the same capability object comes back from every
     * face. The casts on be hold because each provider is registered only for its own block entity
     * type.
     */
    @SubscribeEvent
    public static void registerCapabilities(RegisterCapabilitiesEvent event) {
        // Controller: expose energy storage (NeoForge energy)
        event.registerBlockEntity(Capabilities.EnergyStorage.BLOCK, CONTROLLER.get(), (be, side) -> (ControllerBlockEntity) be);

        // Universal Drive: expose item handler for external insertion
        event.registerBlockEntity(Capabilities.ItemHandler.BLOCK, UNIVERSAL_DRIVE.get(), (be, side) -> ((UniversalDriveBlockEntity) be).getItemHandler());

        // Resonite Synthesizer: expose energy for receiving FE
        event.registerBlockEntity(Capabilities.EnergyStorage.BLOCK, RESONITE_SYNTHESIZER.get(), (be, side) -> ((ResoniteSynthesizerBlockEntity) be).getEnergyStorage());
    }
}
