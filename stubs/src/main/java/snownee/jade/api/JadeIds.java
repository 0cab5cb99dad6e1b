// Stand-in for the Jade API: ids of Jade's own tooltip parts.
package snownee.jade.api;

import net.minecraft.resources.ResourceLocation;

public final class JadeIds {
    public static final ResourceLocation CORE_OBJECT_NAME = ResourceLocation.fromNamespaceAndPath("jade", "object_name");

    private JadeIds() {
    }
}
