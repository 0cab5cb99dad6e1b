// Stand-in for the EMI API (host side): keeps the widgets a recipe adds.
package dev.emi.emi.api.standin;

import java.util.ArrayList;
import java.util.List;

import dev.emi.emi.api.widget.Widget;
import dev.emi.emi.api.widget.WidgetHolder;

public class RecordingWidgetHolder implements WidgetHolder {
    private final int width;
    private final int height;
    private final List<Widget> widgets = new ArrayList<>();

    public RecordingWidgetHolder(int width, int height) {
        this.width = width;
        this.height = height;
    }

    @Override
    public int getWidth() {
        return width;
    }

    @Override
    public int getHeight() {
        return height;
    }

    @Override
    public <T extends Widget> T add(T widget) {
        widgets.add(widget);
        return widget;
    }

    public List<Widget> getWidgets() {
        return List.copyOf(widgets);
    }
}
