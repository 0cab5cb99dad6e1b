/*
 * Draws a network statistics snapshot as a column of sections, moving a running y coordinate down
 * the panel. Each helper that draws a row returns the next y, so the sections stack with no fixed
 * positions, and the rows for chemicals and source appear only when their capacity is positive.
 * Values go through DisplayUtil for formatting. Bars and the energy graph scale stored amounts
 * against their capacity and draw nothing inside when the capacity is zero.
 */
package net.solvetro.greatstorage.client.gui;

import net.solvetro.greatstorage.api.network.NetworkStatsSnapshot;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;

/**
 * Draws a network statistics snapshot: energy (with its history graph), storage
 * usage per kind, node counts and crafting activity. Shared by the controller's
 * stats tab and the wireless stats screen.
 */
public final class NetworkStatsPanel {

    private static final int PAD = 8;
    private static final int LINE = 10;
    private static final int GRAPH_H = 30;

    private static final int TEXT_BRIGHT = 0xFFCCCCDD;
    private static final int TEXT_DIM    = 0xFFAAAAAA;
    private static final int SEP_DK      = 0xFF1A1A24;
    private static final int SEP_LT      = 0xFF404050;
    private static final int BAR_BG      = 0xFF111118;
    private static final int GRAPH_BG    = 0xFF1E1E28;
    private static final int GRAPH_FG    = 0xFF00AA00;
    private static final int PROD_COLOR  = 0xFF30DD30;
    private static final int USE_COLOR   = 0xFFDD5030;

    private static final int COLOR_ENERGY    = 0xFF00CC00;
    private static final int COLOR_ITEMS     = 0xFF3090FF;
    private static final int COLOR_FLUIDS    = 0xFF40CCCC;
    private static final int COLOR_CHEMICALS = 0xFFC0FF40;
    private static final int COLOR_SOURCE    = 0xFF9B59FF;

    private NetworkStatsPanel() {}

    public static void render(GuiGraphics g, Font font, int x, int y, int width, NetworkStatsSnapshot s) {
        // A null snapshot draws the EMPTY snapshot instead, so every section still lays out.
        if (s == null) s = NetworkStatsSnapshot.EMPTY;
        int left = x + PAD;
        int right = x + width - PAD;
        int cy = y + 4;

        // ── Energy ───────────────────────────────────────────────────────────
        g.drawString(font, "Energy", left, cy, TEXT_BRIGHT, false);
        cy += LINE + 1;
        g.drawString(font, DisplayUtil.formatCount(s.energyStored()) + " / "
                + DisplayUtil.formatCount(s.energyCapacity()) + " FE", left, cy, TEXT_DIM, false);
        String use = "-" + DisplayUtil.formatCount(s.energyConsumption()) + " FE/t";
        String prod = "+" + DisplayUtil.formatCount(s.energyProduction()) + " ";
        // Consumption is right-aligned at the panel's right edge, and production is placed just
        // left of it, so together they read "+P -C FE/t".
        int useX = right - font.width(use);
        g.drawString(font, use, useX, cy, USE_COLOR, false);
        g.drawString(font, prod, useX - font.width(prod), cy, PROD_COLOR, false);
        cy += LINE;
        drawBar(g, left, cy, right - left, 6, s.energyStored(), s.energyCapacity(), COLOR_ENERGY);
        cy += 9;
        drawHistory(g, left, cy, right - left, s.energyHistory(), s.energyCapacity());
        cy += GRAPH_H + 4;

        // ── Storage ──────────────────────────────────────────────────────────
        cy = separator(g, x, cy, width);
        g.drawString(font, "Storage", left, cy, TEXT_BRIGHT, false);
        cy += LINE + 1;
        cy = storageRow(g, font, left, right, cy, "Items", s.itemsUsed(), s.itemsCapacity(), false, COLOR_ITEMS);
        cy = storageRow(g, font, left, right, cy, "Fluids", s.fluidsUsed(), s.fluidsCapacity(), true, COLOR_FLUIDS);
        // Rows with no capacity are skipped, so the Network section moves up by one 17-pixel row
        // for each missing kind.
        if (s.chemicalsCapacity() > 0) {
            cy = storageRow(g, font, left, right, cy, "Chemicals", s.chemicalsUsed(), s.chemicalsCapacity(), true, COLOR_CHEMICALS);
        }
        if (s.sourceCapacity() > 0) {
            cy = storageRow(g, font, left, right, cy, "Source", s.sourceUsed(), s.sourceCapacity(), false, COLOR_SOURCE);
        }

        // ── Nodes and activity ───────────────────────────────────────────────
        cy = separator(g, x, cy, width);
        g.drawString(font, "Network", left, cy, TEXT_BRIGHT, false);
        cy += LINE + 1;
        // The right column of the node counts starts 2 pixels past the centre; the left column's
        // values end 6 pixels before that point.
        int mid = x + width / 2 + 2;
        cy = pair(g, font, left, mid, right, cy, "Nodes", s.totalNodes(), "Cables", s.cableCount());
        cy = pair(g, font, left, mid, right, cy, "Drives", s.driveCount(), "Terminals", s.terminalCount());
        cy = pair(g, font, left, mid, right, cy, "CPUs", s.cpuCount(), "Providers", s.providerCount());
        cy = pair(g, font, left, mid, right, cy, "Other", s.otherCount(), "Patterns", s.registeredPatterns());
        // The active-jobs count fills only the left column of a last row, and nothing is returned,
        // so it must be drawn last.
        stat(g, font, left, mid - 6, cy, "Active jobs", s.activeJobs());
    }

    private static int separator(GuiGraphics g, int x, int cy, int width) {
        g.fill(x + 4, cy, x + width - 4, cy + 1, SEP_DK);
        g.fill(x + 4, cy + 1, x + width - 4, cy + 2, SEP_LT);
        // This step of 4 covers the two separator lines and a 2-pixel gap before the next heading.
        return cy + 4;
    }

    private static int storageRow(GuiGraphics g, Font font, int left, int right, int cy, String label,
                                  long used, long capacity, boolean mB, int color) {
        g.drawString(font, label, left, cy, TEXT_DIM, false);
        String value = mB
                ? DisplayUtil.formatMB(used) + " / " + DisplayUtil.formatMB(capacity) + " mB"
                : DisplayUtil.formatCount(used) + " / " + DisplayUtil.formatCount(capacity);
        g.drawString(font, value, right - font.width(value), cy, TEXT_BRIGHT, false);
        drawBar(g, left, cy + LINE, right - left, 4, used, capacity, color);
        // Each storage row takes 17 pixels: a text line, then a 4-pixel bar starting LINE pixels
        // below the text, then a small gap.
        return cy + LINE + 7;
    }

    private static int pair(GuiGraphics g, Font font, int left, int mid, int right, int cy,
                            String labelA, int valueA, String labelB, int valueB) {
        stat(g, font, left, mid - 6, cy, labelA, valueA);
        stat(g, font, mid, right, cy, labelB, valueB);
        return cy + LINE;
    }

    private static void stat(GuiGraphics g, Font font, int left, int right, int cy, String label, int value) {
        g.drawString(font, label, left, cy, TEXT_DIM, false);
        String v = String.valueOf(value);
        g.drawString(font, v, right - font.width(v), cy, TEXT_BRIGHT, false);
    }

    private static void drawBar(GuiGraphics g, int x, int y, int w, int h, long value, long max, int color) {
        g.fill(x - 1, y - 1, x + w + 1, y + h + 1, BAR_BG);
        // With zero capacity or a non-positive value, only the dark frame is drawn, and the
        // division below is never reached.
        if (max <= 0 || value <= 0) return;
        // A positive value fills at least 1 pixel and at most the full width; for example, 250 of
        // 1000 in a 100-pixel bar fills 25 pixels.
        int filled = (int) Math.max(1, Math.min(w, (double) value / max * w));
        g.fill(x, y, x + filled, y + h, color);
    }

    /** One column per sample (newest on the right); samples are squeezed when there are more than columns. */
    private static void drawHistory(GuiGraphics g, int x, int y, int w, int[] history, int capacity) {
        g.fill(x - 1, y - 1, x + w + 1, y + GRAPH_H + 1, BAR_BG);
        g.fill(x, y, x + w, y + GRAPH_H, GRAPH_BG);
        if (history == null || history.length == 0 || capacity <= 0) return;
        // With fewer samples than pixels, each sample gets one column and start right-aligns them;
        // with more, the samples are split into equal buckets.
        int columns = Math.min(w, history.length);
        int start = x + w - columns;
        for (int c = 0; c < columns; c++) {
            // The bucket bounds use long arithmetic; for example, 300 samples over 150 columns
            // give column c the samples 2c and 2c+1.
            int from = (int) ((long) c * history.length / columns);
            int to = (int) ((long) (c + 1) * history.length / columns);
            long sum = 0;
            for (int i = from; i < to; i++) sum += history[i];
            long avg = sum / Math.max(1, to - from);
            // The average is scaled to the graph height and clamped; an average of 500 against a
            // capacity of 1000 draws 15 of the 30 pixels.
            int h = (int) Math.min(GRAPH_H, avg * GRAPH_H / capacity);
            if (h > 0) g.fill(start + c, y + GRAPH_H - h, start + c + 1, y + GRAPH_H, GRAPH_FG);
        }
    }
}
