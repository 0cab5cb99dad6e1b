/*
 * Tests that start the mod through TestHost and check its startup and cleanup. The first test
 * checks that config, blocks, items, a block entity type, a menu, a recipe serializer and payloads
 * are registered, that compat blocks exist for the mods TestHost marks as loaded, and what the
 * creative tab lists. The second places a creative controller and registers a wireless
 * transmitter, then posts a level unload or a server stopping event and checks that the level's
 * networks and the transmitter are both forgotten.
 */
package net.solvetro.greatstorage;

import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.fml.ModLoader;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import net.solvetro.greatstorage.config.GreatStorageConfig;
import net.solvetro.greatstorage.init.GreatStorageModItems;
import net.solvetro.greatstorage.init.GreatStorageModTabs;
import net.solvetro.greatstorage.network.NetworkManager;
import net.solvetro.greatstorage.network.WirelessRegistry;
import net.solvetro.greatstorage.network.packet.OpenWirelessTerminalFromCurioPacket;
import net.solvetro.greatstorage.network.packet.TerminalInteractPacket;
import net.solvetro.greatstorage.network.packet.TerminalUpdatePacket;
import org.junit.jupiter.api.Test;

class GreatStorageModStartTest {
    /**
     * Builds an id in the GreatStorageMod.MODID namespace, so id("controller") names the mod's
     * controller.
     */
    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath(GreatStorageMod.MODID, path);
    }

    @Test
    void startRegistersContentPayloadsConfigAndTheCompatOfLoadedMods() {
        // The first use of TestHost runs its static setup, which constructs and starts the mod, so
        // the registry checks below depend on this call.
        TestHost.level();
        assertTrue(GreatStorageConfig.SPEC.isLoaded());
        assertTrue(BuiltInRegistries.BLOCK.containsKey(id("controller")));
        assertTrue(BuiltInRegistries.ITEM.containsKey(id("storage_disk_1k")));
        assertTrue(BuiltInRegistries.BLOCK_ENTITY_TYPE.containsKey(id("universal_drive")));
        assertTrue(BuiltInRegistries.MENU.containsKey(id("terminal")));
        assertTrue(BuiltInRegistries.RECIPE_SERIALIZER.containsKey(id("disk_upgrade")));
        assertNotNull(NetworkRegistry.get(TerminalUpdatePacket.TYPE.id()));
        assertNotNull(NetworkRegistry.get(TerminalInteractPacket.TYPE.id()));
        assertNotNull(NetworkRegistry.get(OpenWirelessTerminalFromCurioPacket.TYPE.id()));
        // compat of the loaded mods
        assertTrue(BuiltInRegistries.BLOCK.containsKey(id("chemical_terminal")));
        assertTrue(BuiltInRegistries.BLOCK.containsKey(id("network_source_jar")));
        assertTrue(BuiltInRegistries.BLOCK.containsKey(id("schematic_interface")));

        // J2: the creative tab lists the mod's items, and the loaded compat adds its own through the event
        CreativeModeTab tab = GreatStorageModTabs.GREAT_STORAGE.get();
        // The contents are built explicitly before getDisplayItems is read.
        tab.buildContents(new CreativeModeTab.ItemDisplayParameters(false, RegistryAccess.BUILT_IN));
        List<Item> listed = tab.getDisplayItems().stream().map(ItemStack::getItem).toList();
        assertTrue(listed.containsAll(List.of(GreatStorageModItems.CONTROLLER.get(), GreatStorageModItems.STORAGE_DISK_1K.get(),
                GreatStorageModItems.FACADE_CUTTER.get())));
        // Compat items are looked for among the tab's event additions, not its display items.
        assertTrue(ModLoader.getTabAdditions(tab).stream()
                .anyMatch(s -> BuiltInRegistries.ITEM.getKey(s.getItem()).equals(id("chemical_terminal"))));
    }

    @Test
    void levelUnloadAndServerStopForgetTheLevelsNetworksAndWirelessTransmitters() {
        // Runs once with a level unload and once with a server stop, each time on a fresh level,
        // player and controller.
        for (boolean stopServer : new boolean[] {false, true}) {
            ServerLevel level = TestHost.level();
            ServerPlayer player = TestHost.player(level);
            BlockPos pos = new BlockPos(0, 64, 0);
            TestHost.place(player, pos, GreatStorageModItems.CREATIVE_CONTROLLER.get());
            // The level ticks twice before the assertion that a network belongs to it.
            TestHost.tick(level, 2);
            UUID id = UUID.randomUUID();
            // A transmitter with range 16 on a random network id; the lookup from its own position
            // must find it.
            WirelessRegistry.registerWirelessTx(level, pos, id, 16);
            assertTrue(NetworkManager.get().getNetworks().stream().anyMatch(n -> n.getLevel() == level));
            assertTrue(WirelessRegistry.findNearestOnNetwork(level, pos, id).isPresent());

            // Only one of the two events is posted per round, so each one alone must clear both
            // registries.
            NeoForge.EVENT_BUS.post(stopServer ? new ServerStoppingEvent(level.getServer()) : new LevelEvent.Unload(level));
            // After the event no network may still point at this level, and the transmitter lookup
            // must come back empty.
            assertTrue(NetworkManager.get().getNetworks().stream().noneMatch(n -> n.getLevel() == level));
            assertTrue(WirelessRegistry.findNearestOnNetwork(level, pos, id).isEmpty());
        }
    }
}
