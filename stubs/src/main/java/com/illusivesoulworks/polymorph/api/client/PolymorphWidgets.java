// Stand-in for the Polymorph API: PolymorphWidgets, the registered factories of recipe-selection widgets.
package com.illusivesoulworks.polymorph.api.client;

import java.util.ArrayList;
import java.util.List;

import com.illusivesoulworks.polymorph.api.client.widgets.PlayerRecipesWidget;

import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;

public final class PolymorphWidgets {

    private static final PolymorphWidgets INSTANCE = new PolymorphWidgets();

    private final List<IWidgetFactory> factories = new ArrayList<>();

    private PolymorphWidgets() {
    }

    public static PolymorphWidgets getInstance() {
        return INSTANCE;
    }

    public synchronized void registerWidget(IWidgetFactory factory) {
        factories.add(factory);
    }

    public synchronized List<IWidgetFactory> getFactories() {
        return List.copyOf(factories);
    }

    @FunctionalInterface
    public interface IWidgetFactory {
        PlayerRecipesWidget createWidget(AbstractContainerScreen<?> screen);
    }
}
