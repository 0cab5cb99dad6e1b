/*
 * Draws the controller's container screen as a panel with two tabs above it. The main tab shows an
 * energy bar, an optional purple source bar, slot frames and status text. The stats tab hands
 * drawing to NetworkStatsPanel. All values are read from the menu on every frame, and bar heights
 * ease toward their targets over several frames. init measures the tab labels. mouseClicked
 * switches activeTab and calls applyTabHeight, which resizes and re-centres the panel. renderBg,
 * renderLabels, render and renderTabs all branch on activeTab. On the stats tab, super.render is
 * skipped so no slots are drawn, and clicks are consumed.
 */
package net.solvetro.greatstorage.client.gui;

import net.solvetro.greatstorage.world.inventory.ControllerMenu;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

public class ControllerScreen extends AbstractContainerScreen<ControllerMenu> {

    // Energy bar geometry
    private static final int BAR_X = 8, BAR_Y = 18, BAR_W = 16, BAR_H = 52;
    /**
     * Fraction of the remaining gap closed each frame: with smoothRatio 0.2 and target 1.0, the
     * next frame gives 0.2 + 0.8 * 0.12 = 0.296.
     */
    private static final float LERP = 0.12F;

    // Layout: 0=main (energy bar + items), 1=network stats; tabs sit above the panel
    private static final int MAIN_HEIGHT = 180;
    /**
     * Taller panel used only while the stats tab is active.
     */
    private static final int STATS_HEIGHT = 236;

    // Colours
    private static final int BG          = 0xFF282834;
    private static final int BORDER_LT   = 0xFF373746;
    private static final int BORDER_DK   = 0xFF1A1A24;
    private static final int SLOT_BG     = 0xFF191923;
    private static final int SLOT_LT     = 0xFF303040;
    private static final int SLOT_DK     = 0xFF111118;
    private static final int SEP_DK = 0xFF1A1A24;
    private static final int SEP_LT = 0xFF404050;

    // Energy bar colors
    private static final int COLOR_BAR_BG    = 0xFF111118;
    private static final int COLOR_ENERGY_HI = 0xFF00CC00;
    private static final int COLOR_ENERGY_MID= 0xFFFFAA00;
    private static final int COLOR_ENERGY_LO = 0xFFDD2200;

    // Source energy bar (purple)
    private static final int SRC_BAR_X = 28;
    private static final int COLOR_SOURCE    = 0xFF9B59FF;

    // Tab dimensions
    private static final int TAB_HEIGHT  = 16;
    private static final int TAB_PAD_H   = 8;
    private static final int TAB_GAP     = 2;

    // Active tab
    private static final int TAB_MAIN  = 0;
    private static final int TAB_STATS = 1;

    // Colours
    private static final int BG_ACTIVE    = 0xFF282834;
    private static final int BG_INACTIVE  = 0xFF1E1E28;
    private static final int BG_HOVER     = 0xFF333340;
    private static final int TEXT_ACTIVE   = 0xFFFFFFFF;
    private static final int TEXT_INACTIVE = 0xFFAAAAAA;

    /**
     * -1 means no frame has been drawn yet, so the first frame snaps to the real ratio instead of
     * animating up from empty; after that both values stay within 0..1.
     */
    private float smoothRatio = -1f;
    private float smoothSourceRatio = -1f;
    private int activeTab = TAB_MAIN;

    /**
     * Built in init and null before it, which renderTabs and mouseClicked check.
     */
    private String[] tabLabels;
    private int[] tabWidths;
    /**
     * Sum of all tab widths plus the gaps between them, used to centre the tab strip over the
     * panel.
     */
    private int tabBarTotalW;

    public ControllerScreen(ControllerMenu menu, Inventory playerInv, Component title) {
        super(menu, playerInv, title);
        this.imageWidth = 176;
        this.imageHeight = MAIN_HEIGHT;
        // Overwritten by applyTabHeight with 86, which equals MAIN_HEIGHT - 94.
        this.inventoryLabelY = MAIN_HEIGHT - 94;
    }

    @Override
    protected void init() {
        super.init();

        // Build tab labels and measure widths
        tabLabels = new String[] {
                Component.translatable("gui.great_storage.controller.tab.main").getString(),
                Component.translatable("gui.great_storage.controller.tab.stats").getString()
        };
        tabWidths = new int[tabLabels.length];
        tabBarTotalW = 0;
        for (int i = 0; i < tabLabels.length; i++) {
            // Label text width plus padding on both sides, e.g. a 40 px label gives a 56 px tab.
            tabWidths[i] = font.width(tabLabels[i]) + TAB_PAD_H * 2;
            tabBarTotalW += tabWidths[i];
        }
        // Gaps sit only between tabs, so n tabs have n - 1 gaps.
        tabBarTotalW += TAB_GAP * (tabLabels.length - 1);

        // init runs again when the window resizes while activeTab keeps its value, so this
        // re-applies the stats height and centring after super.init has laid out the panel.
        applyTabHeight();
    }

    /**
     * AbstractContainerScreen centres leftPos/topPos only in init, so a tab switch must redo it
     * here or the taller panel would hang off-centre; e.g. at screen height 300, topPos is
     * (300-236)/2 = 32 on stats and (300-180)/2 = 60 on main.
     */
    private void applyTabHeight() {
        this.imageHeight = (activeTab == TAB_STATS) ? STATS_HEIGHT : MAIN_HEIGHT;
        this.leftPos = (this.width - this.imageWidth) / 2;
        this.topPos = (this.height - this.imageHeight) / 2;
        this.inventoryLabelY = 86;
    }

    @Override
    protected void renderBg(GuiGraphics g, float dt, int mx, int my) {
        int x = leftPos, y = topPos, w = imageWidth, h = imageHeight;
        g.fill(x, y, x + w, y + h, BG);
        g.fill(x, y, x + w, y + 1, BORDER_LT);
        g.fill(x, y, x + 1, y + h, BORDER_LT);
        g.fill(x + w - 1, y, x + w, y + h, BORDER_DK);
        g.fill(x, y + h - 1, x + w, y + h, BORDER_DK);

        // Separator under the title, drawn on both tabs.
        g.fill(x + 4, y + 15, x + w - 4, y + 16, SEP_DK);
        g.fill(x + 4, y + 16, x + w - 4, y + 17, SEP_LT);

        if (activeTab == TAB_MAIN) {
            renderMainTab(g, x, y, w, h);
        } else {
            renderStatsTab(g, x, y, w);
        }
    }

    private void renderMainTab(GuiGraphics g, int x, int y, int w, int h) {
        // Separator just above the player inventory, whose first row starts at y + 97.
        g.fill(x + 7, y + 93, x + w - 7, y + 94, SEP_DK);
        g.fill(x + 7, y + 94, x + w - 7, y + 95, SEP_LT);

        // Energy bar (left)
        g.fill(x + BAR_X - 1, y + BAR_Y - 1, x + BAR_X + BAR_W + 1, y + BAR_Y + BAR_H + 1, COLOR_BAR_BG);
        g.fill(x + BAR_X, y + BAR_Y, x + BAR_X + BAR_W, y + BAR_Y + BAR_H, COLOR_BAR_BG);

        int stored = menu.getEnergyStored();
        int max = menu.getMaxEnergy();
        // A max of 0 gives 0 rather than dividing by zero, and min caps overfilled storage at a
        // full bar.
        float targetRatio = max > 0 ? Math.min(1.0f, (float) stored / max) : 0;
        if (smoothRatio < 0) smoothRatio = targetRatio;
        else smoothRatio += (targetRatio - smoothRatio) * LERP;

        // Height in pixels filled from the bottom up, e.g. ratio 0.5 gives 26 of 52.
        int fillH = Math.round(BAR_H * smoothRatio);
        if (fillH > 0) {
            // Green above two thirds, amber above one third, red below.
            int color = smoothRatio >= 0.667f ? COLOR_ENERGY_HI
                    : smoothRatio >= 0.333f ? COLOR_ENERGY_MID : COLOR_ENERGY_LO;
            g.fill(x + BAR_X, y + BAR_Y + BAR_H - fillH,
                    x + BAR_X + BAR_W, y + BAR_Y + BAR_H, color);
        }

        // Source energy bar (next to energy bar)
        int srcCap = menu.getSourceCapacity();
        // The bar is drawn only with a positive capacity, which also keeps the division below from
        // dividing by zero.
        if (srcCap > 0) {
            // Source bar background
            g.fill(x + SRC_BAR_X - 1, y + BAR_Y - 1, x + SRC_BAR_X + BAR_W + 1, y + BAR_Y + BAR_H + 1, COLOR_BAR_BG);
            g.fill(x + SRC_BAR_X, y + BAR_Y, x + SRC_BAR_X + BAR_W, y + BAR_Y + BAR_H, COLOR_BAR_BG);

            int srcStored = menu.getSourceStored();
            float targetSrc = Math.min(1.0f, (float) srcStored / srcCap);
            if (smoothSourceRatio < 0) smoothSourceRatio = targetSrc;
            else smoothSourceRatio += (targetSrc - smoothSourceRatio) * LERP;

            int srcFillH = Math.round(BAR_H * smoothSourceRatio);
            if (srcFillH > 0) {
                g.fill(x + SRC_BAR_X, y + BAR_Y + BAR_H - srcFillH,
                        x + SRC_BAR_X + BAR_W, y + BAR_Y + BAR_H, COLOR_SOURCE);
            }
        }

        // Column of four slots on the right
        for (int i = 0; i < 4; i++) {
            // Four 18 px slot frames stacked at the right edge.
            drawSlotBg(g, x + 133, y + 17 + i * 18);
        }

        // Player inventory
        for (int row = 0; row < 3; row++)
            for (int col = 0; col < 9; col++)
                drawSlotBg(g, x + 7 + col * 18, y + 97 + row * 18);

        // Hotbar
        for (int col = 0; col < 9; col++)
            drawSlotBg(g, x + 7 + col * 18, y + 155);
    }

    private void renderStatsTab(GuiGraphics g, int x, int y, int w) {
        // Starts at y + 18, just below the title separator.
        NetworkStatsPanel.render(g, font, x, y + 18, w, menu.getStats());
    }

    @Override
    protected void renderLabels(GuiGraphics g, int mx, int my) {
        // Coordinates here are relative to the panel's top-left corner, because the pose is
        // translated by leftPos/topPos before this is called.
        g.drawString(font, title, titleLabelX, titleLabelY, 0xFFCCCCDD, false);
        if (activeTab == TAB_MAIN) {
            // Player inventory label (hidden on stats tab)
            g.drawString(font, playerInventoryTitle, inventoryLabelX, inventoryLabelY, 0xFFAAAAAA, false);

            int srcCapacity = menu.getSourceCapacity();
            // Text shifts right from 30 to 50 when the source bar occupies x 28 to 44.
            int textX = srcCapacity > 0 ? 50 : 30;
            int stored = menu.getEnergyStored();
            int max = menu.getMaxEnergy();
            String storageText = formatFE(stored) + " / " + formatFE(max) + " FE";
            g.drawString(font, storageText, textX, 18, 0xFFAAAAAA, false);

            // 2 is active, 1 is low power, and any other value shows as offline.
            int state = menu.getNetworkState();
            Component stateText;
            int stateColor;
            if (state == 2) {
                stateText = Component.translatable("gui.great_storage.state.active");
                stateColor = 0xFF00CC00;
            } else if (state == 1) {
                stateText = Component.translatable("gui.great_storage.state.low_power");
                stateColor = 0xFFFFAA00;
            } else {
                stateText = Component.translatable("gui.great_storage.state.offline");
                stateColor = 0xFFDD2200;
            }
            g.drawString(font, stateText, textX, 30, stateColor, false);

            // Source energy label (only when available)
            if (srcCapacity > 0) {
                int srcStored = menu.getSourceStored();
                String srcText = formatFE(srcStored) + " / " + formatFE(srcCapacity) + " Source";
                g.drawString(font, srcText, textX, 42, COLOR_SOURCE, false);
            }
        }
    }

    @Override
    public void render(GuiGraphics g, int mx, int my, float dt) {
        // The stats branch redoes the steps super.render would take, minus slots: background,
        // panel, then labels under the same leftPos/topPos translation that renderLabels'
        // panel-relative coordinates rely on.
        if (activeTab == TAB_STATS) {
            // Stats tab is drawn without slots, so super is skipped
            renderBackground(g, mx, my, dt);
            renderBg(g, dt, mx, my);
            g.pose().pushPose();
            g.pose().translate(leftPos, topPos, 0);
            renderLabels(g, mx, my);
            g.pose().popPose();
            renderTabs(g, mx, my);
        } else {
            super.render(g, mx, my, dt);
            renderTabs(g, mx, my);
            // Item tooltips for hovered slots come first; the bar tooltips below are only checked
            // afterwards.
            renderTooltip(g, mx, my);

            int bx = leftPos + BAR_X - 1;
            int by = topPos + BAR_Y - 1;
            // The hover area includes the 1 px frame around the bar, and the bounds are inclusive
            // on both ends.
            if (mx >= bx && mx <= bx + BAR_W + 1 && my >= by && my <= by + BAR_H + 1) {
                int stored = menu.getEnergyStored();
                int max = menu.getMaxEnergy();
                // Shows exact numbers, unlike the K/M shortened label.
                g.renderTooltip(font, Component.literal(stored + " / " + max + " FE"), mx, my);
            }

            if (menu.getSourceCapacity() > 0) {
                int sbx = leftPos + SRC_BAR_X - 1;
                int sby = topPos + BAR_Y - 1;
                if (mx >= sbx && mx <= sbx + BAR_W + 1 && my >= sby && my <= sby + BAR_H + 1) {
                    g.renderTooltip(font, Component.literal(
                            menu.getSourceStored() + " / " + menu.getSourceCapacity() + " Source"), mx, my);
                }
            }
        }
    }

    private void renderTabs(GuiGraphics g, int mouseX, int mouseY) {
        if (tabLabels == null) return;
        // Tabs sit directly above the panel, with their bottom edge on topPos.
        int ty = topPos - TAB_HEIGHT;
        // Centres the strip, e.g. imageWidth 176 and a 100 px strip start 38 px in from leftPos.
        int tx = leftPos + (imageWidth - tabBarTotalW) / 2;
        for (int i = 0; i < tabLabels.length; i++) {
            boolean active = (i == activeTab);
            // The active tab never takes the hover colour.
            boolean hover = !active && mouseX >= tx && mouseX < tx + tabWidths[i]
                    && mouseY >= ty && mouseY < ty + TAB_HEIGHT;
            int bg = active ? BG_ACTIVE : (hover ? BG_HOVER : BG_INACTIVE);
            g.fill(tx + 1, ty + 1, tx + tabWidths[i] - 1, ty + TAB_HEIGHT, bg);
            g.fill(tx + 1, ty, tx + tabWidths[i] - 1, ty + 1, BORDER_LT);
            g.fill(tx, ty + 1, tx + 1, ty + TAB_HEIGHT, BORDER_LT);
            g.fill(tx + tabWidths[i] - 1, ty + 1, tx + tabWidths[i], ty + TAB_HEIGHT, BORDER_DK);
            // Only inactive tabs get a dark bottom edge, so the active tab's fill runs straight
            // into the panel top.
            if (!active) {
                g.fill(tx, ty + TAB_HEIGHT - 1, tx + tabWidths[i], ty + TAB_HEIGHT, BORDER_DK);
            }
            int textColor = active ? TEXT_ACTIVE : TEXT_INACTIVE;
            // Centres the label inside its tab.
            int textX = tx + (tabWidths[i] - font.width(tabLabels[i])) / 2;
            int textY = ty + 4;
            g.drawString(font, tabLabels[i], textX, textY, textColor, false);
            tx += tabWidths[i] + TAB_GAP;
        }
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (tabLabels != null) {
            // Hit testing repeats renderTabs' geometry, so the two must stay in step.
            int ty = topPos - TAB_HEIGHT;
            int tx = leftPos + (imageWidth - tabBarTotalW) / 2;
            int mx = (int) mouseX, my = (int) mouseY;
            if (my >= ty && my < ty + TAB_HEIGHT) {
                for (int i = 0; i < tabLabels.length; i++) {
                    if (mx >= tx && mx < tx + tabWidths[i]) {
                        // Clicking the already active tab changes nothing, but the click is still
                        // consumed.
                        if (i != activeTab) {
                            activeTab = i;
                            applyTabHeight();
                        }
                        return true;
                    }
                    tx += tabWidths[i] + TAB_GAP;
                }
            }
        }
        // Keeps slot interaction from reaching super while slots are hidden.
        if (activeTab == TAB_STATS) return true; // swallow clicks on stats page
        return super.mouseClicked(mouseX, mouseY, button);
    }

    /**
     * An 18x18 slot frame: dark top and left edges, light bottom and right edges, and a 16x16
     * inner fill.
     */
    private void drawSlotBg(GuiGraphics g, int sx, int sy) {
        g.fill(sx, sy, sx + 18, sy + 1, SLOT_DK);
        g.fill(sx, sy, sx + 1, sy + 18, SLOT_DK);
        g.fill(sx + 1, sy + 1, sx + 17, sy + 17, SLOT_BG);
        g.fill(sx + 17, sy, sx + 18, sy + 18, SLOT_LT);
        g.fill(sx, sy + 17, sx + 18, sy + 18, SLOT_LT);
    }

    /**
     * Shortens to one decimal place, e.g. 1500 gives "1.5K" and 2500000 gives "2.5M"; values below
     * 1000 print as is.
     */
    private String formatFE(int fe) {
        if (fe >= 1000000) return String.format("%.1fM", fe / 1000000.0);
        if (fe >= 1000) return String.format("%.1fK", fe / 1000.0);
        return String.valueOf(fe);
    }
}
