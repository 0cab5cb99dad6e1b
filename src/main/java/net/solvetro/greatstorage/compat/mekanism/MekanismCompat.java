/*
 * Declares the Mekanism integration content under the great_storage namespace through five
 * deferred registers: the chemical terminal block with its block entity and item, four chemical
 * disk tiers, four resonite items, two menu types and two resonite slurry chemicals. The holders
 * are created when the class loads, but their objects exist only after init has attached every
 * register to the mod event bus and the registry events have run. init also hooks the creative tab
 * listener and registers the two chemical terminal packets. On the client only, it also hooks the
 * screen registration.
 */
package net.solvetro.greatstorage.compat.mekanism;

import mekanism.api.MekanismAPI;
import mekanism.api.chemical.Chemical;
import mekanism.api.chemical.ChemicalBuilder;

import net.solvetro.greatstorage.GreatStorageMod;
import net.solvetro.greatstorage.compat.mekanism.block.ChemicalTerminalBlock;
import net.solvetro.greatstorage.compat.mekanism.block.ChemicalTerminalBlockEntity;
import net.solvetro.greatstorage.compat.mekanism.client.ChemicalTerminalMenu;
import net.solvetro.greatstorage.compat.mekanism.client.WirelessChemicalTerminalMenu;
import net.solvetro.greatstorage.compat.mekanism.item.ChemicalDiskItem;
import net.solvetro.greatstorage.compat.mekanism.network.ChemicalTerminalSortPacket;
import net.solvetro.greatstorage.compat.mekanism.network.ChemicalTerminalUpdatePacket;
import net.solvetro.greatstorage.config.GreatStorageConfig;
import net.solvetro.greatstorage.init.GreatStorageModTabs;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.common.extensions.IMenuTypeExtension;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Main-mod-side registration for Mekanism integration: blocks, items,
 * menus, chemicals (resonite slurries), and network packets.
 */
public class MekanismCompat {

    /**
     * Each register only collects suppliers; none of its entries is built until init attaches it
     * to the mod event bus.
     */
    public static final DeferredRegister.Blocks BLOCKS =
            DeferredRegister.createBlocks("great_storage");
    public static final DeferredRegister.Items ITEMS =
            DeferredRegister.createItems("great_storage");
    public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES =
            DeferredRegister.create(BuiltInRegistries.BLOCK_ENTITY_TYPE, "great_storage");
    public static final DeferredRegister<MenuType<?>> MENUS =
            DeferredRegister.create(BuiltInRegistries.MENU, "great_storage");
    /**
     * Keyed by Mekanism's chemical registry, so these entries go into Mekanism's registry rather
     * than a vanilla one.
     */
    public static final DeferredRegister<Chemical> CHEMICALS =
            DeferredRegister.create(MekanismAPI.CHEMICAL_REGISTRY_NAME, "great_storage");

    // ── Blocks ──────────────────────────────────────────────────────────────

    public static final DeferredHolder<Block, Block> CHEMICAL_TERMINAL_BLOCK =
            BLOCKS.register("chemical_terminal", ChemicalTerminalBlock::new);

    /**
     * The supplier calls CHEMICAL_TERMINAL_BLOCK.get(), which works because blocks are registered
     * before block entity types are built. The terminal block is the only block this type accepts,
     * and null is passed for the data fixer type.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<ChemicalTerminalBlockEntity>> CHEMICAL_TERMINAL_BE =
            BLOCK_ENTITIES.register("chemical_terminal",
                    () -> BlockEntityType.Builder.of(ChemicalTerminalBlockEntity::new, CHEMICAL_TERMINAL_BLOCK.get()).build(null));

    // ── Menus ───────────────────────────────────────────────────────────────

    public static final DeferredHolder<MenuType<?>, MenuType<ChemicalTerminalMenu>> CHEMICAL_TERMINAL_MENU =
            MENUS.register("chemical_terminal", () -> IMenuTypeExtension.create(ChemicalTerminalMenu::new));

    /**
     * IMenuTypeExtension.create makes a menu type whose client-side constructor also receives the
     * extra buffer the server writes when it opens the menu. The wireless terminal has its own
     * type, separate from the block terminal's.
     */
    public static final DeferredHolder<MenuType<?>, MenuType<WirelessChemicalTerminalMenu>> WIRELESS_CHEMICAL_TERMINAL_MENU =
            MENUS.register("wireless_chemical_terminal", () -> IMenuTypeExtension.create(WirelessChemicalTerminalMenu::new));

    // ── Items ───────────────────────────────────────────────────────────────

    public static final DeferredHolder<Item, Item> CHEMICAL_TERMINAL_ITEM =
            ITEMS.register("chemical_terminal", () -> new BlockItem(CHEMICAL_TERMINAL_BLOCK.get(), new Item.Properties()));

    /**
     * Each disk stacks to 1 and gets its capacity as a method reference into the config instead of
     * a number, so the config value is not read while items are being registered.
     */
    public static final DeferredHolder<Item, Item> CHEMICAL_DISK_64B =
            ITEMS.register("chemical_disk_64b", () -> new ChemicalDiskItem(new Item.Properties().stacksTo(1), GreatStorageConfig.chemicalDisk64bCapacity::get));
    public static final DeferredHolder<Item, Item> CHEMICAL_DISK_256B =
            ITEMS.register("chemical_disk_256b", () -> new ChemicalDiskItem(new Item.Properties().stacksTo(1), GreatStorageConfig.chemicalDisk256bCapacity::get));
    public static final DeferredHolder<Item, Item> CHEMICAL_DISK_1024B =
            ITEMS.register("chemical_disk_1024b", () -> new ChemicalDiskItem(new Item.Properties().stacksTo(1), GreatStorageConfig.chemicalDisk1024bCapacity::get));
    public static final DeferredHolder<Item, Item> CHEMICAL_DISK_4096B =
            ITEMS.register("chemical_disk_4096b", () -> new ChemicalDiskItem(new Item.Properties().stacksTo(1), GreatStorageConfig.chemicalDisk4096bCapacity::get));

    /**
     * The four resonite items are plain items with no behaviour of their own.
     */
    public static final DeferredHolder<Item, Item> CLUMP_RESONITE =
            ITEMS.register("clump_resonite", () -> new Item(new Item.Properties()));
    public static final DeferredHolder<Item, Item> SHARD_RESONITE =
            ITEMS.register("shard_resonite", () -> new Item(new Item.Properties()));
    public static final DeferredHolder<Item, Item> CRYSTAL_RESONITE =
            ITEMS.register("crystal_resonite", () -> new Item(new Item.Properties()));
    public static final DeferredHolder<Item, Item> DIRTY_DUST_RESONITE =
            ITEMS.register("dirty_dust_resonite", () -> new Item(new Item.Properties()));

    // ── Chemicals (Resonite slurry) ─────────────────────────────────────────

    public static final DeferredHolder<Chemical, Chemical> DIRTY_RESONITE_SLURRY =
            CHEMICALS.register("dirty_resonite", () -> new Chemical(
                    ChemicalBuilder.builder(ResourceLocation.fromNamespaceAndPath("mekanism", "slurry/dirty")).tint(0xFF40C8C8)));

    /**
     * Both slurries use Mekanism's own dirty and clean slurry textures and differ from other
     * slurries only by their tint.
     */
    public static final DeferredHolder<Chemical, Chemical> CLEAN_RESONITE_SLURRY =
            CHEMICALS.register("clean_resonite", () -> new Chemical(
                    ChemicalBuilder.builder(ResourceLocation.fromNamespaceAndPath("mekanism", "slurry/clean")).tint(0xFF60E0E0)));

    // ── Init ────────────────────────────────────────────────────────────────

    public static void init(IEventBus modEventBus) {
        // The five registers must be attached here, before the mod event bus fires its
        // registration events; a register attached later would never have its entries created.
        BLOCKS.register(modEventBus);
        ITEMS.register(modEventBus);
        BLOCK_ENTITIES.register(modEventBus);
        MENUS.register(modEventBus);
        CHEMICALS.register(modEventBus);

        modEventBus.addListener(MekanismCompat::onBuildCreativeTab);

        // Both chemical terminal packets are added to the main mod's network messages, each with
        // its codec and handler.
        GreatStorageMod.addNetworkMessage(ChemicalTerminalUpdatePacket.TYPE,
                ChemicalTerminalUpdatePacket.STREAM_CODEC, ChemicalTerminalUpdatePacket::handle);
        GreatStorageMod.addNetworkMessage(ChemicalTerminalSortPacket.TYPE,
                ChemicalTerminalSortPacket.STREAM_CODEC, ChemicalTerminalSortPacket::handle);

        // The client listener is added only on the physical client, so MekanismClientCompat and
        // its screen classes are never reached on a dedicated server.
        if (FMLEnvironment.dist == Dist.CLIENT) {
            modEventBus.addListener(MekanismClientCompat::onRegisterMenuScreens);
        }
    }

    private static void onBuildCreativeTab(BuildCreativeModeTabContentsEvent event) {
        // This event fires once for each creative tab, so the check keeps these entries out of
        // every tab except the mod's own. They appear in the order accepted, and the terminal
        // appears through its block item.
        if (event.getTab() == GreatStorageModTabs.GREAT_STORAGE.get()) {
            event.accept(CHEMICAL_TERMINAL_ITEM.get());
            event.accept(CHEMICAL_DISK_64B.get());
            event.accept(CHEMICAL_DISK_256B.get());
            event.accept(CHEMICAL_DISK_1024B.get());
            event.accept(CHEMICAL_DISK_4096B.get());
            event.accept(CLUMP_RESONITE.get());
            event.accept(SHARD_RESONITE.get());
            event.accept(CRYSTAL_RESONITE.get());
            event.accept(DIRTY_DUST_RESONITE.get());
        }
    }
}
