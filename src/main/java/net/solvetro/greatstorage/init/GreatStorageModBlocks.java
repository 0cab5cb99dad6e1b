/*
 * Declares the mod's blocks through a NeoForge deferred register bound to the great_storage
 * namespace. Each public field is a holder made by REGISTRY.register from a registry name and a
 * supplier, so no block object is built when this class loads; the suppliers run only when the
 * register fires during block registration. Most entries pass a block class constructor reference.
 * The two resonite ores share one class, told apart by a boolean argument of false or true. The
 * resonite block and raw resonite block are plain Block instances configured inline. A holder's
 * block is not bound until that registration has run.
 */
package net.solvetro.greatstorage.init;

import net.solvetro.greatstorage.block.AdvancedCraftingCPUBlock;
import net.solvetro.greatstorage.block.AdvancedPatternEncoderBlock;
import net.solvetro.greatstorage.block.AdvancedPatternProviderBlock;
import net.solvetro.greatstorage.block.CableBlock;
import net.solvetro.greatstorage.block.ControllerBlock;
import net.solvetro.greatstorage.block.CraftingCPUBlock;
import net.solvetro.greatstorage.block.CraftingMonitorBlock;
import net.solvetro.greatstorage.block.CraftingRequesterBlock;
import net.solvetro.greatstorage.block.CraftingTerminalBlock;
import net.solvetro.greatstorage.block.CreativeControllerBlock;
import net.solvetro.greatstorage.block.CrystalGrowthBasinBlock;
import net.solvetro.greatstorage.block.EliteCraftingCPUBlock;
import net.solvetro.greatstorage.block.ElitePatternProviderBlock;
import net.solvetro.greatstorage.block.FluidTerminalBlock;
import net.solvetro.greatstorage.block.InventoryConnectorBlock;
import net.solvetro.greatstorage.block.NetworkInfuserBlock;
import net.solvetro.greatstorage.block.NetworkReceiverBlock;
import net.solvetro.greatstorage.block.NetworkTransmitterBlock;
import net.solvetro.greatstorage.block.PatternEncoderBlock;
import net.solvetro.greatstorage.block.PatternProviderBlock;
import net.solvetro.greatstorage.block.RelayBlock;
import net.solvetro.greatstorage.block.ResonanceForgeControllerBlock;
import net.solvetro.greatstorage.block.ResonanceForgeFrameBlock;
import net.solvetro.greatstorage.block.ResoniteOreBlock;
import net.solvetro.greatstorage.block.ResoniteSynthesizerBlock;
import net.solvetro.greatstorage.block.SecurityManagerBlock;
import net.solvetro.greatstorage.block.StorageMonitorBlock;
import net.solvetro.greatstorage.block.TerminalBlock;
import net.solvetro.greatstorage.block.UniversalDriveBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.MapColor;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Holds only static state, and Java runs static initializers from top to bottom. REGISTRY is
 * declared before the holders because every holder initializer below registers into it. Each name
 * passed to register becomes a registry path under the namespace. Two entries with the same name
 * would clash, and renaming one changes that block's registry identifier. The holders are all
 * typed DeferredHolder<Block, Block>, so callers see a plain Block and must cast to reach subclass
 * methods.
 */
public class GreatStorageModBlocks {

    /**
     * DeferredRegister.createBlocks returns a Blocks register whose entries are typed as Block. It
     * collects the suppliers listed below and adds them to the block registry only after the
     * register itself has been attached to the mod event bus, so every holder here depends on that
     * step. For example, RESONITE_BLOCK's supplier builds a block with hardness 5.0 and blast
     * resistance 6.0, metal sounds, cyan map colour, a required correct tool for drops, and a
     * light level lambda that returns 4 for every state. RAW_RESONITE_BLOCK keeps the same
     * strength but uses stone sounds and sets no light level.
     */
    public static final DeferredRegister.Blocks REGISTRY = DeferredRegister.createBlocks("great_storage");

    // ========== 核心功能 ==========

    /**
     * 控制器 - 网络的主要枢纽
     * <p>
     * 网络的中心方块，管理所有连接的设备
     */
    public static final DeferredHolder<Block, Block> CONTROLLER = REGISTRY.register("controller", ControllerBlock::new);

    /**
     * 线缆 - 连接网络设备
     * <p>
     * 用于在设备间传输数据的连接线
     */
    public static final DeferredHolder<Block, Block> CABLE = REGISTRY.register("cable", CableBlock::new);

    /**
     * 终端机 - 物品管理界面
     * <p>
     * 用于存取和管理网络中的物品
     */
    public static final DeferredHolder<Block, Block> TERMINAL = REGISTRY.register("terminal", TerminalBlock::new);

    /**
     * 创造模式控制器
     */
    public static final DeferredHolder<Block, Block> CREATIVE_CONTROLLER = REGISTRY.register("creative_controller", CreativeControllerBlock::new);

    // ========== 终端机类 ==========

    /**
     * 制作终端机
     *
     * <p>
     * 用于从网络中的物品进行合成
     */
    public static final DeferredHolder<Block, Block> CRAFTING_TERMINAL = REGISTRY.register("crafting_terminal", CraftingTerminalBlock::new);

    /**
     * 连接器
     * <p>
     * 连接外部存储设备
     */
    public static final DeferredHolder<Block, Block> INVENTORY_CONNECTOR = REGISTRY.register("inventory_connector", InventoryConnectorBlock::new);

    /**
     * 网络传送器
     *
     * <p>
     * 发送网络数据到另一个接收器
     */
    public static final DeferredHolder<Block, Block> NETWORK_TRANSMITTER = REGISTRY.register("network_transmitter", NetworkTransmitterBlock::new);

    /**
     * 网络接收器
     *
     * <p>
     * 接收来自其他网络的数据
     */
    public static final DeferredHolder<Block, Block> NETWORK_RECEIVER = REGISTRY.register("network_receiver", NetworkReceiverBlock::new);

    // ========== 流体终端 ==========

    /**
     * 流体终端
     * <p>
     * 用于存取和管理网络中的流体物质
     */
    public static final DeferredHolder<Block, Block> FLUID_TERMINAL = REGISTRY.register("fluid_terminal", FluidTerminalBlock::new);

    // ========== 制作系统 ==========

    /**
     * 样板编码器
     * <p>
     * 用于创建和编辑制作样板
     */
    public static final DeferredHolder<Block, Block> PATTERN_ENCODER = REGISTRY.register("pattern_encoder", PatternEncoderBlock::new);

    /**
     * 样板供应器
     */
    public static final DeferredHolder<Block, Block> PATTERN_PROVIDER = REGISTRY.register("pattern_provider", PatternProviderBlock::new);

    /**
     * 制作处理单元
     * <p>
     * 用于执行制作任务
     */
    public static final DeferredHolder<Block, Block> CRAFTING_CPU = REGISTRY.register("crafting_cpu", CraftingCPUBlock::new);

    /**
     * 制作监控器
     */
    public static final DeferredHolder<Block, Block> CRAFTING_MONITOR = REGISTRY.register("crafting_monitor", CraftingMonitorBlock::new);

    /**
     * 物品驱动器
     * <p>
     * 物品存储设备
     */
    public static final DeferredHolder<Block, Block> UNIVERSAL_DRIVE = REGISTRY.register("universal_drive", UniversalDriveBlock::new);

    /**
     * 高级样板编辑器
     */
    public static final DeferredHolder<Block, Block> ADVANCED_PATTERN_ENCODER = REGISTRY.register("advanced_pattern_encoder", AdvancedPatternEncoderBlock::new);

    /**
     * 高级样板供应器
     */
    public static final DeferredHolder<Block, Block> ADVANCED_PATTERN_PROVIDER = REGISTRY.register("advanced_pattern_provider", AdvancedPatternProviderBlock::new);

    /**
     * 顶级样板供应器
     */
    public static final DeferredHolder<Block, Block> ELITE_PATTERN_PROVIDER = REGISTRY.register("elite_pattern_provider", ElitePatternProviderBlock::new);

    /**
     * 高级制作处理单元
     */
    public static final DeferredHolder<Block, Block> ADVANCED_CRAFTING_CPU = REGISTRY.register("advanced_crafting_cpu", AdvancedCraftingCPUBlock::new);

    /**
     * 顶级制作处理单元
     */
    public static final DeferredHolder<Block, Block> ELITE_CRAFTING_CPU = REGISTRY.register("elite_crafting_cpu", EliteCraftingCPUBlock::new);

    /**
     * 安全管理器
     */
    public static final DeferredHolder<Block, Block> SECURITY_MANAGER = REGISTRY.register("security_manager", SecurityManagerBlock::new);

    // ========== 共鸣晶体系列 ==========

    /**
     * 共鸣石矿石 - 主世界版本
     */
    public static final DeferredHolder<Block, Block> RESONITE_ORE = REGISTRY.register("resonite_ore",
            () -> new ResoniteOreBlock(false));

    /**
     * 深层共鸣石矿石 - 深板岩版本
     */
    public static final DeferredHolder<Block, Block> DEEPSLATE_RESONITE_ORE = REGISTRY.register("deepslate_resonite_ore",
            () -> new ResoniteOreBlock(true));

    /**
     * 共鸣石块
     * 发出亮度为4的光
     */
    public static final DeferredHolder<Block, Block> RESONITE_BLOCK = REGISTRY.register("resonite_block",
            () -> new Block(BlockBehaviour.Properties.of()
                    .mapColor(MapColor.COLOR_CYAN)
                    .requiresCorrectToolForDrops()
                    .strength(5.0f, 6.0f)
                    .sound(SoundType.METAL)
                    .lightLevel(state -> 4)));

    /**
     * 原始共鸣石块
     */
    public static final DeferredHolder<Block, Block> RAW_RESONITE_BLOCK = REGISTRY.register("raw_resonite_block",
            () -> new Block(BlockBehaviour.Properties.of()
                    .mapColor(MapColor.COLOR_CYAN)
                    .requiresCorrectToolForDrops()
                    .strength(5.0f, 6.0f)
                    .sound(SoundType.STONE)));

    /**
     * 共鸣晶体生长池
     */
    public static final DeferredHolder<Block, Block> CRYSTAL_GROWTH_BASIN = REGISTRY.register("crystal_growth_basin",
            CrystalGrowthBasinBlock::new);

    /**
     * 网络注入终端
     */
    public static final DeferredHolder<Block, Block> NETWORK_INFUSER = REGISTRY.register("network_infuser",
            NetworkInfuserBlock::new);

    /**
     * 共鸣石合成器
     */
    public static final DeferredHolder<Block, Block> RESONITE_SYNTHESIZER = REGISTRY.register("resonite_synthesizer",
            ResoniteSynthesizerBlock::new);

    /**
     * 共鸣锻炉结构方块
     * 多方块结构外框
     */
    public static final DeferredHolder<Block, Block> RESONANCE_FORGE_FRAME = REGISTRY.register("resonance_forge_frame",
            ResonanceForgeFrameBlock::new);

    /**
     * 共鸣锻炉控制器
     * 多方块结构核心
     */
    public static final DeferredHolder<Block, Block> RESONANCE_FORGE_CONTROLLER = REGISTRY.register("resonance_forge_controller",
            ResonanceForgeControllerBlock::new);

    /**
     * 存储监控器
     */
    public static final DeferredHolder<Block, Block> STORAGE_MONITOR = REGISTRY.register("storage_monitor", StorageMonitorBlock::new);

    /**
     * 中继器
     */
    public static final DeferredHolder<Block, Block> RELAY = REGISTRY.register("relay", RelayBlock::new);

    /**
     * 制作请求器
     */
    public static final DeferredHolder<Block, Block> CRAFTING_REQUESTER = REGISTRY.register("crafting_requester", CraftingRequesterBlock::new);
}
