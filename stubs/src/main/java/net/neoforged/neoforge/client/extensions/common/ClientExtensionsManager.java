// Stand-in for NeoForge's net.neoforged.neoforge.client.extensions.common.ClientExtensionsManager: the client extensions registered per fluid type.
package net.neoforged.neoforge.client.extensions.common;

import java.util.HashMap;
import java.util.Map;

import net.neoforged.neoforge.fluids.FluidType;

public final class ClientExtensionsManager {
    private static final Map<FluidType, IClientFluidTypeExtensions> FLUID_TYPE_EXTENSIONS = new HashMap<>();

    private ClientExtensionsManager() {
    }

    static IClientFluidTypeExtensions fluidType(FluidType type) {
        // Always DEFAULT: unlike NeoForge, nothing registers extensions here.
        return FLUID_TYPE_EXTENSIONS.getOrDefault(type, IClientFluidTypeExtensions.DEFAULT);
    }
}
