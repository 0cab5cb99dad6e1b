/*
 * Entry point for the great_storage mod, run once by the loader with the mod event bus. The
 * constructor registers the common config, the game-bus listeners that drop per-dimension wireless
 * and network state, every custom packet, the content registries, and optional compat hooks that
 * apply only when the matching mod is loaded. Packets are not registered directly:
 * addNetworkMessage stores each type, codec and handler in a static map. registerNetworking later
 * hands that map to the payload registrar when RegisterPayloadHandlersEvent fires, and then sets a
 * flag so any later addNetworkMessage call throws.
 */
package net.solvetro.greatstorage;

import java.util.HashMap;
import java.util.Map;

import net.solvetro.greatstorage.client.ResoniteArmorOverlay;
import net.solvetro.greatstorage.client.input.GreatStorageKeyBindings;
import net.solvetro.greatstorage.compat.arsnouveau.ArsNouveauCompat;
import net.solvetro.greatstorage.compat.create.CreateCompat;
import net.solvetro.greatstorage.compat.curios.CuriosCompat;
import net.solvetro.greatstorage.compat.curios.CuriosKeyHandler;
import net.solvetro.greatstorage.compat.mekanism.MekanismCompat;
import net.solvetro.greatstorage.compat.polymorph.PolymorphClientCompat;
import net.solvetro.greatstorage.config.GreatStorageConfig;
import net.solvetro.greatstorage.event.ResoniteToolHandler;
import net.solvetro.greatstorage.init.GreatStorageModArmorMaterials;
import net.solvetro.greatstorage.init.GreatStorageModBlockEntities;
import net.solvetro.greatstorage.init.GreatStorageModBlocks;
import net.solvetro.greatstorage.init.GreatStorageModItems;
import net.solvetro.greatstorage.init.GreatStorageModMenus;
import net.solvetro.greatstorage.init.GreatStorageModRecipes;
import net.solvetro.greatstorage.init.GreatStorageModTabs;
import net.solvetro.greatstorage.network.NetworkManager;
import net.solvetro.greatstorage.network.WirelessRegistry;
import net.solvetro.greatstorage.network.packet.AdvancedPatternEncodePacket;
import net.solvetro.greatstorage.network.packet.CancelCraftJobPacket;
import net.solvetro.greatstorage.network.packet.ConfirmCraftPacket;
import net.solvetro.greatstorage.network.packet.CraftPlanRequestPacket;
import net.solvetro.greatstorage.network.packet.CraftPlanResponsePacket;
import net.solvetro.greatstorage.network.packet.CraftingClearPacket;
import net.solvetro.greatstorage.network.packet.CraftingFillPacket;
import net.solvetro.greatstorage.network.packet.CraftingMonitorUpdatePacket;
import net.solvetro.greatstorage.network.packet.FluidTerminalInteractPacket;
import net.solvetro.greatstorage.network.packet.FluidTerminalSortPacket;
import net.solvetro.greatstorage.network.packet.FluidTerminalUpdatePacket;
import net.solvetro.greatstorage.network.packet.ForgeModeSwitchPacket;
import net.solvetro.greatstorage.network.packet.IOPartSetSlotPacket;
import net.solvetro.greatstorage.network.packet.IOPartToggleRoundRobinPacket;
import net.solvetro.greatstorage.network.packet.NetworkStatsUpdatePacket;
import net.solvetro.greatstorage.network.packet.OpenWirelessTerminalFromCurioPacket;
import net.solvetro.greatstorage.network.packet.PatternClearPacket;
import net.solvetro.greatstorage.network.packet.PatternDecodePacket;
import net.solvetro.greatstorage.network.packet.PatternEncodePacket;
import net.solvetro.greatstorage.network.packet.PatternEncoderFillPacket;
import net.solvetro.greatstorage.network.packet.PatternEncoderSetSlotPacket;
import net.solvetro.greatstorage.network.packet.PatternEncoderSortPacket;
import net.solvetro.greatstorage.network.packet.RequestCraftPacket;
import net.solvetro.greatstorage.network.packet.ResoniteHudSyncPacket;
import net.solvetro.greatstorage.network.packet.SecuritySyncPacket;
import net.solvetro.greatstorage.network.packet.SecurityTogglePacket;
import net.solvetro.greatstorage.network.packet.SetDirectionalFacePacket;
import net.solvetro.greatstorage.network.packet.SetEncoderModePacket;
import net.solvetro.greatstorage.network.packet.SwitchWirelessTabPacket;
import net.solvetro.greatstorage.network.packet.TerminalInteractPacket;
import net.solvetro.greatstorage.network.packet.TerminalResizePacket;
import net.solvetro.greatstorage.network.packet.TerminalSortPacket;
import net.solvetro.greatstorage.network.packet.TerminalUpdatePacket;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModList;
import net.neoforged.fml.ModLoadingContext;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.network.handling.IPayloadHandler;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * The id literal here is written separately from MODID, so the two must be kept equal;
 * registerNetworking uses MODID as the payload registrar namespace.
 */
@Mod("great_storage")
public class GreatStorageMod {

    public static final Logger LOGGER = LogManager.getLogger(GreatStorageMod.class);
    /**
     * Namespace passed to event.registrar in registerNetworking.
     */
    public static final String MODID = "great_storage";

    /**
     * Steps split between two buses: game-wide listeners go on NeoForge.EVENT_BUS, and registry
     * and setup listeners go on the supplied mod bus.
     */
    public GreatStorageMod(IEventBus modEventBus) {
        // COMMON config, so GreatStorageConfig.SPEC is registered on both client and dedicated
        // server.
        ModLoadingContext.get().getActiveContainer().registerConfig(ModConfig.Type.COMMON, GreatStorageConfig.SPEC);

        // Clear wireless registry when server stops
        NeoForge.EVENT_BUS.addListener(this::onServerStopping);
        // Level unload clears a single dimension, while onServerStopping sweeps every level still
        // loaded when the server shuts down; both run the same two clear calls.
        NeoForge.EVENT_BUS.addListener(this::onLevelUnload);
        // Resonite tool events
        NeoForge.EVENT_BUS.register(ResoniteToolHandler.class);

        // The listener is added before any packet is queued, which is fine because the event fires
        // only after this constructor returns, so all addNetworkMessage calls below reach the map
        // while networkingRegistered is still false.
        modEventBus.addListener(this::registerNetworking);

        // Each call only records the entry; MESSAGES is keyed by packet type, so queuing the same
        // TYPE twice would replace the earlier codec and handler instead of adding a second one.
        addNetworkMessage(TerminalUpdatePacket.TYPE, TerminalUpdatePacket.STREAM_CODEC, TerminalUpdatePacket::handle);
        addNetworkMessage(TerminalInteractPacket.TYPE, TerminalInteractPacket.STREAM_CODEC, TerminalInteractPacket::handle);
        addNetworkMessage(TerminalSortPacket.TYPE, TerminalSortPacket.STREAM_CODEC, TerminalSortPacket::handle);
        addNetworkMessage(PatternEncoderSortPacket.TYPE, PatternEncoderSortPacket.STREAM_CODEC, PatternEncoderSortPacket::handle);
        addNetworkMessage(TerminalResizePacket.TYPE, TerminalResizePacket.STREAM_CODEC, TerminalResizePacket::handle);
        addNetworkMessage(CraftingFillPacket.TYPE, CraftingFillPacket.STREAM_CODEC, CraftingFillPacket::handle);
        addNetworkMessage(CraftingClearPacket.TYPE, CraftingClearPacket.STREAM_CODEC, CraftingClearPacket::handle);
        addNetworkMessage(FluidTerminalUpdatePacket.TYPE, FluidTerminalUpdatePacket.STREAM_CODEC, FluidTerminalUpdatePacket::handle);
        addNetworkMessage(FluidTerminalInteractPacket.TYPE, FluidTerminalInteractPacket.STREAM_CODEC, FluidTerminalInteractPacket::handle);
        addNetworkMessage(FluidTerminalSortPacket.TYPE, FluidTerminalSortPacket.STREAM_CODEC, FluidTerminalSortPacket::handle);
        addNetworkMessage(PatternEncodePacket.TYPE, PatternEncodePacket.STREAM_CODEC, PatternEncodePacket::handle);
        addNetworkMessage(RequestCraftPacket.TYPE, RequestCraftPacket.STREAM_CODEC, RequestCraftPacket::handle);
        addNetworkMessage(SetEncoderModePacket.TYPE, SetEncoderModePacket.STREAM_CODEC, SetEncoderModePacket::handle);
        addNetworkMessage(PatternEncoderFillPacket.TYPE, PatternEncoderFillPacket.STREAM_CODEC, PatternEncoderFillPacket::handle);
        addNetworkMessage(PatternEncoderSetSlotPacket.TYPE, PatternEncoderSetSlotPacket.STREAM_CODEC, PatternEncoderSetSlotPacket::handle);
        addNetworkMessage(CraftingMonitorUpdatePacket.TYPE, CraftingMonitorUpdatePacket.STREAM_CODEC, CraftingMonitorUpdatePacket::handle);
        addNetworkMessage(CancelCraftJobPacket.TYPE, CancelCraftJobPacket.STREAM_CODEC, CancelCraftJobPacket::handle);
        addNetworkMessage(CraftPlanRequestPacket.TYPE, CraftPlanRequestPacket.STREAM_CODEC, CraftPlanRequestPacket::handle);
        addNetworkMessage(CraftPlanResponsePacket.TYPE, CraftPlanResponsePacket.STREAM_CODEC, CraftPlanResponsePacket::handle);
        addNetworkMessage(ConfirmCraftPacket.TYPE, ConfirmCraftPacket.STREAM_CODEC, ConfirmCraftPacket::handle);
        addNetworkMessage(IOPartSetSlotPacket.TYPE, IOPartSetSlotPacket.STREAM_CODEC, IOPartSetSlotPacket::handle);
        addNetworkMessage(SwitchWirelessTabPacket.TYPE, SwitchWirelessTabPacket.STREAM_CODEC, SwitchWirelessTabPacket::handle);
        addNetworkMessage(SetDirectionalFacePacket.TYPE, SetDirectionalFacePacket.STREAM_CODEC, SetDirectionalFacePacket::handle);
        addNetworkMessage(AdvancedPatternEncodePacket.TYPE, AdvancedPatternEncodePacket.STREAM_CODEC, AdvancedPatternEncodePacket::handle);
        addNetworkMessage(SecurityTogglePacket.TYPE, SecurityTogglePacket.STREAM_CODEC, SecurityTogglePacket::handle);
        addNetworkMessage(SecuritySyncPacket.TYPE, SecuritySyncPacket.STREAM_CODEC, SecuritySyncPacket::handle);
        addNetworkMessage(NetworkStatsUpdatePacket.TYPE, NetworkStatsUpdatePacket.STREAM_CODEC, NetworkStatsUpdatePacket::handle);
        addNetworkMessage(ForgeModeSwitchPacket.TYPE, ForgeModeSwitchPacket.STREAM_CODEC, ForgeModeSwitchPacket::handle);
        addNetworkMessage(PatternDecodePacket.TYPE, PatternDecodePacket.STREAM_CODEC, PatternDecodePacket::handle);
        addNetworkMessage(PatternClearPacket.TYPE, PatternClearPacket.STREAM_CODEC, PatternClearPacket::handle);
        addNetworkMessage(IOPartToggleRoundRobinPacket.TYPE, IOPartToggleRoundRobinPacket.STREAM_CODEC, IOPartToggleRoundRobinPacket::handle);
        // Every entry in this list is registered with playBidirectional, so each handler may be
        // invoked for a payload arriving from either side.
        addNetworkMessage(ResoniteHudSyncPacket.TYPE, ResoniteHudSyncPacket.STREAM_CODEC, ResoniteHudSyncPacket::handle);

        // Deferred registries are attached to the mod bus here so their entries are created when
        // the registry events fire; items and tabs come after blocks and armor materials in this
        // call order.
        GreatStorageModBlocks.REGISTRY.register(modEventBus);
        GreatStorageModBlockEntities.REGISTRY.register(modEventBus);
        GreatStorageModArmorMaterials.REGISTRY.register(modEventBus);
        GreatStorageModItems.REGISTRY.register(modEventBus);
        GreatStorageModTabs.REGISTRY.register(modEventBus);
        GreatStorageModMenus.REGISTRY.register(modEventBus);
        GreatStorageModRecipes.REGISTRY.register(modEventBus);

        // Initialize optional mod compatibility
        if (ModList.get().isLoaded("mekanism")) {
            MekanismCompat.init(modEventBus);
        }
        if (ModList.get().isLoaded("ars_nouveau")) {
            ArsNouveauCompat.init(modEventBus);
        }
        if (ModList.get().isLoaded("create")) {
            CreateCompat.init(modEventBus);
        }
        // The armor overlay handlers are registered on the game bus only in the client
        // distribution; a dedicated server skips them.
        if (FMLEnvironment.dist == Dist.CLIENT) {
            NeoForge.EVENT_BUS.register(ResoniteArmorOverlay.class);
        }
        // Polymorph compat (client-only)
        if (ModList.get().isLoaded("polymorph") && FMLEnvironment.dist == Dist.CLIENT) {
            modEventBus.addListener(PolymorphClientCompat::onClientSetup);
        }

        // Curios compat: server-side capability
        if (ModList.get().isLoaded("curios")) {
            // Capability registration is a mod-bus event, so it is added here while the curio
            // packet below is queued into the same MESSAGES map as the others.
            modEventBus.addListener(CuriosCompat::onRegisterCapabilities);
            // Register curio wireless terminal open packet
            addNetworkMessage(OpenWirelessTerminalFromCurioPacket.TYPE,
                    OpenWirelessTerminalFromCurioPacket.STREAM_CODEC,
                    OpenWirelessTerminalFromCurioPacket::handle);
            // Client-side: key mapping registration
            if (FMLEnvironment.dist == Dist.CLIENT) {
                // Key mappings are registered through the mod bus, while the per-tick key check
                // runs on the game bus; both only on the client.
                modEventBus.addListener(GreatStorageKeyBindings::onRegisterKeyMappings);
                NeoForge.EVENT_BUS.addListener(CuriosKeyHandler::onClientTick);
            }
        }
    }

    /**
     * Walks every level the server still holds and clears wireless entries by dimension key and
     * networks by level object, so no state from this server survives into the next one started in
     * the same process.
     */
    private void onServerStopping(ServerStoppingEvent event) {
        for (ServerLevel level : event.getServer().getAllLevels()) {
            WirelessRegistry.clearLevel(level.dimension());
            NetworkManager.get().clearNetworksForLevel(level);
        }
    }

    private void onLevelUnload(LevelEvent.Unload event) {
        // The pattern match filters out client-side levels, so only server levels trigger the
        // clear.
        if (event.getLevel() instanceof ServerLevel serverLevel) {
            WirelessRegistry.clearLevel(serverLevel.dimension());
            NetworkManager.get().clearNetworksForLevel(serverLevel);
        }
    }

    /**
     * Static and flipped once by registerNetworking; after that, addNetworkMessage rejects further
     * entries because the registrar has already been given the map.
     */
    private static boolean networkingRegistered = false;
    /**
     * A HashMap does not keep insertion order, so packets reach the registrar in hash order rather
     * than in the order they were queued above.
     */
    private static final Map<CustomPacketPayload.Type<?>, NetworkMessage<?>> MESSAGES = new HashMap<>();

    /**
     * Ties codec and handler to the same payload type T, so a queued pair always agrees on what it
     * reads and handles.
     */
    private record NetworkMessage<T extends CustomPacketPayload>(StreamCodec<? extends FriendlyByteBuf, T> reader,
            IPayloadHandler<T> handler) {
    }

    /**
     * Must be called before RegisterPayloadHandlersEvent fires, in practice from this constructor
     * or code run during it; the generic signature is where the type, codec and handler are
     * checked to match.
     */
    public static <T extends CustomPacketPayload> void addNetworkMessage(CustomPacketPayload.Type<T> id,
            StreamCodec<? extends FriendlyByteBuf, T> reader, IPayloadHandler<T> handler) {
        // Throwing rather than silently ignoring the entry stops a packet from being queued where
        // it would never be registered and could not be sent.
        if (networkingRegistered) throw new IllegalStateException("Cannot register new network messages after networking has been registered");
        MESSAGES.put(id, new NetworkMessage<>(reader, handler));
    }

    /**
     * Fires once on the mod bus and transfers every queued message to the registrar under the
     * MODID namespace.
     */
    private void registerNetworking(final RegisterPayloadHandlersEvent event) {
        final PayloadRegistrar registrar = event.registrar(MODID);
        // The raw casts drop the wildcard on NetworkMessage<?> so codec and handler can be passed
        // together; this is sound only because addNetworkMessage already forced them to share the
        // type of id.
        MESSAGES.forEach((id, networkMessage) -> registrar.playBidirectional(id, ((NetworkMessage) networkMessage).reader(), ((NetworkMessage) networkMessage).handler()));
        // Set after the loop, so the map is complete before later calls start being rejected.
        networkingRegistered = true;
    }
}
