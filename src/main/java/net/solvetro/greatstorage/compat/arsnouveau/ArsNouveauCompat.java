/*
 * Registers the Ars Nouveau integration content under the great_storage namespace. This covers two
 * blocks, a block entity type and a block item for each, and four source disk items that take
 * their capacity from GreatStorageConfig. Nothing is registered until init hands the three
 * deferred registers to the mod event bus. init also adds listeners that expose each block
 * entity's source capability and put all six items into the mod's creative tab. The holders' get()
 * results are usable only after the registry events have run, and the lambdas here depend on that.
 */
package net.solvetro.greatstorage.compat.arsnouveau;

import com.hollingsworth.arsnouveau.api.source.ISourceCap;
import com.hollingsworth.arsnouveau.setup.registry.CapabilityRegistry;

import net.solvetro.greatstorage.compat.arsnouveau.block.NetworkSourceJarBlock;
import net.solvetro.greatstorage.compat.arsnouveau.block.NetworkSourceJarBlockEntity;
import net.solvetro.greatstorage.compat.arsnouveau.block.SourceConverterBlock;
import net.solvetro.greatstorage.compat.arsnouveau.block.SourceConverterBlockEntity;
import net.solvetro.greatstorage.compat.arsnouveau.item.SourceDiskItem;
import net.solvetro.greatstorage.config.GreatStorageConfig;
import net.solvetro.greatstorage.init.GreatStorageModTabs;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.common.ModConfigSpec;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Registers Network Source Jar, Source Converter, and Source Disk items,
 * together with their source capabilities and creative tab entries.
 */
public class ArsNouveauCompat {

    // ── Block & Item Registries ──────────────────────────────────────────────

    public static final DeferredRegister.Blocks BLOCKS =
            DeferredRegister.createBlocks("great_storage");

    /**
     * Items and block entity types use separate deferred registers in the same namespace, so the
     * ids below become great_storage:<name>.
     */
    public static final DeferredRegister.Items ITEMS =
            DeferredRegister.createItems("great_storage");

    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
            DeferredRegister.create(BuiltInRegistries.BLOCK_ENTITY_TYPE, "great_storage");

    // ── Blocks ───────────────────────────────────────────────────────────────

    public static final DeferredHolder<Block, Block> NETWORK_SOURCE_JAR_BLOCK =
            BLOCKS.register("network_source_jar", NetworkSourceJarBlock::new);

    public static final DeferredHolder<Block, Block> SOURCE_CONVERTER_BLOCK =
            BLOCKS.register("source_converter", SourceConverterBlock::new);

    // ── Block Entities ───────────────────────────────────────────────────────

    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<NetworkSourceJarBlockEntity>> NETWORK_SOURCE_JAR_BE =
            BLOCK_ENTITIES.register("network_source_jar", () ->
                    BlockEntityType.Builder.of(NetworkSourceJarBlockEntity::new,
                            NETWORK_SOURCE_JAR_BLOCK.get()).build(null));

    /**
     * Each block entity type is valid only on its own block. The supplier calls the block holder's
     * get() lazily, which works because blocks are registered before block entity types.
     * build(null) means no data-fixer type.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<SourceConverterBlockEntity>> SOURCE_CONVERTER_BE =
            BLOCK_ENTITIES.register("source_converter", () ->
                    BlockEntityType.Builder.of(SourceConverterBlockEntity::new,
                            SOURCE_CONVERTER_BLOCK.get()).build(null));

    // ── Block Items ──────────────────────────────────────────────────────────

    public static final DeferredHolder<Item, Item> NETWORK_SOURCE_JAR_ITEM =
            ITEMS.register("network_source_jar", () ->
                    new BlockItem(NETWORK_SOURCE_JAR_BLOCK.get(), new Item.Properties()));

    /**
     * The block item reuses the block's id, so item and block share one registry name.
     */
    public static final DeferredHolder<Item, Item> SOURCE_CONVERTER_ITEM =
            ITEMS.register("source_converter", () ->
                    new BlockItem(SOURCE_CONVERTER_BLOCK.get(), new Item.Properties()));

    // ── Disk Items ───────────────────────────────────────────────────────────

    public static final DeferredHolder<Item, Item> SOURCE_DISK_10K =
            ITEMS.register("source_disk_10k", () ->
                    new SourceDiskItem(new Item.Properties().stacksTo(1),
                            GreatStorageConfig.sourceDisk10kCapacity::get));

    /**
     * Disks stack to 1. The capacity is handed over as a method reference to the config value, not
     * as a number read at this point.
     */
    public static final DeferredHolder<Item, Item> SOURCE_DISK_50K =
            ITEMS.register("source_disk_50k", () ->
                    new SourceDiskItem(new Item.Properties().stacksTo(1),
                            GreatStorageConfig.sourceDisk50kCapacity::get));

    public static final DeferredHolder<Item, Item> SOURCE_DISK_200K =
            ITEMS.register("source_disk_200k", () ->
                    new SourceDiskItem(new Item.Properties().stacksTo(1),
                            GreatStorageConfig.sourceDisk200kCapacity::get));

    public static final DeferredHolder<Item, Item> SOURCE_DISK_1M =
            ITEMS.register("source_disk_1m", () ->
                    new SourceDiskItem(new Item.Properties().stacksTo(1),
                            GreatStorageConfig.sourceDisk1mCapacity::get));

    // ── Initialisation ───────────────────────────────────────────────────────

    public static void init(IEventBus modEventBus) {
        // The registers must be bound to the mod bus before the registry events fire, or the
        // holders in this class stay unbound.
        BLOCKS.register(modEventBus);
        ITEMS.register(modEventBus);
        BLOCK_ENTITIES.register(modEventBus);

        // Register capability providers
        modEventBus.addListener(ArsNouveauCompat::onRegisterCapabilities);
        // Add items to creative tab
        modEventBus.addListener(ArsNouveauCompat::onBuildCreativeTab);
    }

    // ── Creative Tab ─────────────────────────────────────────────────────────

    private static void onBuildCreativeTab(BuildCreativeModeTabContentsEvent event) {
        // Other tabs are ignored; the six items appear in the mod tab in this order.
        if (event.getTab() == GreatStorageModTabs.GREAT_STORAGE.get()) {
            // The ItemLike cast selects the accept overload that takes an item.
            event.accept((ItemLike) NETWORK_SOURCE_JAR_ITEM.get());
            event.accept((ItemLike) SOURCE_CONVERTER_ITEM.get());
            event.accept((ItemLike) SOURCE_DISK_10K.get());
            event.accept((ItemLike) SOURCE_DISK_50K.get());
            event.accept((ItemLike) SOURCE_DISK_200K.get());
            event.accept((ItemLike) SOURCE_DISK_1M.get());
        }
    }

    // ── Capability Registration ───────────────────────────────────────────────

    private static void onRegisterCapabilities(RegisterCapabilitiesEvent event) {
        // The side argument is ignored, so the same source capability is returned for every face
        // and for a null side.
        event.registerBlockEntity(
                CapabilityRegistry.SOURCE_CAPABILITY,
                NETWORK_SOURCE_JAR_BE.get(),
                (be, side) -> be.getSourceCap()
        );

        event.registerBlockEntity(
                CapabilityRegistry.SOURCE_CAPABILITY,
                SOURCE_CONVERTER_BE.get(),
                (be, side) -> be.getSourceCap()
        );
    }
}
