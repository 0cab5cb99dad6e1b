// Stand-in for the Jade API (host side): a tooltip keeping its lines of elements.
package snownee.jade.api.standin;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import snownee.jade.api.ITooltip;
import snownee.jade.api.ui.IElement;

public class RecordingTooltip implements ITooltip {
    private final List<List<IElement>> lines = new ArrayList<>();

    @Override
    public void add(Component component) {
        add(new Element.Text(component));
    }

    @Override
    public void add(IElement element) {
        List<IElement> line = new ArrayList<>();
        line.add(element);
        lines.add(line);
    }

    @Override
    public void append(IElement element) {
        if (lines.isEmpty()) {
            add(element);
        } else {
            lines.get(lines.size() - 1).add(element);
        }
    }

    @Override
    public void replace(ResourceLocation tag, Component component) {
        for (List<IElement> line : lines) {
            for (int i = 0; i < line.size(); i++) {
                if (tag.equals(line.get(i).getTag())) {
                    line.set(i, new Element.Text(component).tag(tag));
                }
            }
        }
    }

    public List<List<IElement>> getLines() {
        List<List<IElement>> copy = new ArrayList<>();
        for (List<IElement> line : lines) {
            copy.add(List.copyOf(line));
        }
        return copy;
    }
}
