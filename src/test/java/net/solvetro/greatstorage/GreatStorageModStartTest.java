package net.solvetro.greatstorage;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.registration.NetworkRegistry;
import net.solvetro.greatstorage.config.GreatStorageConfig;
import net.solvetro.greatstorage.network.packet.OpenWirelessTerminalFromCurioPacket;
import net.solvetro.greatstorage.network.packet.TerminalInteractPacket;
import net.solvetro.greatstorage.network.packet.TerminalUpdatePacket;
import org.junit.jupiter.api.Test;

class GreatStorageModStartTest {
    private static ResourceLocation id(String path) {
        return ResourceLocation.fromNamespaceAndPath(GreatStorageMod.MODID, path);
    }

    @Test
    void startRegistersContentPayloadsConfigAndTheCompatOfLoadedMods() {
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
        assertFalse(BuiltInRegistries.CREATIVE_MODE_TAB.stream().findAny().isEmpty());
    }
}
