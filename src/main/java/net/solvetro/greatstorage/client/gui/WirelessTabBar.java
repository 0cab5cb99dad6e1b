/*
 * Builds and drives the row of tab buttons shown above wireless terminal screens while the player
 * carries a universal terminal. create maps the open menu to its tab id and collects the tabs in a
 * fixed order, adding the chemical tab only when Mekanism loads. render and mouseClicked both take
 * their geometry from firstTabX, tabY and inTab, so what is drawn is what is hit. A click on
 * another tab stores the cursor in static fields and sends a switch packet. The screen that opens
 * next calls restoreCursorPosition from its init, which puts the cursor back once if the click was
 * recent.
 */
package net.solvetro.greatstorage.client.gui;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

import com.mojang.blaze3d.platform.InputConstants;

import net.solvetro.greatstorage.compat.mekanism.MekanismCompat;
import net.solvetro.greatstorage.compat.mekanism.client.WirelessChemicalTerminalMenu;
import net.solvetro.greatstorage.init.GreatStorageModItems;
import net.solvetro.greatstorage.item.UniversalWirelessTerminalItem;
import net.solvetro.greatstorage.network.packet.SwitchWirelessTabPacket;
import net.solvetro.greatstorage.world.inventory.WirelessCraftingTerminalMenu;
import net.solvetro.greatstorage.world.inventory.WirelessFluidTerminalMenu;
import net.solvetro.greatstorage.world.inventory.WirelessStatsMenu;
import net.solvetro.greatstorage.world.inventory.WirelessTerminalMenu;
import net.minecraft.client.Minecraft;
import net.minecraft.client.MouseHandler;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Row of tabs above a wireless screen opened through a Universal Wireless Terminal:
 * items, crafting, fluids, chemicals (with Mekanism) and network stats. Clicking a tab
 * asks the server to open that tab; the cursor is kept in place across the reopen.
 */
public class WirelessTabBar {

    private static final int TAB_W = 24;
    private static final int TAB_H = 22;
    private static final int TAB_GAP = 2;
    private static final int OVERLAP = 2; // the panel covers the bottom of the tabs

    private static final int BG_ACTIVE   = 0xFF282834;
    private static final int BG_INACTIVE = 0xFF1E1E28;
    private static final int BG_HOVER    = 0xFF333340;
    private static final int BORDER_LT   = 0xFF373746;
    private static final int BORDER_DK   = 0xFF1A1A24;

    /** A saved cursor is only put back by a screen opening shortly after the click. */
    private static final long RESTORE_WINDOW_MS = 2000;
    /**
     * Static so the position outlives the closing screen; a savedAt of -1 means nothing is waiting
     * to be restored.
     */
    private static double savedX;
    private static double savedY;
    private static long savedAt = -1;

    private record Tab(int id, ItemStack icon, Component name) {}

    /**
     * Tab id of the open menu; the tab with this id keeps the active colour and ignores clicks.
     */
    private final int activeTab;
    private final List<Tab> tabs;

    private WirelessTabBar(int activeTab, List<Tab> tabs) {
        this.activeTab = activeTab;
        this.tabs = tabs;
    }

    /** The bar for a wireless menu while the player carries a universal terminal; null otherwise. */
    @Nullable
    public static WirelessTabBar create(AbstractContainerMenu menu) {
        int active = tabOf(menu);
        // -1 from tabOf means the menu is not a wireless terminal menu, so no bar is built.
        if (active < 0) return null;
        Player player = Minecraft.getInstance().player;
        if (player == null || !hasUniversalTerminal(player)) return null;

        List<Tab> tabs = new ArrayList<>();
        tabs.add(new Tab(UniversalWirelessTerminalItem.TAB_ITEMS, new ItemStack(GreatStorageModItems.TERMINAL.get()),
                Component.translatable("block.great_storage.terminal")));
        tabs.add(new Tab(UniversalWirelessTerminalItem.TAB_CRAFTING, new ItemStack(GreatStorageModItems.CRAFTING_TERMINAL.get()),
                Component.translatable("block.great_storage.crafting_terminal")));
        tabs.add(new Tab(UniversalWirelessTerminalItem.TAB_FLUIDS, new ItemStack(GreatStorageModItems.FLUID_TERMINAL.get()),
                Component.translatable("block.great_storage.fluid_terminal")));
        // Mekanism classes are touched only behind the mod check, and a NoClassDefFoundError just
        // leaves the chemical tab out.
        if (ModList.get().isLoaded("mekanism")) {
            try {
                tabs.add(chemicalTab());
            } catch (NoClassDefFoundError ignored) {}
        }
        // Stats stays last, giving the order items, crafting, fluids, chemicals when present,
        // stats.
        tabs.add(new Tab(UniversalWirelessTerminalItem.TAB_STATS, new ItemStack(GreatStorageModItems.CONTROLLER.get()),
                Component.translatable("gui.great_storage.controller.tab.stats")));
        return new WirelessTabBar(active, tabs);
    }

    private static int tabOf(AbstractContainerMenu menu) {
        if (menu instanceof WirelessTerminalMenu) return UniversalWirelessTerminalItem.TAB_ITEMS;
        if (menu instanceof WirelessCraftingTerminalMenu) return UniversalWirelessTerminalItem.TAB_CRAFTING;
        if (menu instanceof WirelessFluidTerminalMenu) return UniversalWirelessTerminalItem.TAB_FLUIDS;
        if (menu instanceof WirelessStatsMenu) return UniversalWirelessTerminalItem.TAB_STATS;
        // Checked last because it needs the Mekanism guard; without Mekanism loaded, no menu maps
        // to the chemical tab.
        if (ModList.get().isLoaded("mekanism")) {
            try {
                if (isWirelessChemical(menu)) return UniversalWirelessTerminalItem.TAB_CHEMICALS;
            } catch (NoClassDefFoundError ignored) {}
        }
        return -1;
    }

    // Kept apart so the Mekanism classes only load when Mekanism is present.
    private static boolean isWirelessChemical(AbstractContainerMenu menu) {
        return menu instanceof WirelessChemicalTerminalMenu;
    }

    private static Tab chemicalTab() {
        return new Tab(UniversalWirelessTerminalItem.TAB_CHEMICALS, new ItemStack(MekanismCompat.CHEMICAL_TERMINAL_ITEM.get()),
                Component.translatable("block.great_storage.chemical_terminal"));
    }

    private static boolean hasUniversalTerminal(Player player) {
        Inventory inv = player.getInventory();
        // Scans every slot of the player inventory; Curios is only consulted when nothing is found
        // here and Curios is loaded.
        for (int i = 0; i < inv.getContainerSize(); i++) {
            if (inv.getItem(i).getItem() instanceof UniversalWirelessTerminalItem) return true;
        }
        if (!ModList.get().isLoaded("curios")) return false;
        try {
            return CuriosUniversalCheck.hasUniversalTerminal(player);
        } catch (NoClassDefFoundError e) {
            return false;
        }
    }

    // ── Cursor kept across the close/reopen of a tab switch or resize ────────

    public static void saveCursorPosition() {
        MouseHandler mouse = Minecraft.getInstance().mouseHandler;
        savedX = mouse.xpos();
        savedY = mouse.ypos();
        savedAt = System.currentTimeMillis();
    }

    public static void restoreCursorPosition() {
        if (savedAt < 0) return;
        // The saved time is cleared before acting, so a position is restored at most once. For
        // example, if it was saved at t, a screen opening at t+500 ms moves the cursor, while one
        // opening at t+2500 ms only clears it.
        boolean recent = System.currentTimeMillis() - savedAt <= RESTORE_WINDOW_MS;
        savedAt = -1;
        if (recent) {
            Minecraft mc = Minecraft.getInstance();
            // Puts the cursor at the saved window coordinates with the normal cursor mode.
            InputConstants.grabOrReleaseMouse(mc.getWindow().getWindow(), InputConstants.CURSOR_NORMAL, savedX, savedY);
        }
    }

    // ── Drawing and input ────────────────────────────────────────────────────

    private int firstTabX(int left, int imageWidth) {
        // Centres the row on the panel. With five tabs the row is 5*24 + 4*2 = 128 wide, so on a
        // 176-wide panel it starts 24 right of left. With four tabs it is 102 wide and starts 37
        // right, after integer division.
        int total = tabs.size() * TAB_W + (tabs.size() - 1) * TAB_GAP;
        return left + (imageWidth - total) / 2;
    }

    private static int tabY(int top) {
        // Tabs sit above the panel top, pushed down by OVERLAP: with 22 and 2, a tab spans from
        // top-20 to top+2.
        return top - TAB_H + OVERLAP;
    }

    public void render(GuiGraphics g, int left, int top, int imageWidth, int mouseX, int mouseY) {
        int tx = firstTabX(left, imageWidth);
        int ty = tabY(top);
        Tab hovered = null;
        for (Tab tab : tabs) {
            boolean active = tab.id() == activeTab;
            boolean hover = inTab(mouseX, mouseY, tx, ty);
            if (hover) hovered = tab;
            // The open tab keeps its colour even under the mouse; hover only tints the other tabs.
            int bg = active ? BG_ACTIVE : (hover ? BG_HOVER : BG_INACTIVE);
            // No bottom border is drawn, so the tab runs into the panel; the fill is inset one
            // pixel to leave room for the top and side borders.
            g.fill(tx + 1, ty + 1, tx + TAB_W - 1, ty + TAB_H, bg);
            g.fill(tx + 1, ty, tx + TAB_W - 1, ty + 1, BORDER_LT);
            g.fill(tx, ty + 1, tx + 1, ty + TAB_H, BORDER_LT);
            g.fill(tx + TAB_W - 1, ty + 1, tx + TAB_W, ty + TAB_H, BORDER_DK);
            // The 16-pixel icon is centred in the 24-wide tab, 4 pixels in and 3 below the tab's
            // top.
            g.renderItem(tab.icon(), tx + (TAB_W - 16) / 2, ty + 3);
            tx += TAB_W + TAB_GAP;
        }
        // The tooltip is drawn after the loop so no later tab covers it.
        if (hovered != null) g.renderTooltip(Minecraft.getInstance().font, hovered.name(), mouseX, mouseY);
    }

    /** True when the click hit a tab (switching when it is not the open one). */
    public boolean mouseClicked(double mouseX, double mouseY, int left, int top, int imageWidth) {
        int tx = firstTabX(left, imageWidth);
        int ty = tabY(top);
        for (Tab tab : tabs) {
            if (inTab(mouseX, mouseY, tx, ty)) {
                if (tab.id() != activeTab) {
                    // The cursor is saved before the packet so the screen the server opens in
                    // response can restore it in its init.
                    saveCursorPosition();
                    PacketDistributor.sendToServer(new SwitchWirelessTabPacket(tab.id()));
                }
                return true;
            }
            tx += TAB_W + TAB_GAP;
        }
        return false;
    }

    /** Only the part of a tab above the panel is clickable. */
    private static boolean inTab(double mx, double my, int tx, int ty) {
        // The lower limit ty + TAB_H - OVERLAP equals top, so the strip covered by the panel
        // counts as panel, not tab.
        return mx >= tx && mx < tx + TAB_W && my >= ty && my < ty + TAB_H - OVERLAP;
    }
}
