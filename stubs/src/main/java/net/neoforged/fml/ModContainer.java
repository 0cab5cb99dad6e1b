// Stand-in for FML's net.neoforged.fml.ModContainer: one loaded mod with its info and registered configs.
package net.neoforged.fml;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.neoforged.fml.config.IConfigSpec;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforgespi.language.IModInfo;

public class ModContainer {
    private final String modId;
    private final IModInfo modInfo;
    private final List<ModConfig> configs = new ArrayList<>();

    public ModContainer(String modId, String displayName) {
        this.modId = modId;
        this.modInfo = new IModInfo() {
            @Override
            public String getModId() {
                return modId;
            }

            @Override
            public String getDisplayName() {
                return displayName;
            }
        };
    }

    public String getModId() {
        return modId;
    }

    public IModInfo getModInfo() {
        return modInfo;
    }

    /**
     * FML also hands the config to its tracker, which reads it from its file; this stub only lists
     * it, and ModLoader.constructMod later loads it with default values.
     */
    public void registerConfig(ModConfig.Type type, IConfigSpec spec) {
        configs.add(new ModConfig(type, spec, this));
    }

    public List<ModConfig> getConfigs() {
        return Collections.unmodifiableList(configs);
    }
}
