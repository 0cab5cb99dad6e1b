/*
 * Declares the mod's configuration schema as a NeoForge ModConfigSpec and exposes each option as a
 * public static handle for game code to read. The static initializer walks one
 * ModConfigSpec.Builder through nested push/pop sections, so each option's TOML path comes from
 * the sections open when it is defined. Each define call records a key, a default value and either
 * a numeric range, a list validator or a plain boolean, and returns the handle assigned to the
 * matching field. SPEC is built only after every section has been popped, so it holds the whole
 * tree.
 */
package net.solvetro.greatstorage.config;

import java.util.List;

import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * Only a static holder: every field is a static final handle, and the private constructor stops
 * instances from being created.
 */
public final class GreatStorageConfig {

    // --- Energy: Controller ---
    public static final ModConfigSpec.IntValue controllerBaseCapacity;
    /**
     * Energy handles are grouped to match the "energy" section and its three subsections built in
     * the static block: controller, blockEntities and cableParts.
     */
    public static final ModConfigSpec.IntValue controllerCapacityPerUpgrade;
    public static final ModConfigSpec.IntValue controllerBaseTransferRate;
    public static final ModConfigSpec.IntValue controllerTransferPerUpgrade;
    public static final ModConfigSpec.IntValue controllerUpgradeSlots;
    public static final ModConfigSpec.IntValue controllerEnergyUsage;
    // --- Energy: Block Entities ---
    public static final ModConfigSpec.IntValue terminalEnergy;
    public static final ModConfigSpec.IntValue craftingTerminalEnergy;
    public static final ModConfigSpec.IntValue fluidTerminalEnergy;
    public static final ModConfigSpec.IntValue inventoryConnectorEnergy;
    public static final ModConfigSpec.IntValue craftingMonitorEnergy;
    public static final ModConfigSpec.IntValue networkTransmitterEnergy;
    public static final ModConfigSpec.IntValue networkReceiverEnergy;
    public static final ModConfigSpec.IntValue patternEncoderEnergy;
    public static final ModConfigSpec.IntValue patternProviderEnergy;
    public static final ModConfigSpec.IntValue advancedPatternProviderEnergy;
    public static final ModConfigSpec.IntValue elitePatternProviderEnergy;
    public static final ModConfigSpec.IntValue craftingCpuEnergy;
    public static final ModConfigSpec.IntValue advancedCraftingCpuEnergy;
    public static final ModConfigSpec.IntValue eliteCraftingCpuEnergy;
    /**
     * Read on its own, not tied to one CPU tier; the CPU tier fields above give only each tier's
     * base draw.
     */
    public static final ModConfigSpec.IntValue cpuEnergyPerUpgrade;
    public static final ModConfigSpec.IntValue universalDriveEnergy;
    public static final ModConfigSpec.IntValue advancedPatternEncoderEnergy;
    public static final ModConfigSpec.IntValue networkInfuserEnergy;
    public static final ModConfigSpec.IntValue resonanceForgeEnergy;
    public static final ModConfigSpec.IntValue schematicInterfaceEnergy;
    // --- Energy: Cable Parts ---
    public static final ModConfigSpec.IntValue cableBaseEnergy;
    public static final ModConfigSpec.IntValue terminalPartEnergy;
    public static final ModConfigSpec.IntValue craftingTerminalPartEnergy;
    public static final ModConfigSpec.IntValue externalStoragePartEnergy;
    public static final ModConfigSpec.IntValue wirelessTransmitterPartBaseEnergy;
    public static final ModConfigSpec.IntValue wirelessTransmitterPartEnergyPerUpgrade;
    public static final ModConfigSpec.IntValue importerBaseEnergy;
    public static final ModConfigSpec.IntValue importerEnergyPerUpgrade;
    public static final ModConfigSpec.IntValue exporterBaseEnergy;
    public static final ModConfigSpec.IntValue exporterEnergyPerUpgrade;
    public static final ModConfigSpec.IntValue advancedProviderPartEnergy;
    public static final ModConfigSpec.IntValue enhancedProviderPartEnergy;
    public static final ModConfigSpec.IntValue eliteProviderPartEnergy;
    // --- I/O ---
    public static final ModConfigSpec.IntValue importerBaseTickInterval;
    public static final ModConfigSpec.IntValue importerItemsPerOp;
    public static final ModConfigSpec.IntValue importerItemsPerOpStack;
    public static final ModConfigSpec.IntValue importerMbPerOp;
    public static final ModConfigSpec.IntValue importerMbPerOpStack;
    public static final ModConfigSpec.IntValue exporterBaseTickInterval;
    public static final ModConfigSpec.IntValue exporterItemsPerOp;
    public static final ModConfigSpec.IntValue exporterItemsPerOpStack;
    public static final ModConfigSpec.IntValue exporterMbPerOp;
    public static final ModConfigSpec.IntValue exporterMbPerOpStack;
    // --- Wireless ---
    public static final ModConfigSpec.IntValue networkTransmitterRange;
    public static final ModConfigSpec.IntValue wirelessTransmitterBaseRange;
    public static final ModConfigSpec.IntValue wirelessTransmitterRangePerUpgrade;
    public static final ModConfigSpec.IntValue wirelessTransmitterUpgradeSlots;
    // --- Storage ---
    public static final ModConfigSpec.IntValue itemDisk1kCapacity;
    public static final ModConfigSpec.IntValue itemDisk4kCapacity;
    public static final ModConfigSpec.IntValue itemDisk16kCapacity;
    public static final ModConfigSpec.IntValue itemDisk64kCapacity;
    /**
     * Fluid, chemical and source disk capacities are LongValue because their defineInRange calls
     * pass long bounds up to Long.MAX_VALUE, while item disk capacities stay IntValue with int
     * bounds.
     */
    public static final ModConfigSpec.LongValue fluidDisk64bCapacity;
    public static final ModConfigSpec.LongValue fluidDisk256bCapacity;
    public static final ModConfigSpec.LongValue fluidDisk1024bCapacity;
    public static final ModConfigSpec.LongValue fluidDisk4096bCapacity;
    public static final ModConfigSpec.LongValue chemicalDisk64bCapacity;
    public static final ModConfigSpec.LongValue chemicalDisk256bCapacity;
    public static final ModConfigSpec.LongValue chemicalDisk1024bCapacity;
    public static final ModConfigSpec.LongValue chemicalDisk4096bCapacity;
    public static final ModConfigSpec.LongValue sourceDisk10kCapacity;
    public static final ModConfigSpec.LongValue sourceDisk50kCapacity;
    public static final ModConfigSpec.LongValue sourceDisk200kCapacity;
    public static final ModConfigSpec.LongValue sourceDisk1mCapacity;
    /**
     * Lives with the storage handles, but its key is defined inside the "sourceDisks" subsection,
     * so its full path is storage.sourceDisks.sourceToFeRatio.
     */
    public static final ModConfigSpec.IntValue sourceToFeRatio;
    public static final ModConfigSpec.IntValue universalDriveSlots;
    // --- Inventory Connector ---
    public static final ModConfigSpec.IntValue inventoryConnectorMaxContainers;
    public static final ModConfigSpec.IntValue inventoryConnectorRefreshInterval;
    // --- Crafting ---
    public static final ModConfigSpec.IntValue craftingProcessingTime;
    public static final ModConfigSpec.IntValue craftingProcessTimeout;
    public static final ModConfigSpec.IntValue cpuSpeedReductionPerUpgrade;
    public static final ModConfigSpec.IntValue cpuMinProcessingTime;
    // --- Resonite Synthesizer ---
    public static final ModConfigSpec.IntValue synthesizerFePerTick;
    public static final ModConfigSpec.IntValue synthesizerCycleTicks;
    public static final ModConfigSpec.IntValue synthesizerOutputMultiplier;
    public static final ModConfigSpec.IntValue synthesizerFeBufferCapacity;
    /**
     * BooleanValue handles come from define(key, default) with no range; only true or false is
     * valid.
     */
    public static final ModConfigSpec.BooleanValue synthesizerAutoReseed;
    // --- Visual ---
    public static final ModConfigSpec.IntValue controllerLowPowerThreshold;
    // --- Compat ---
    public static final ModConfigSpec.BooleanValue enableMekanism;
    public static final ModConfigSpec.BooleanValue enableArsNouveau;
    public static final ModConfigSpec.BooleanValue enableCurios;
    // --- Blacklist ---
    public static final ModConfigSpec.ConfigValue<List<? extends String>> itemBlacklist;
    /**
     * The element type is List<? extends String> because that is the type the defineListAllowEmpty
     * call returns; each element is a string ID checked by the validator given at definition.
     */
    public static final ModConfigSpec.ConfigValue<List<? extends String>> fluidBlacklist;
    public static final ModConfigSpec.ConfigValue<List<? extends String>> tagBlacklist;

    /**
     * Assigned last in the static block, after every option has been defined on the builder, so
     * the built spec holds all of them.
     */
    public static final ModConfigSpec SPEC;

    static {
        // The builder keeps a stack of section names: push adds one, pop removes the last, and
        // each define places its key under the current stack. Pushes and pops must stay balanced,
        // or later keys land in the wrong section.
        ModConfigSpec.Builder builder = new ModConfigSpec.Builder();

        // ===== Energy =====
        builder.push("energy");

        // Opens energy.controller, so the key "baseCapacity" below resolves to
        // energy.controller.baseCapacity.
        builder.push("controller");
        // The lower bound of 1_000 means the controller always has some base capacity. A file
        // value outside [1_000, Integer.MAX_VALUE] fails the range check, and the spec puts the
        // default back in its place when it corrects the file.
        controllerBaseCapacity = builder
                .comment("Base FE capacity of the Controller block")
                .defineInRange("baseCapacity", 100_000, 1_000, Integer.MAX_VALUE);
        controllerCapacityPerUpgrade = builder
                .comment("Additional FE capacity per Capacity Upgrade")
                .defineInRange("capacityPerUpgrade", 50_000, 0, Integer.MAX_VALUE);
        // Minimum 1, unlike the per-upgrade options, which allow 0: the base rate can never be
        // zero.
        controllerBaseTransferRate = builder
                .comment("Base FE/tick transfer rate")
                .defineInRange("baseTransferRate", 1_000, 1, Integer.MAX_VALUE);
        controllerTransferPerUpgrade = builder
                .comment("Additional FE/tick per Transfer Rate Upgrade")
                .defineInRange("transferPerUpgrade", 1_000, 0, Integer.MAX_VALUE);
        // Capped at 16 slots. Setting 0 is allowed and leaves the Controller with no upgrade
        // slots.
        controllerUpgradeSlots = builder
                .comment("Number of upgrade slots in the Controller")
                .defineInRange("upgradeSlots", 4, 0, 16);
        controllerEnergyUsage = builder
                .comment("Base FE/tick consumed by the Controller")
                .defineInRange("energyUsage", 10, 0, Integer.MAX_VALUE);
        // Closes controller only; the "energy" section stays open for the next subsection.
        builder.pop();

        // Opens energy.blockEntities. Each value here is a flat FE/tick draw, with 0 as the lowest
        // allowed value, so a block can be set to draw nothing.
        builder.push("blockEntities");
        terminalEnergy = builder
                .comment("FE/tick consumed by the Terminal block")
                .defineInRange("terminal", 5, 0, Integer.MAX_VALUE);
        craftingTerminalEnergy = builder
                .comment("FE/tick consumed by the Crafting Terminal block")
                .defineInRange("craftingTerminal", 5, 0, Integer.MAX_VALUE);
        fluidTerminalEnergy = builder
                .comment("FE/tick consumed by the Fluid Terminal block")
                .defineInRange("fluidTerminal", 5, 0, Integer.MAX_VALUE);
        inventoryConnectorEnergy = builder
                .comment("FE/tick consumed by the Inventory Connector")
                .defineInRange("inventoryConnector", 8, 0, Integer.MAX_VALUE);
        craftingMonitorEnergy = builder
                .comment("FE/tick consumed by the Crafting Monitor")
                .defineInRange("craftingMonitor", 1, 0, Integer.MAX_VALUE);
        networkTransmitterEnergy = builder
                .comment("FE/tick consumed by the Network Transmitter block")
                .defineInRange("networkTransmitter", 6, 0, Integer.MAX_VALUE);
        networkReceiverEnergy = builder
                .comment("FE/tick consumed by the Network Receiver")
                .defineInRange("networkReceiver", 2, 0, Integer.MAX_VALUE);
        patternEncoderEnergy = builder
                .comment("FE/tick consumed by the Pattern Encoder")
                .defineInRange("patternEncoder", 1, 0, Integer.MAX_VALUE);
        patternProviderEnergy = builder
                .comment("FE/tick consumed by the Pattern Provider")
                .defineInRange("patternProvider", 1, 0, Integer.MAX_VALUE);
        advancedPatternProviderEnergy = builder
                .comment("FE/tick consumed by the Advanced Pattern Provider")
                .defineInRange("advancedPatternProvider", 2, 0, Integer.MAX_VALUE);
        elitePatternProviderEnergy = builder
                .comment("FE/tick consumed by the Elite Pattern Provider")
                .defineInRange("elitePatternProvider", 3, 0, Integer.MAX_VALUE);
        craftingCpuEnergy = builder
                .comment("FE/tick consumed by the Crafting CPU")
                .defineInRange("craftingCpu", 2, 0, Integer.MAX_VALUE);
        advancedCraftingCpuEnergy = builder
                .comment("FE/tick consumed by the Advanced Crafting CPU")
                .defineInRange("advancedCraftingCpu", 4, 0, Integer.MAX_VALUE);
        eliteCraftingCpuEnergy = builder
                .comment("FE/tick consumed by the Elite Crafting CPU")
                .defineInRange("eliteCraftingCpu", 8, 0, Integer.MAX_VALUE);
        cpuEnergyPerUpgrade = builder
                .comment("Additional FE/tick per upgrade installed in a Crafting CPU")
                .defineInRange("cpuEnergyPerUpgrade", 1, 0, Integer.MAX_VALUE);
        universalDriveEnergy = builder
                .comment("FE/tick consumed by the Universal Drive")
                .defineInRange("universalDrive", 10, 0, Integer.MAX_VALUE);
        advancedPatternEncoderEnergy = builder
                .comment("FE/tick consumed by the Advanced Pattern Encoder")
                .defineInRange("advancedPatternEncoder", 1, 0, Integer.MAX_VALUE);
        // The described processing cost is not set by this option; only the passive draw is.
        networkInfuserEnergy = builder
                .comment("FE/tick consumed by the Network Infuser (passive, processing cost is separate)")
                .defineInRange("networkInfuser", 5, 0, Integer.MAX_VALUE);
        resonanceForgeEnergy = builder
                .comment("FE/tick consumed by the Resonance Forge Controller (passive, processing cost is separate)")
                .defineInRange("resonanceForge", 10, 0, Integer.MAX_VALUE);
        // The key keeps the "Energy" suffix, unlike its siblings, so its path is
        // energy.blockEntities.schematicInterfaceEnergy.
        schematicInterfaceEnergy = builder
                .comment("FE/tick drawn by the Schematic Interface while connected (Create)")
                .defineInRange("schematicInterfaceEnergy", 20, 0, Integer.MAX_VALUE);
        builder.pop();

        // Opens energy.cableParts. Several parts come in base plus per-upgrade pairs; with the
        // defaults, an Importer with two upgrades is described as drawing 5 + 2 * 3 = 11 FE/tick.
        builder.push("cableParts");
        cableBaseEnergy = builder
                .comment("Base FE/tick consumed by a cable (before parts)")
                .defineInRange("cableBase", 1, 0, Integer.MAX_VALUE);
        terminalPartEnergy = builder
                .comment("FE/tick consumed by a Terminal cable part")
                .defineInRange("terminalPart", 5, 0, Integer.MAX_VALUE);
        craftingTerminalPartEnergy = builder
                .comment("FE/tick consumed by a Crafting Terminal cable part")
                .defineInRange("craftingTerminalPart", 10, 0, Integer.MAX_VALUE);
        externalStoragePartEnergy = builder
                .comment("FE/tick consumed by an External Storage cable part")
                .defineInRange("externalStoragePart", 3, 0, Integer.MAX_VALUE);
        wirelessTransmitterPartBaseEnergy = builder
                .comment("Base FE/tick consumed by a Wireless Transmitter cable part")
                .defineInRange("wirelessTransmitterPartBase", 8, 0, Integer.MAX_VALUE);
        wirelessTransmitterPartEnergyPerUpgrade = builder
                .comment("Additional FE/tick per Range Upgrade on a Wireless Transmitter cable part")
                .defineInRange("wirelessTransmitterPartPerUpgrade", 2, 0, Integer.MAX_VALUE);
        importerBaseEnergy = builder
                .comment("Base FE/tick consumed by an Importer cable part")
                .defineInRange("importerBase", 5, 0, Integer.MAX_VALUE);
        importerEnergyPerUpgrade = builder
                .comment("Additional FE/tick per upgrade on an Importer cable part")
                .defineInRange("importerPerUpgrade", 3, 0, Integer.MAX_VALUE);
        exporterBaseEnergy = builder
                .comment("Base FE/tick consumed by an Exporter cable part")
                .defineInRange("exporterBase", 5, 0, Integer.MAX_VALUE);
        exporterEnergyPerUpgrade = builder
                .comment("Additional FE/tick per upgrade on an Exporter cable part")
                .defineInRange("exporterPerUpgrade", 3, 0, Integer.MAX_VALUE);
        advancedProviderPartEnergy = builder
                .comment("FE/tick consumed by an Advanced Provider cable part")
                .defineInRange("advancedProviderPart", 5, 0, Integer.MAX_VALUE);
        enhancedProviderPartEnergy = builder
                .comment("FE/tick consumed by an Enhanced Provider cable part")
                .defineInRange("enhancedProviderPart", 8, 0, Integer.MAX_VALUE);
        eliteProviderPartEnergy = builder
                .comment("FE/tick consumed by an Elite Provider cable part")
                .defineInRange("eliteProviderPart", 12, 0, Integer.MAX_VALUE);
        // Closes cableParts.
        builder.pop();

        // Second pop in a row: it closes the outer "energy" section, so "io" below becomes a
        // top-level section and not energy.io.
        builder.pop();

        // ===== I/O =====
        builder.push("io");

        // Opens io.importer. The importer and exporter subsections reuse the same five key names;
        // the separate section paths keep them apart, for example io.importer.baseTickInterval and
        // io.exporter.baseTickInterval.
        builder.push("importer");
        // Range 1..200: the interval is never zero, and 200 ticks is the slowest allowed.
        importerBaseTickInterval = builder
                .comment("Ticks between Importer operations (reduced by Speed Upgrades)")
                .defineInRange("baseTickInterval", 10, 1, 200);
        importerItemsPerOp = builder
                .comment("Items transferred per Importer operation (no Stack Upgrade)")
                .defineInRange("itemsPerOp", 1, 1, 64);
        // The stack variant allows up to 1024 items per operation, while the plain variant is
        // capped at 64, one vanilla stack.
        importerItemsPerOpStack = builder
                .comment("Items transferred per Importer operation (with Stack Upgrade)")
                .defineInRange("itemsPerOpStack", 64, 1, 1024);
        // Fluid amounts are in mB. With the defaults, a Stack Upgrade raises a single operation
        // from 1000 to 8000 mB.
        importerMbPerOp = builder
                .comment("Fluid mB transferred per Importer operation (no Stack Upgrade)")
                .defineInRange("mbPerOp", 1000, 1, 1_000_000);
        importerMbPerOpStack = builder
                .comment("Fluid mB transferred per Importer operation (with Stack Upgrade)")
                .defineInRange("mbPerOpStack", 8000, 1, 1_000_000);
        builder.pop();

        // Mirrors the importer block with the same defaults and ranges. Changing one does not
        // change the other.
        builder.push("exporter");
        exporterBaseTickInterval = builder
                .comment("Ticks between Exporter operations (reduced by Speed Upgrades)")
                .defineInRange("baseTickInterval", 10, 1, 200);
        exporterItemsPerOp = builder
                .comment("Items transferred per Exporter operation (no Stack Upgrade)")
                .defineInRange("itemsPerOp", 1, 1, 64);
        exporterItemsPerOpStack = builder
                .comment("Items transferred per Exporter operation (with Stack Upgrade)")
                .defineInRange("itemsPerOpStack", 64, 1, 1024);
        exporterMbPerOp = builder
                .comment("Fluid mB transferred per Exporter operation (no Stack Upgrade)")
                .defineInRange("mbPerOp", 1000, 1, 1_000_000);
        exporterMbPerOpStack = builder
                .comment("Fluid mB transferred per Exporter operation (with Stack Upgrade)")
                .defineInRange("mbPerOpStack", 8000, 1, 1_000_000);
        builder.pop();

        // Closes "io"; "wireless" below is top-level and has no subsections.
        builder.pop();

        // ===== Wireless =====
        builder.push("wireless");
        // Range 1..1024 blocks, so a transmitter always has a range of at least one block.
        networkTransmitterRange = builder
                .comment("Range in blocks for the Network Transmitter block")
                .defineInRange("networkTransmitterRange", 32, 1, 1024);
        wirelessTransmitterBaseRange = builder
                .comment("Base range in blocks for the Wireless Transmitter cable part")
                .defineInRange("wirelessTransmitterBaseRange", 16, 1, 1024);
        // Up to 256 blocks per upgrade; with the defaults, four upgrades at 8 each are described
        // as extending the base 16 to 48.
        wirelessTransmitterRangePerUpgrade = builder
                .comment("Additional range per Range Upgrade on the Wireless Transmitter cable part")
                .defineInRange("wirelessTransmitterRangePerUpgrade", 8, 0, 256);
        // Capped at 16 slots, the same cap as controllerUpgradeSlots.
        wirelessTransmitterUpgradeSlots = builder
                .comment("Number of Range Upgrade slots on the Wireless Transmitter cable part")
                .defineInRange("wirelessTransmitterUpgradeSlots", 4, 0, 16);
        builder.pop();

        // ===== Storage =====
        builder.push("storage");

        // Opens storage.itemDisks. Item capacities are counts of items, each at least 1, so no
        // disk can be set to hold nothing.
        builder.push("itemDisks");
        itemDisk1kCapacity = builder
                .comment("Capacity of the 1K Item Storage Disk (in items)")
                .defineInRange("disk1k", 1024, 1, Integer.MAX_VALUE);
        itemDisk4kCapacity = builder
                .comment("Capacity of the 4K Item Storage Disk (in items)")
                .defineInRange("disk4k", 4096, 1, Integer.MAX_VALUE);
        itemDisk16kCapacity = builder
                .comment("Capacity of the 16K Item Storage Disk (in items)")
                .defineInRange("disk16k", 16384, 1, Integer.MAX_VALUE);
        itemDisk64kCapacity = builder
                .comment("Capacity of the 64K Item Storage Disk (in items)")
                .defineInRange("disk64k", 65536, 1, Integer.MAX_VALUE);
        builder.pop();

        builder.push("fluidDisks");
        // Passing 1 and Long.MAX_VALUE selects the long overload of defineInRange, which is why
        // this returns a LongValue. The default 64_000 mB is 64 * 1000, and the larger tiers
        // follow the same rule, for example 4096 * 1000 = 4_096_000.
        fluidDisk64bCapacity = builder
                .comment("Capacity of the 64B Fluid Storage Disk (in mB)")
                .defineInRange("disk64b", 64_000, 1, Long.MAX_VALUE);
        fluidDisk256bCapacity = builder
                .comment("Capacity of the 256B Fluid Storage Disk (in mB)")
                .defineInRange("disk256b", 256_000, 1, Long.MAX_VALUE);
        fluidDisk1024bCapacity = builder
                .comment("Capacity of the 1024B Fluid Storage Disk (in mB)")
                .defineInRange("disk1024b", 1_024_000, 1, Long.MAX_VALUE);
        fluidDisk4096bCapacity = builder
                .comment("Capacity of the 4096B Fluid Storage Disk (in mB)")
                .defineInRange("disk4096b", 4_096_000, 1, Long.MAX_VALUE);
        builder.pop();

        builder.push("chemicalDisks");
        // Uses the same key names and defaults as the fluid disks; only the chemicalDisks section
        // path separates them.
        chemicalDisk64bCapacity = builder
                .comment("Capacity of the 64B Chemical Storage Disk (in mB, Mekanism)")
                .defineInRange("disk64b", 64_000, 1, Long.MAX_VALUE);
        chemicalDisk256bCapacity = builder
                .comment("Capacity of the 256B Chemical Storage Disk (in mB, Mekanism)")
                .defineInRange("disk256b", 256_000, 1, Long.MAX_VALUE);
        chemicalDisk1024bCapacity = builder
                .comment("Capacity of the 1024B Chemical Storage Disk (in mB, Mekanism)")
                .defineInRange("disk1024b", 1_024_000, 1, Long.MAX_VALUE);
        chemicalDisk4096bCapacity = builder
                .comment("Capacity of the 4096B Chemical Storage Disk (in mB, Mekanism)")
                .defineInRange("disk4096b", 4_096_000, 1, Long.MAX_VALUE);
        builder.pop();

        builder.push("sourceDisks");
        // Source capacities use long bounds like the fluid and chemical disks, with defaults
        // running from 10_000 to 1_000_000.
        sourceDisk10kCapacity = builder
                .comment("Capacity of the 10K Source Storage Disk (Ars Nouveau)")
                .defineInRange("disk10k", 10_000, 1, Long.MAX_VALUE);
        sourceDisk50kCapacity = builder
                .comment("Capacity of the 50K Source Storage Disk (Ars Nouveau)")
                .defineInRange("disk50k", 50_000, 1, Long.MAX_VALUE);
        sourceDisk200kCapacity = builder
                .comment("Capacity of the 200K Source Storage Disk (Ars Nouveau)")
                .defineInRange("disk200k", 200_000, 1, Long.MAX_VALUE);
        sourceDisk1mCapacity = builder
                .comment("Capacity of the 1M Source Storage Disk (Ars Nouveau)")
                .defineInRange("disk1m", 1_000_000, 1, Long.MAX_VALUE);
        // Range 1..10_000, so at least 1 FE is produced per Source consumed, and at most 10_000.
        sourceToFeRatio = builder
                .comment("FE produced per 1 Source consumed by the Source Converter")
                .defineInRange("sourceToFeRatio", 100, 1, 10_000);
        builder.pop();

        // Opens storage.misc, which holds the Universal Drive slot count and both Inventory
        // Connector options, even though the fields are grouped apart above.
        builder.push("misc");
        universalDriveSlots = builder
                .comment("Number of disk slots in the Universal Drive")
                .defineInRange("universalDriveSlots", 8, 1, 64);
        inventoryConnectorMaxContainers = builder
                .comment("Maximum number of containers an Inventory Connector can scan")
                .defineInRange("inventoryConnectorMaxContainers", 64, 1, 1024);
        // Range 1..1200 ticks; the default of 40 is two seconds at 20 ticks per second.
        inventoryConnectorRefreshInterval = builder
                .comment("Ticks between Inventory Connector cache refreshes")
                .defineInRange("inventoryConnectorRefreshInterval", 40, 1, 1200);
        builder.pop();

        // Closes "storage"; "crafting" below is top-level.
        builder.pop();

        // ===== Crafting =====
        builder.push("crafting");
        // At most 1200 ticks, a minute at 20 ticks per second.
        craftingProcessingTime = builder
                .comment("Ticks per internal crafting cycle in the Crafting CPU")
                .defineInRange("processingTime", 40, 1, 1200);
        // Range 20..72000 ticks: at least one second, at most one hour at 20 ticks per second.
        craftingProcessTimeout = builder
                .comment("Ticks before a processing pattern times out (default: 600 = 30s)")
                .defineInRange("processTimeout", 600, 20, 72000);
        // With the defaults, four Speed Upgrades at 8 ticks each would take 40 ticks down to 8,
        // which equals the floor set by minProcessingTime.
        cpuSpeedReductionPerUpgrade = builder
                .comment("Ticks reduced from processing time per Speed Upgrade in a CPU")
                .defineInRange("speedReductionPerUpgrade", 8, 1, 40);
        // Any value in 1..200 is accepted, even one above processingTime; the spec does not
        // compare the two options.
        cpuMinProcessingTime = builder
                .comment("Minimum processing time in ticks (floor for speed upgrades)")
                .defineInRange("minProcessingTime", 8, 1, 200);
        builder.pop();

        // ===== Resonite Synthesizer =====
        builder.push("resonite_synthesizer");
        // The section name uses an underscore, so keys resolve as resonite_synthesizer.fePerTick.
        // The lowest value, 0, is allowed and makes processing free.
        synthesizerFePerTick = builder
                .comment("FE consumed per tick while the Resonite Synthesizer is processing")
                .defineInRange("fePerTick", 200, 0, Integer.MAX_VALUE);
        // The default of 100 ticks is five seconds per cycle.
        synthesizerCycleTicks = builder
                .comment("Ticks per synthesis cycle (20 ticks = 1 second)")
                .defineInRange("cycleTicks", 100, 1, 72000);
        synthesizerOutputMultiplier = builder
                .comment("Raw Synthetic Resonite produced per cycle (per 1 seed + 1 deepslate)")
                .defineInRange("outputMultiplier", 2, 1, 64);
        // A value of 0 is accepted, which gives the synthesizer no internal buffer at all.
        synthesizerFeBufferCapacity = builder
                .comment("Internal FE buffer capacity of the Resonite Synthesizer")
                .defineInRange("feBufferCapacity", 200_000, 0, Integer.MAX_VALUE);
        // define with a boolean default returns a BooleanValue; the default is false.
        synthesizerAutoReseed = builder
                .comment("Easy mode: the Synthesizer internally smelts part of its output and re-crafts seeds (needs quartz). Default off.")
                .define("autoReseed", false);
        builder.pop();

        // ===== Visual =====
        builder.push("visual");
        // Range 1..50 percent; with the default of 10, a Controller with 100_000 FE capacity would
        // be under the threshold below 10_000 FE.
        controllerLowPowerThreshold = builder
                .comment("Energy percentage below which the Controller blinks red (1-50)")
                .defineInRange("controllerLowPowerThreshold", 10, 1, 50);
        builder.pop();

        // ===== Compat =====
        builder.push("compat");
        // Each compat flag defaults to true.
        enableMekanism = builder
                .comment("Enable Mekanism chemical storage integration (requires restart)")
                .define("enableMekanism", true);
        enableArsNouveau = builder
                .comment("Enable Ars Nouveau source storage integration (requires restart)")
                .define("enableArsNouveau", true);
        enableCurios = builder
                .comment("Enable Curios slot support for Wireless Terminals (requires restart)")
                .define("enableCurios", true);
        builder.pop();

        // ===== Blacklist =====
        builder.push("blacklist");
        // Starts empty. The validator accepts an element only if it is a String containing ':', so
        // "minecraft:bedrock" passes and a bare "bedrock" is rejected.
        itemBlacklist = builder
                .comment("Item IDs that cannot be inserted into the network (e.g. \"minecraft:bedrock\")")
                .defineListAllowEmpty("items", List.of(), () -> "", o -> o instanceof String s && s.contains(":"));
        // Same check as the item list, applied to fluid IDs.
        fluidBlacklist = builder
                .comment("Fluid IDs that cannot be inserted into the network (e.g. \"minecraft:lava\")")
                .defineListAllowEmpty("fluids", List.of(), () -> "", o -> o instanceof String s && s.contains(":"));
        // The tag validator only checks that the element is a String; unlike the item and fluid
        // lists, it does not require a ':' separator.
        tagBlacklist = builder
                .comment("Tag IDs whose members cannot be inserted into the network (e.g. \"minecraft:logs\")")
                .defineListAllowEmpty("tags", List.of(), () -> "", o -> o instanceof String);
        // Final pop returns the builder to the root, as build needs, since every push above has
        // been matched.
        builder.pop();

        // Freezes the defined tree into the spec; any define after this point would not be part of
        // SPEC.
        SPEC = builder.build();
    }

    /**
     * Private so the class holds static handles only and is never instantiated.
     */
    private GreatStorageConfig() {}
}
