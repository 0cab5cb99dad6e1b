// Stand-in for the Jade API (host side): the tooltip elements, holding what they show.
package snownee.jade.api.standin;

import javax.annotation.Nullable;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.ItemStack;
import snownee.jade.api.ui.BoxStyle;
import snownee.jade.api.ui.IElement;
import snownee.jade.api.ui.ProgressStyle;

public abstract class Element implements IElement {
    private ResourceLocation tag;

    @Override
    public Element tag(ResourceLocation tag) {
        this.tag = tag;
        return this;
    }

    @Override
    @Nullable
    public ResourceLocation getTag() {
        return tag;
    }

    public static class Text extends Element {
        private final Component text;

        public Text(Component text) {
            this.text = text;
        }

        public Component getText() {
            return text;
        }
    }

    public static class Item extends Element {
        private final ItemStack stack;

        public Item(ItemStack stack) {
            this.stack = stack.copy();
        }

        public ItemStack getStack() {
            return stack;
        }
    }

    public static class Progress extends Element {
        private final float progress;
        private final Component text;
        private final ProgressStyle style;
        private final BoxStyle boxStyle;
        private final boolean canDecrease;

        public Progress(float progress, @Nullable Component text, ProgressStyle style, BoxStyle boxStyle,
                        boolean canDecrease) {
            this.progress = Math.max(0, Math.min(1, progress));
            this.text = text;
            this.style = style;
            this.boxStyle = boxStyle;
            this.canDecrease = canDecrease;
        }

        public float getProgress() {
            return progress;
        }

        @Nullable
        public Component getText() {
            return text;
        }

        public ProgressStyle getStyle() {
            return style;
        }

        public boolean canDecrease() {
            return canDecrease;
        }
    }
}
