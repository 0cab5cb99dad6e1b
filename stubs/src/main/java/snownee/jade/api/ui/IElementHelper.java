// Stand-in for the Jade API: factory of tooltip elements.
package snownee.jade.api.ui;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import snownee.jade.api.standin.ElementHelper;

public interface IElementHelper {
    static IElementHelper get() {
        return ElementHelper.INSTANCE;
    }

    IElement text(Component component);

    IElement item(ItemStack stack);

    IElement progress(float progress, @Nullable Component text, ProgressStyle style, BoxStyle boxStyle,
                      boolean canDecrease);

    ProgressStyle progressStyle();
}
