package net.solvetro.greatstorage.client.input;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;

/**
 * Client-side key mapping definitions for Great Storage.
 */
public class GreatStorageKeyBindings {

    /**
     * Key to open the wireless terminal. No default binding; user assigns it.
     */
    public static final KeyMapping OPEN_WIRELESS_TERMINAL = new KeyMapping(
            "key.great_storage.open_wireless_terminal",
            InputConstants.UNKNOWN.getValue(),
            "key.categories.great_storage"
    );

    /**
     * Registers all key mappings via NeoForge's RegisterKeyMappingsEvent.
     */
    public static void onRegisterKeyMappings(RegisterKeyMappingsEvent event) {
        event.register(OPEN_WIRELESS_TERMINAL);
    }
}
