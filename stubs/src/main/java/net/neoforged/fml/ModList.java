// Stand-in for FML's net.neoforged.fml.ModList: the set of loaded mods; the host adds the mod ids it treats as present.
package net.neoforged.fml;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

public final class ModList {
    private static final ModList INSTANCE = new ModList();

    private final Map<String, ModContainer> mods = new LinkedHashMap<>();

    private ModList() {
    }

    public static ModList get() {
        return INSTANCE;
    }

    public boolean isLoaded(String modId) {
        return mods.containsKey(modId);
    }

    public Optional<? extends ModContainer> getModContainerById(String modId) {
        return Optional.ofNullable(mods.get(modId));
    }

    // Host side: mark a mod as loaded.
    public ModContainer addMod(String modId, String displayName) {
        return mods.computeIfAbsent(modId, id -> new ModContainer(id, displayName));
    }
}
