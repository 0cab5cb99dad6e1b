// Stand-in for the Jade API: the tooltip being built, line by line.
package snownee.jade.api;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import snownee.jade.api.ui.IElement;

public interface ITooltip {
    void add(Component component);

    void add(IElement element);

    void append(IElement element);

    void replace(ResourceLocation tag, Component component);
}
