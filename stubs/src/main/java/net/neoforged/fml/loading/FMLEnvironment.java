// Stand-in for FML's net.neoforged.fml.loading.FMLEnvironment: the running side; the host may set it.
package net.neoforged.fml.loading;

import net.neoforged.api.distmarker.Dist;

public final class FMLEnvironment {
    public static Dist dist = Dist.CLIENT;

    private FMLEnvironment() {
    }
}
