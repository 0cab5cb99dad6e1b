/*
 * Draws the statistics tab of a wireless terminal: a flat panel with a bevelled border, a two-tone
 * separator under the title and the stats panel below it, with the tab bar above when one exists.
 * The tab bar is rebuilt on every init, so a resize or reopen gets a fresh one. Left clicks go to
 * the tab bar before the default container handling.
 */
package net.solvetro.greatstorage.client.gui;

import net.solvetro.greatstorage.world.inventory.WirelessStatsMenu;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

/** Network statistics of a wireless terminal's network (stats tab of the universal terminal). */
public class WirelessStatsScreen extends AbstractContainerScreen<WirelessStatsMenu> {

    private static final int BG        = 0xFF282834;
    private static final int BORDER_LT = 0xFF373746;
    private static final int BORDER_DK = 0xFF1A1A24;
    private static final int SEP_DK    = 0xFF1A1A24;
    private static final int SEP_LT    = 0xFF404050;

    private WirelessTabBar tabBar;

    public WirelessStatsScreen(WirelessStatsMenu menu, Inventory playerInv, Component title) {
        super(menu, playerInv, title);
        this.imageWidth = 176;
        this.imageHeight = 236;
    }

    @Override
    protected void init() {
        super.init();
        // Restore comes first: when a tab click opened this screen, the cursor position saved at
        // that click is put back here.
        WirelessTabBar.restoreCursorPosition();
        // Null when the menu is not a wireless one or no universal terminal is carried, so every
        // use checks for null.
        this.tabBar = WirelessTabBar.create(menu);
    }

    @Override
    protected void renderBg(GuiGraphics g, float partialTick, int mouseX, int mouseY) {
        int x = leftPos, y = topPos, w = imageWidth, h = imageHeight;
        // Tabs are drawn before the panel so the panel fill paints over their bottom edge and
        // joins the open tab to the panel.
        if (tabBar != null) tabBar.render(g, x, y, w, mouseX, mouseY);

        g.fill(x, y, x + w, y + h, BG);
        g.fill(x, y, x + w, y + 1, BORDER_LT);
        g.fill(x, y, x + 1, y + h, BORDER_LT);
        g.fill(x + w - 1, y, x + w, y + h, BORDER_DK);
        g.fill(x, y + h - 1, x + w, y + h, BORDER_DK);

        g.fill(x + 4, y + 15, x + w - 4, y + 16, SEP_DK);
        g.fill(x + 4, y + 16, x + w - 4, y + 17, SEP_LT);

        NetworkStatsPanel.render(g, font, x, y + 18, w, menu.getStats());
    }

    @Override
    protected void renderLabels(GuiGraphics g, int mouseX, int mouseY) {
        g.drawString(font, title, titleLabelX, titleLabelY, 0xFFCCCCDD, false);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Only the left button reaches the tabs, and a hit on any tab, even the open one, consumes
        // the click.
        if (button == 0 && tabBar != null && tabBar.mouseClicked(mouseX, mouseY, leftPos, topPos, imageWidth)) return true;
        return super.mouseClicked(mouseX, mouseY, button);
    }
}
