/*
 * Draws the client panel for a crafting-requester menu entirely from filled rectangles, with no
 * texture. It has a bordered 176×166 panel, a 3×3 grid of slot cells each with a coloured status
 * bar read from the menu, and the usual 3×9 player inventory plus hotbar. renderBg lays out every
 * cell through drawSlotBg, renderLabels adds the two captions, and render puts tooltips above
 * everything. Items are placed by the menu's slot positions, so the cell offsets here line up only
 * while both use the same coordinates.
 */
package net.solvetro.greatstorage.client.gui;

import net.solvetro.greatstorage.world.inventory.CraftingRequesterMenu;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

public class CraftingRequesterScreen extends AbstractContainerScreen<CraftingRequesterMenu> {

    // ── Colours ──────────────────────────────────────────────────────────────
    private static final int BG        = 0xFF282834;
    private static final int BORDER_LT = 0xFF373746;
    private static final int BORDER_DK = 0xFF1A1A24;

    private static final int SLOT_BG = 0xFF191923;  // dark liner
    private static final int SLOT_LT = 0xFF303040;
    private static final int SLOT_DK = 0xFF111118;
    private static final int SEP_DK    = 0xFF1A1A24;
    private static final int SEP_LT    = 0xFF404050;

    private static final int TEXT_BRIGHT  = 0xFFCCCCDD;
    private static final int TEXT_DIM     = 0xFFAAAAAA;

    private static final int STATUS_IDLE     = 0xFF555566;
    private static final int STATUS_OK       = 0xFF30DD30;
    private static final int STATUS_CRAFTING = 0xFF40CCCC;
    private static final int STATUS_ERROR    = 0xFFDD3030;

    // ── Construction ─────────────────────────────────────────────────────────

    public CraftingRequesterScreen(CraftingRequesterMenu menu,
                                   Inventory playerInv, Component title) {
        super(menu, playerInv, title);
        // Set in the constructor so the base class uses this size when it centres the panel and
        // computes leftPos and topPos.
        this.imageWidth  = 176;
        this.imageHeight = 166;
    }

    // ── Background ───────────────────────────────────────────────────────────

    @Override
    protected void renderBg(GuiGraphics g, float partialTick, int mouseX, int mouseY) {
        int x = leftPos;
        int y = topPos;
        int w = imageWidth;
        int h = imageHeight;

        // Main panel
        g.fill(x, y, x + w, y + h, BG);
        // Bevel: the top and left edges are drawn light and the right and bottom edges dark, each
        // one pixel wide, over the already filled panel.
        g.fill(x,         y,         x + w, y + 1,   BORDER_LT);
        g.fill(x,         y,         x + 1, y + h,   BORDER_LT);
        g.fill(x + w - 1, y,         x + w, y + h,   BORDER_DK);
        g.fill(x,         y + h - 1, x + w, y + h,   BORDER_DK);

        // Separator below the title (local y=13)
        g.fill(x + 4, y + 13, x + w - 4, y + 14, SEP_DK);
        g.fill(x + 4, y + 14, x + w - 4, y + 15, SEP_LT);

        // ── 3×3 grid + status indicators ───────────────────────────────────
        // Grid slots start at local x=62, y=17
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 3; col++) {
                // Cells are 18 pixels apart, so the columns start at local x 62, 80 and 98 and the
                // rows at y 17, 35 and 53. The grid ends at y 71, just above the separator at 72.
                int sx = x + 62 + col * 18;
                int sy = y + 17 + row * 18;
                drawSlotBg(g, sx, sy);

                // Status indicator: 3px wide, 6px tall coloured bar right of the slot
                int status     = menu.getSlotStatus(col + row * 3);
                int statusColor = switch (status) {
                    case 1  -> STATUS_OK;
                    case 2  -> STATUS_CRAFTING;
                    case 3  -> STATUS_ERROR;
                    default -> STATUS_IDLE;
                };
                // The bar starts one pixel right of the 18-pixel cell and covers rows 6 to 11 of
                // it. For the last column it spans local x 117 to 119, well inside the panel
                // width.
                g.fill(sx + 19, sy + 6, sx + 22, sy + 12, statusColor);
            }
        }

        // ── Player inventory ──────────────────────────────────────────────
        // Separator before player inv (local y=72)
        g.fill(x + 4, y + 72, x + w - 4, y + 73, SEP_DK);
        g.fill(x + 4, y + 73, x + w - 4, y + 74, SEP_LT);

        // 3 rows of 9 (starting at local y=84)
        for (int row = 0; row < 3; row++)
            for (int col = 0; col < 9; col++)
                drawSlotBg(g, x + 8 + col * 18, y + 84 + row * 18);

        // Separator before hotbar (local y=138)
        g.fill(x + 4, y + 138, x + w - 4, y + 139, SEP_DK);
        g.fill(x + 4, y + 139, x + w - 4, y + 140, SEP_LT);

        // Hotbar (local y=142)
        for (int col = 0; col < 9; col++)
            drawSlotBg(g, x + 8 + col * 18, y + 142);

    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        super.render(g, mouseX, mouseY, partialTick);
        // Called after super.render so the hovered slot's tooltip is drawn over the panel and the
        // items.
        renderTooltip(g, mouseX, mouseY);
    }

    @Override
    protected void renderLabels(GuiGraphics g, int mouseX, int mouseY) {
        g.drawString(this.font, this.title, this.titleLabelX, this.titleLabelY, TEXT_BRIGHT, false);
        // Fixed at (8, 75) in panel-relative coordinates, so it sits between the separator ending
        // at 74 and the first inventory row at 84. The last argument turns off the text shadow.
        g.drawString(this.font, this.playerInventoryTitle, 8, 75, TEXT_DIM, false);
    }

    // ── Slot background (dark field with light-source bevel) ─────────────────

    private void drawSlotBg(GuiGraphics g, int sx, int sy) {
        // The right and bottom edges are drawn last, so the corners where they meet the dark edges
        // (top-right and bottom-left) end up light. Reordering these fills changes those corner
        // pixels.
        g.fill(sx,          sy,          sx + 18, sy + 1,  SLOT_DK);
        g.fill(sx,          sy,          sx + 1,  sy + 18, SLOT_DK);
        g.fill(sx + 1,      sy + 1,      sx + 17, sy + 17, SLOT_BG);
        g.fill(sx + 17,     sy,          sx + 18, sy + 18, SLOT_LT);
        g.fill(sx,          sy + 17,     sx + 18, sy + 18, SLOT_LT);
    }
}
