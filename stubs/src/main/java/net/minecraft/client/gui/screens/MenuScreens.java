// Stand-in for Minecraft's net.minecraft.client.gui.screens.MenuScreens: maps each menu type to the factory of its screen.
package net.minecraft.client.gui.screens;

import java.util.HashMap;
import java.util.Map;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.MenuAccess;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;

public class MenuScreens {
    private static final Map<MenuType<?>, ScreenConstructor<?, ?>> SCREENS = new HashMap<>();

    public static <M extends AbstractContainerMenu, U extends Screen & MenuAccess<?>> void register(
            MenuType<? extends M> type, ScreenConstructor<M, U> factory) {
        if (SCREENS.containsKey(type)) {
            throw new IllegalStateException("Duplicate screen registration for " + type);
        }
        SCREENS.put(type, factory);
    }

    @SuppressWarnings("unchecked")
    @Nullable
    public static <T extends AbstractContainerMenu> ScreenConstructor<T, ?> getConstructor(MenuType<?> type) {
        return (ScreenConstructor<T, ?>) SCREENS.get(type);
    }

    /**
     * Opens the screen registered for the menu's type: makes the menu the player's open menu and shows the screen.
     * Returns false when no screen is registered for that type.
     */
    public static <T extends AbstractContainerMenu> boolean create(MenuType<?> type, Minecraft minecraft, T menu, Component title) {
        ScreenConstructor<T, ?> factory = getConstructor(type);
        if (factory == null || minecraft.player == null) {
            return false;
        }
        minecraft.player.containerMenu = menu;
        minecraft.setScreen(factory.create(menu, minecraft.player.getInventory(), title));
        return true;
    }

    /** U is bound by MenuAccess<?> (not MenuAccess<T>) so the mod's raw-typed registrations infer. */
    public interface ScreenConstructor<T extends AbstractContainerMenu, U extends Screen & MenuAccess<?>> {
        U create(T menu, Inventory inventory, Component title);
    }
}
