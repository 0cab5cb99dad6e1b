// Stand-in for the Jade API (host side): element factory making the stand-in elements.
package snownee.jade.api.standin;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import snownee.jade.api.ui.BoxStyle;
import snownee.jade.api.ui.IElement;
import snownee.jade.api.ui.IElementHelper;
import snownee.jade.api.ui.ProgressStyle;

public final class ElementHelper implements IElementHelper {
    public static final ElementHelper INSTANCE = new ElementHelper();

    private ElementHelper() {
    }

    @Override
    public IElement text(Component component) {
        return new Element.Text(component);
    }

    @Override
    public IElement item(ItemStack stack) {
        return new Element.Item(stack);
    }

    @Override
    public IElement progress(float progress, @Nullable Component text, ProgressStyle style, BoxStyle boxStyle,
                             boolean canDecrease) {
        return new Element.Progress(progress, text, style, boxStyle, canDecrease);
    }

    @Override
    public ProgressStyle progressStyle() {
        return new ProgressStyle();
    }
}
