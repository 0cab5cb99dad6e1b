/*
 * Queues every item of the mod on one deferred item register under the "great_storage" namespace,
 * and each public static field holds a lazy handle to one entry. Block items go through the two
 * block helpers, which name the item after its block's registry path and wrap the block in a plain
 * BlockItem. All other items are registered with an explicit string name and a factory that builds
 * the item class with its stack limit and, where needed, its capacity supplier, part type, upgrade
 * type, tier or armour data. No factory runs while the fields are initialised: each runs only once
 * the register is attached to the mod event bus and the item registry event fires, and a handle's
 * get() works only after that. The block item factories call get() on block handles, so the blocks
 * they name must already be registered by then.
 */
package net.solvetro.greatstorage.init;

import net.solvetro.greatstorage.api.cable.CablePartType;
import net.solvetro.greatstorage.config.GreatStorageConfig;
import net.solvetro.greatstorage.item.BlankPatternItem;
import net.solvetro.greatstorage.item.CableFacadeItem;
import net.solvetro.greatstorage.item.CablePartItem;
import net.solvetro.greatstorage.item.CraftingPatternItem;
import net.solvetro.greatstorage.item.DimensionCardItem;
import net.solvetro.greatstorage.item.DirectionalPatternItem;
import net.solvetro.greatstorage.item.FacadeCutterItem;
import net.solvetro.greatstorage.item.FilterPhantomItem;
import net.solvetro.greatstorage.item.FluidDiskItem;
import net.solvetro.greatstorage.item.InfiniteRangeCardItem;
import net.solvetro.greatstorage.item.LinkingCardItem;
import net.solvetro.greatstorage.item.ProcessPatternItem;
import net.solvetro.greatstorage.item.RangeUpgradeItem;
import net.solvetro.greatstorage.item.ResoniteTier;
import net.solvetro.greatstorage.item.SecurityCardItem;
import net.solvetro.greatstorage.item.StorageDiskItem;
import net.solvetro.greatstorage.item.UniversalWirelessTerminalItem;
import net.solvetro.greatstorage.item.UpgradeItem;
import net.solvetro.greatstorage.item.WirelessCraftingTerminalItem;
import net.solvetro.greatstorage.item.WirelessFluidTerminalItem;
import net.solvetro.greatstorage.item.WirelessTerminalItem;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.AxeItem;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.PickaxeItem;
import net.minecraft.world.item.ShovelItem;
import net.minecraft.world.item.SwordItem;
import net.minecraft.world.level.block.Block;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredItem;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Touching any static member, such as REGISTRY, initialises the class, which runs every field
 * initialiser below in source order and so queues every entry at once. Static fields are
 * initialised top to bottom, so REGISTRY must stay above the first field that uses it; if it were
 * declared lower, block() and register() would run against a null register and throw.
 */
public class GreatStorageModItems {
    /**
     * Each name registered here becomes an ID of the form great_storage:<name>, so "linking_card"
     * becomes great_storage:linking_card. Registering the same name twice makes the register
     * throw, so names must stay unique across the block helpers and the explicit calls.
     */
    public static final DeferredRegister.Items REGISTRY = DeferredRegister.createItems("great_storage");

    /**
     * Shorthand that gives the block item fresh default properties, which leave the stack limit at
     * the default of 64.
     */
    public static DeferredItem<Item> block(DeferredHolder<Block, ? extends Block> block) {
        return block(block, new Item.Properties());
    }

    /**
     * The item name is the path of the block's ID alone, so a block with the ID
     * great_storage:terminal yields the item name terminal and the item ID great_storage:terminal.
     * The namespace is dropped, so item and block IDs match only for blocks in this mod's
     * namespace. block.get() sits inside the factory because the block object exists only once its
     * own registration has run; the captured properties object is handed to the BlockItem at that
     * point.
     */
    public static DeferredItem<Item> block(DeferredHolder<Block, ? extends Block> block, Item.Properties properties) {
        return REGISTRY.register(block.getId().getPath(), () -> new BlockItem(block.get(), properties));
    }

    // 控制器和线缆
    public static final DeferredItem<Item> CONTROLLER = block(GreatStorageModBlocks.CONTROLLER);
    /**
     * Like every field made through block(), this yields a plain BlockItem, which only places its
     * block; any further behaviour comes from the block.
     */
    public static final DeferredItem<Item> CABLE = block(GreatStorageModBlocks.CABLE);

    // 功能方块
    public static final DeferredItem<Item> TERMINAL = block(GreatStorageModBlocks.TERMINAL);
    /**
     * The creative controller gets the same plain block item as the normal controller, and nothing
     * in this file sets the two items apart.
     */
    public static final DeferredItem<Item> CREATIVE_CONTROLLER = block(GreatStorageModBlocks.CREATIVE_CONTROLLER);
    public static final DeferredItem<Item> CRAFTING_TERMINAL = block(GreatStorageModBlocks.CRAFTING_TERMINAL);
    public static final DeferredItem<Item> INVENTORY_CONNECTOR = block(GreatStorageModBlocks.INVENTORY_CONNECTOR);

    // 无线传输
    public static final DeferredItem<Item> NETWORK_TRANSMITTER = block(GreatStorageModBlocks.NETWORK_TRANSMITTER);
    public static final DeferredItem<Item> NETWORK_RECEIVER = block(GreatStorageModBlocks.NETWORK_RECEIVER);
    /**
     * stacksTo(1) caps the stack at one, so each wireless terminal occupies its own slot and any
     * data stored on a stack belongs to a single terminal.
     */
    public static final DeferredItem<Item> WIRELESS_TERMINAL = REGISTRY.register("wireless_terminal",
        () -> new WirelessTerminalItem(new Item.Properties().stacksTo(1)));
    /**
     * The crafting, fluid and universal variants below repeat the same one-per-stack setting and
     * differ only in the class that is constructed.
     */
    public static final DeferredItem<Item> WIRELESS_CRAFTING_TERMINAL = REGISTRY.register("wireless_crafting_terminal",
        () -> new WirelessCraftingTerminalItem(new Item.Properties().stacksTo(1)));
    public static final DeferredItem<Item> WIRELESS_FLUID_TERMINAL = REGISTRY.register("wireless_fluid_terminal",
        () -> new WirelessFluidTerminalItem(new Item.Properties().stacksTo(1)));
    public static final DeferredItem<Item> UNIVERSAL_WIRELESS_TERMINAL = REGISTRY.register("universal_wireless_terminal",
        () -> new UniversalWirelessTerminalItem(new Item.Properties().stacksTo(1)));
    /**
     * Default properties let range upgrades stack to 64, unlike the linking card below, which is
     * capped at one.
     */
    public static final DeferredItem<Item> RANGE_UPGRADE = REGISTRY.register("range_upgrade",
        () -> new RangeUpgradeItem(new Item.Properties()));
    public static final DeferredItem<Item> LINKING_CARD = REGISTRY.register("linking_card",
        () -> new LinkingCardItem(new Item.Properties().stacksTo(1)));
    /**
     * The infinite-range card and the dimension card also keep the default stack limit.
     */
    public static final DeferredItem<Item> INFINITE_RANGE_CARD = REGISTRY.register("infinite_range_card",
        () -> new InfiniteRangeCardItem(new Item.Properties()));
    public static final DeferredItem<Item> DIMENSION_CARD = REGISTRY.register("dimension_card",
        () -> new DimensionCardItem(new Item.Properties()));

    // 存储磁盘
    public static final DeferredItem<Item> STORAGE_DISK_1K = REGISTRY.register("storage_disk_1k",
        () -> new StorageDiskItem(new Item.Properties().stacksTo(1), GreatStorageConfig.itemDisk1kCapacity::get));
    /**
     * Capacity is passed as a method reference rather than a number. The receiver
     * itemDisk4kCapacity is evaluated when the factory runs and must be non-null then. get() runs
     * only when StorageDiskItem invokes the reference, so the number is whatever the config holds
     * at that moment, not at registration.
     */
    public static final DeferredItem<Item> STORAGE_DISK_4K = REGISTRY.register("storage_disk_4k",
        () -> new StorageDiskItem(new Item.Properties().stacksTo(1), GreatStorageConfig.itemDisk4kCapacity::get));
    public static final DeferredItem<Item> STORAGE_DISK_16K = REGISTRY.register("storage_disk_16k",
        () -> new StorageDiskItem(new Item.Properties().stacksTo(1), GreatStorageConfig.itemDisk16kCapacity::get));
    public static final DeferredItem<Item> STORAGE_DISK_64K = REGISTRY.register("storage_disk_64k",
        () -> new StorageDiskItem(new Item.Properties().stacksTo(1), GreatStorageConfig.itemDisk64kCapacity::get));
    
    // 流体终端
    public static final DeferredItem<Item> FLUID_TERMINAL = block(GreatStorageModBlocks.FLUID_TERMINAL);
    
    // 流体磁盘
    public static final DeferredItem<Item> FLUID_DISK_64B = REGISTRY.register("fluid_disk_64b",
        () -> new FluidDiskItem(new Item.Properties().stacksTo(1), GreatStorageConfig.fluidDisk64bCapacity::get));
    /**
     * Fluid disks follow the same pattern as item disks: one disk per stack, and a capacity read
     * through that tier's own config reference.
     */
    public static final DeferredItem<Item> FLUID_DISK_256B = REGISTRY.register("fluid_disk_256b",
        () -> new FluidDiskItem(new Item.Properties().stacksTo(1), GreatStorageConfig.fluidDisk256bCapacity::get));
    public static final DeferredItem<Item> FLUID_DISK_1024B = REGISTRY.register("fluid_disk_1024b",
        () -> new FluidDiskItem(new Item.Properties().stacksTo(1), GreatStorageConfig.fluidDisk1024bCapacity::get));
    public static final DeferredItem<Item> FLUID_DISK_4096B = REGISTRY.register("fluid_disk_4096b",
        () -> new FluidDiskItem(new Item.Properties().stacksTo(1), GreatStorageConfig.fluidDisk4096bCapacity::get));

    // 线缆零件 (Part 模式)
    public static final DeferredItem<Item> TERMINAL_PART = REGISTRY.register("terminal_part",
        () -> new CablePartItem(CablePartType.TERMINAL, new Item.Properties()));
    /**
     * Every cable part item is a CablePartItem that differs only in the CablePartType it is given,
     * and each keeps the default stack limit of 64.
     */
    public static final DeferredItem<Item> IMPORTER_PART = REGISTRY.register("importer_part",
        () -> new CablePartItem(CablePartType.IMPORTER, new Item.Properties()));
    public static final DeferredItem<Item> EXPORTER_PART = REGISTRY.register("exporter_part",
        () -> new CablePartItem(CablePartType.EXPORTER, new Item.Properties()));
    public static final DeferredItem<Item> EXTERNAL_STORAGE_PART = REGISTRY.register("external_storage_part",
        () -> new CablePartItem(CablePartType.EXTERNAL_STORAGE, new Item.Properties()));
    public static final DeferredItem<Item> CRAFTING_TERMINAL_PART = REGISTRY.register("crafting_terminal_part",
        () -> new CablePartItem(CablePartType.CRAFTING_TERMINAL, new Item.Properties()));
    public static final DeferredItem<Item> WIRELESS_TRANSMITTER_PART = REGISTRY.register("wireless_transmitter_part",
        () -> new CablePartItem(CablePartType.WIRELESS_TRANSMITTER, new Item.Properties()));

    // 升级卡
    public static final DeferredItem<Item> SPEED_UPGRADE = REGISTRY.register("speed_upgrade",
        () -> new UpgradeItem(UpgradeItem.Type.SPEED, new Item.Properties()));
    /**
     * Upgrade cards share UpgradeItem and are told apart only by UpgradeItem.Type; all of them
     * stack to the default 64.
     */
    public static final DeferredItem<Item> STACK_UPGRADE = REGISTRY.register("stack_upgrade",
        () -> new UpgradeItem(UpgradeItem.Type.STACK, new Item.Properties()));
    public static final DeferredItem<Item> BULK_EXPORT_UPGRADE = REGISTRY.register("bulk_export_upgrade",
        () -> new UpgradeItem(UpgradeItem.Type.BULK_EXPORT, new Item.Properties()));
    public static final DeferredItem<Item> CAPACITY_UPGRADE = REGISTRY.register("capacity_upgrade",
        () -> new UpgradeItem(UpgradeItem.Type.CAPACITY, new Item.Properties()));
    public static final DeferredItem<Item> TRANSFER_RATE_UPGRADE = REGISTRY.register("transfer_rate_upgrade",
        () -> new UpgradeItem(UpgradeItem.Type.TRANSFER_RATE, new Item.Properties()));
    public static final DeferredItem<Item> KEEP_IN_STOCK_UPGRADE = REGISTRY.register("keep_in_stock_upgrade",
        () -> new UpgradeItem(UpgradeItem.Type.KEEP_IN_STOCK, new Item.Properties()));
    public static final DeferredItem<Item> CRAFTING_UPGRADE = REGISTRY.register("crafting_upgrade",
        () -> new UpgradeItem(UpgradeItem.Type.CRAFTING, new Item.Properties()));

    // 样板系统
    public static final DeferredItem<Item> PATTERN_ENCODER = block(GreatStorageModBlocks.PATTERN_ENCODER);
    /**
     * The pattern encoder and pattern provider are plain block items, so their behaviour lies
     * entirely in their blocks.
     */
    public static final DeferredItem<Item> PATTERN_PROVIDER = block(GreatStorageModBlocks.PATTERN_PROVIDER);
    
    // 合成 CPU
    public static final DeferredItem<Item> CRAFTING_CPU = block(GreatStorageModBlocks.CRAFTING_CPU);
    /**
     * The crafting monitor is another plain block item, grouped with the crafting CPU.
     */
    public static final DeferredItem<Item> CRAFTING_MONITOR = block(GreatStorageModBlocks.CRAFTING_MONITOR);
    /**
     * The blank pattern stacks normally, whereas the encoded crafting, processing and directional
     * patterns are each capped at one per stack.
     */
    public static final DeferredItem<Item> BLANK_PATTERN = REGISTRY.register("blank_pattern",
        () -> new BlankPatternItem(new Item.Properties()));
    public static final DeferredItem<Item> CRAFTING_PATTERN = REGISTRY.register("crafting_pattern",
        () -> new CraftingPatternItem(new Item.Properties().stacksTo(1)));
    public static final DeferredItem<Item> PROCESS_PATTERN = REGISTRY.register("process_pattern",
        () -> new ProcessPatternItem(new Item.Properties().stacksTo(1)));
    
    // 万用驱动器
    public static final DeferredItem<Item> UNIVERSAL_DRIVE = block(GreatStorageModBlocks.UNIVERSAL_DRIVE);
    
    // 过滤幻影
    public static final DeferredItem<Item> FILTER_PHANTOM = REGISTRY.register("filter_phantom",
        () -> new FilterPhantomItem(new Item.Properties().stacksTo(1)));
    
    // 高级样板
    public static final DeferredItem<Item> ADVANCED_PATTERN_PROVIDER = block(GreatStorageModBlocks.ADVANCED_PATTERN_PROVIDER);
    public static final DeferredItem<Item> ELITE_PATTERN_PROVIDER = block(GreatStorageModBlocks.ELITE_PATTERN_PROVIDER);
    public static final DeferredItem<Item> ADVANCED_PATTERN_ENCODER = block(GreatStorageModBlocks.ADVANCED_PATTERN_ENCODER);
    /**
     * Directional patterns take the same one-per-stack limit as the other encoded patterns.
     */
    public static final DeferredItem<Item> DIRECTIONAL_PATTERN = REGISTRY.register("directional_pattern",
        () -> new DirectionalPatternItem(new Item.Properties().stacksTo(1)));
    /**
     * The advanced, enhanced and elite provider parts reuse CablePartItem, and the part type
     * passed in is the only difference between them.
     */
    public static final DeferredItem<Item> ADVANCED_PROVIDER_PART = REGISTRY.register("advanced_provider_part",
        () -> new CablePartItem(CablePartType.ADVANCED_PROVIDER, new Item.Properties()));
    public static final DeferredItem<Item> ENHANCED_PROVIDER_PART = REGISTRY.register("enhanced_provider_part",
        () -> new CablePartItem(CablePartType.ENHANCED_PROVIDER, new Item.Properties()));
    public static final DeferredItem<Item> ELITE_PROVIDER_PART = REGISTRY.register("elite_provider_part",
        () -> new CablePartItem(CablePartType.ELITE_PROVIDER, new Item.Properties()));
    
    // 高级合成 CPU
    public static final DeferredItem<Item> ADVANCED_CRAFTING_CPU = block(GreatStorageModBlocks.ADVANCED_CRAFTING_CPU);
    public static final DeferredItem<Item> ELITE_CRAFTING_CPU = block(GreatStorageModBlocks.ELITE_CRAFTING_CPU);
    
    // 安全系统
    public static final DeferredItem<Item> SECURITY_MANAGER = block(GreatStorageModBlocks.SECURITY_MANAGER);
    /**
     * The security card is capped at one per stack, so each card sits in its own slot.
     */
    public static final DeferredItem<Item> SECURITY_CARD = REGISTRY.register("security_card",
        () -> new SecurityCardItem(new Item.Properties().stacksTo(1)));
    
    // Resonite 升级系统
    public static final DeferredItem<Item> RESONITE_ORE = block(GreatStorageModBlocks.RESONITE_ORE);
    public static final DeferredItem<Item> DEEPSLATE_RESONITE_ORE = block(GreatStorageModBlocks.DEEPSLATE_RESONITE_ORE);
    public static final DeferredItem<Item> RESONITE_BLOCK = block(GreatStorageModBlocks.RESONITE_BLOCK);
    public static final DeferredItem<Item> RAW_RESONITE_BLOCK = block(GreatStorageModBlocks.RAW_RESONITE_BLOCK);
    /**
     * The raw and refined resonite materials are bare Item instances with default properties, with
     * no behaviour beyond stacking to 64.
     */
    public static final DeferredItem<Item> RAW_RESONITE = REGISTRY.register("raw_resonite",
        () -> new Item(new Item.Properties()));
    public static final DeferredItem<Item> RESONITE_INGOT = REGISTRY.register("resonite_ingot",
        () -> new Item(new Item.Properties()));
    public static final DeferredItem<Item> RESONITE_NUGGET = REGISTRY.register("resonite_nugget",
        () -> new Item(new Item.Properties()));
    public static final DeferredItem<Item> RESONITE_DUST = REGISTRY.register("resonite_dust",
        () -> new Item(new Item.Properties()));
    public static final DeferredItem<Item> RESONITE_SEED = REGISTRY.register("resonite_seed",
        () -> new Item(new Item.Properties()));
    public static final DeferredItem<Item> RAW_SYNTHETIC_RESONITE = REGISTRY.register("raw_synthetic_resonite",
        () -> new Item(new Item.Properties()));
    public static final DeferredItem<Item> RESONITE_CRYSTAL = REGISTRY.register("resonite_crystal",
        () -> new Item(new Item.Properties()));
    public static final DeferredItem<Item> IGNE_CRYSTAL = REGISTRY.register("igne_crystal",
        () -> new Item(new Item.Properties()));
    public static final DeferredItem<Item> GLACIAL_CRYSTAL = REGISTRY.register("glacial_crystal",
        () -> new Item(new Item.Properties()));
    public static final DeferredItem<Item> RESONANT_CRYSTAL = REGISTRY.register("resonant_crystal",
        () -> new Item(new Item.Properties()));
    /**
     * A block item placed among the plain crafting materials; it is built through block() like the
     * other block items.
     */
    public static final DeferredItem<Item> CRYSTAL_GROWTH_BASIN = block(GreatStorageModBlocks.CRYSTAL_GROWTH_BASIN);
    /**
     * The energy, storage and network cores are bare items with default properties, like the
     * resonite materials.
     */
    public static final DeferredItem<Item> ENERGY_CORE = REGISTRY.register("energy_core",
        () -> new Item(new Item.Properties()));
    public static final DeferredItem<Item> STORAGE_CORE = REGISTRY.register("storage_core",
        () -> new Item(new Item.Properties()));
    public static final DeferredItem<Item> NETWORK_CORE = REGISTRY.register("network_core",
        () -> new Item(new Item.Properties()));
    /**
     * The infuser, synthesizer and both forge parts below are plain block items.
     */
    public static final DeferredItem<Item> NETWORK_INFUSER = block(GreatStorageModBlocks.NETWORK_INFUSER);
    public static final DeferredItem<Item> RESONITE_SYNTHESIZER = block(GreatStorageModBlocks.RESONITE_SYNTHESIZER);
    public static final DeferredItem<Item> RESONANCE_FORGE_FRAME = block(GreatStorageModBlocks.RESONANCE_FORGE_FRAME);
    public static final DeferredItem<Item> RESONANCE_FORGE_CONTROLLER = block(GreatStorageModBlocks.RESONANCE_FORGE_CONTROLLER);
    
    // 存储监控
    public static final DeferredItem<Item> STORAGE_MONITOR = block(GreatStorageModBlocks.STORAGE_MONITOR);
    
    // 短边枢纽
    public static final DeferredItem<Item> RELAY = block(GreatStorageModBlocks.RELAY);
    
    // Storage System items
    public static final DeferredItem<Item> STORAGE_HOUSING = REGISTRY.register("storage_housing",
        () -> new net.minecraft.world.item.Item(new net.minecraft.world.item.Item.Properties()));

    /**
     * The fully qualified net.minecraft.world.item.Item names the same class as the imported Item,
     * so these storage parts are bare default items, just like the resonite materials.
     */
    public static final DeferredItem<Item> ITEM_STORAGE_PART_1K = REGISTRY.register("item_storage_part_1k",
        () -> new net.minecraft.world.item.Item(new net.minecraft.world.item.Item.Properties()));

    public static final DeferredItem<Item> ITEM_STORAGE_PART_4K = REGISTRY.register("item_storage_part_4k",
        () -> new net.minecraft.world.item.Item(new net.minecraft.world.item.Item.Properties()));

    public static final DeferredItem<Item> ITEM_STORAGE_PART_16K = REGISTRY.register("item_storage_part_16k",
        () -> new net.minecraft.world.item.Item(new net.minecraft.world.item.Item.Properties()));

    public static final DeferredItem<Item> ITEM_STORAGE_PART_64K = REGISTRY.register("item_storage_part_64k",
        () -> new net.minecraft.world.item.Item(new net.minecraft.world.item.Item.Properties()));

    public static final DeferredItem<Item> FLUID_STORAGE_PART_64B = REGISTRY.register("fluid_storage_part_64b",
        () -> new net.minecraft.world.item.Item(new net.minecraft.world.item.Item.Properties()));

    public static final DeferredItem<Item> FLUID_STORAGE_PART_256B = REGISTRY.register("fluid_storage_part_256b",
        () -> new net.minecraft.world.item.Item(new net.minecraft.world.item.Item.Properties()));

    public static final DeferredItem<Item> FLUID_STORAGE_PART_1024B = REGISTRY.register("fluid_storage_part_1024b",
        () -> new net.minecraft.world.item.Item(new net.minecraft.world.item.Item.Properties()));

    public static final DeferredItem<Item> FLUID_STORAGE_PART_4096B = REGISTRY.register("fluid_storage_part_4096b",
        () -> new net.minecraft.world.item.Item(new net.minecraft.world.item.Item.Properties()));

    /**
     * The crafting requester is one more plain block item, named after its block's path.
     */
    public static final DeferredItem<Item> CRAFTING_REQUESTER = block(GreatStorageModBlocks.CRAFTING_REQUESTER);

    // 共振金属工具
    public static final DeferredItem<Item> RESONITE_SWORD = REGISTRY.register("resonite_sword",
            () -> new SwordItem(ResoniteTier.INSTANCE, new Item.Properties()
                    .attributes(SwordItem.createAttributes(ResoniteTier.INSTANCE, 3, -2.4f))));

    /**
     * createAttributes adds the tier's attack damage bonus to the given value and sets the attack
     * speed as a modifier on the player's base of 4.0. The pickaxe's -2.8 gives 1.2 attacks per
     * second. The sword above, with 3 and -2.4, deals 1 + 3 + the tier bonus and attacks 1.6 times
     * per second.
     */
    public static final DeferredItem<Item> RESONITE_PICKAXE = REGISTRY.register("resonite_pickaxe",
            () -> new PickaxeItem(ResoniteTier.INSTANCE, new Item.Properties()
                    .attributes(PickaxeItem.createAttributes(ResoniteTier.INSTANCE, 1.0F, -2.8f))));

    /**
     * Axe: 1 + 5.0 + the tier bonus in damage, and -3.0 on a base of 4.0 leaves 1.0 attack per
     * second.
     */
    public static final DeferredItem<Item> RESONITE_AXE = REGISTRY.register("resonite_axe",
            () -> new AxeItem(ResoniteTier.INSTANCE, new Item.Properties()
                    .attributes(AxeItem.createAttributes(ResoniteTier.INSTANCE, 5.0F, -3.0f))));

    /**
     * Shovel: 1 + 1.5 + the tier bonus in damage, at the same 1.0 attack per second as the axe.
     */
    public static final DeferredItem<Item> RESONITE_SHOVEL = REGISTRY.register("resonite_shovel",
            () -> new ShovelItem(ResoniteTier.INSTANCE, new Item.Properties()
                    .attributes(ShovelItem.createAttributes(ResoniteTier.INSTANCE, 1.5F, -3.0f))));

    // 共振金属盔甲
    public static final DeferredItem<Item> RESONITE_HELMET = REGISTRY.register("resonite_helmet",
            () -> new ArmorItem(GreatStorageModArmorMaterials.RESONITE, ArmorItem.Type.HELMET,
                    new Item.Properties().durability(ArmorItem.Type.HELMET.getDurability(37))));

    /**
     * Every armour piece passes the same factor of 37 to its type's getDurability, which
     * multiplies it by that type's base value. The chestplate gets 16 × 37 = 592 uses, and the
     * helmet above gets 11 × 37 = 407.
     */
    public static final DeferredItem<Item> RESONITE_CHESTPLATE = REGISTRY.register("resonite_chestplate",
            () -> new ArmorItem(GreatStorageModArmorMaterials.RESONITE, ArmorItem.Type.CHESTPLATE,
                    new Item.Properties().durability(ArmorItem.Type.CHESTPLATE.getDurability(37))));

    /**
     * Leggings: 15 × 37 = 555 uses. Defence and the other armour stats come from
     * GreatStorageModArmorMaterials.RESONITE, not from these properties.
     */
    public static final DeferredItem<Item> RESONITE_LEGGINGS = REGISTRY.register("resonite_leggings",
            () -> new ArmorItem(GreatStorageModArmorMaterials.RESONITE, ArmorItem.Type.LEGGINGS,
                    new Item.Properties().durability(ArmorItem.Type.LEGGINGS.getDurability(37))));

    /**
     * Boots: 13 × 37 = 481 uses, the lowest of the four pieces.
     */
    public static final DeferredItem<Item> RESONITE_BOOTS = REGISTRY.register("resonite_boots",
            () -> new ArmorItem(GreatStorageModArmorMaterials.RESONITE, ArmorItem.Type.BOOTS,
                    new Item.Properties().durability(ArmorItem.Type.BOOTS.getDurability(37))));

    // Cable facade items
    public static final DeferredItem<Item> FACADE_CUTTER = REGISTRY.register("facade_cutter",
        () -> new FacadeCutterItem(new Item.Properties().stacksTo(1)));
    /**
     * Facades keep the default stack limit of 64, while the facade cutter above is capped at one
     * per stack.
     */
    public static final DeferredItem<Item> CABLE_FACADE = REGISTRY.register("cable_facade",
        () -> new CableFacadeItem(new Item.Properties()));
}
