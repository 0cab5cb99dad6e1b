// Stand-in for the Jade API: one element of a tooltip line, optionally tagged.
package snownee.jade.api.ui;

import javax.annotation.Nullable;

import net.minecraft.resources.ResourceLocation;

public interface IElement {
    IElement tag(ResourceLocation tag);

    @Nullable
    ResourceLocation getTag();
}
