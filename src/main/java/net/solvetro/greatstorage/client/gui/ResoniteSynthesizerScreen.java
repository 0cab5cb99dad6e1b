/*
 * Draws the synthesizer's container screen entirely from filled rectangles: a bevelled panel, slot
 * wells, an arrow with a progress overlay, a vertical energy gauge and the player inventory grid.
 * Progress and energy are read from the menu on every frame, so the drawing follows whatever
 * values the menu currently holds. The third input well is drawn only while the auto-reseed config
 * option is on. Hovering the gauge adds a stored/capacity FE tooltip, and then the normal slot
 * tooltip is drawn.
 */
package net.solvetro.greatstorage.client.gui;

import java.util.List;

import net.solvetro.greatstorage.config.GreatStorageConfig;
import net.solvetro.greatstorage.world.inventory.ResoniteSynthesizerMenu;
import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

public class ResoniteSynthesizerScreen extends AbstractContainerScreen<ResoniteSynthesizerMenu> {

    private static final int BG           = 0xFF282834;
    private static final int BORDER_LT    = 0xFF373746;
    private static final int BORDER_DK    = 0xFF1A1A24;
    private static final int SLOT_BG      = 0xFF191923;
    private static final int SLOT_LT      = 0xFF303040;
    private static final int SLOT_DK      = 0xFF111118;
    private static final int SEP_DK       = 0xFF1A1A24;
    private static final int SEP_LT       = 0xFF404050;
    private static final int TEXT_BRIGHT  = 0xFFCCCCDD;
    private static final int TEXT_DIM     = 0xFFAAAAAA;
    private static final int ARROW_COLOR  = 0xFF555566;
    private static final int PROGRESS_FG  = 0xFFB060FF;
    private static final int FE_BG        = 0xFF222230;
    private static final int FE_FG        = 0xFFCC3030;

    /**
     * Offsets from the panel's top-left corner where the wells are drawn. Item icons are placed
     * from the menu's own slot positions, so these must be kept aligned with them by hand.
     */
    private static final int SEED_X     = 44;
    private static final int SEED_Y     = 20;
    private static final int DEEPSLATE_X = 44;
    private static final int DEEPSLATE_Y = 42;
    private static final int QUARTZ_X   = 44;
    private static final int QUARTZ_Y   = 64;
    private static final int OUTPUT_X   = 116;
    private static final int OUTPUT_Y   = 42;
    /**
     * Interior of the energy gauge, 12 by 62 pixels; the dark frame adds one pixel on each side.
     */
    private static final int FE_X  = 156;
    private static final int FE_Y  = 20;
    private static final int FE_W  = 12;
    private static final int FE_H  = 62;

    public ResoniteSynthesizerScreen(ResoniteSynthesizerMenu menu, Inventory inv, Component title) {
        super(menu, inv, title);
        // A height of 200 leaves room for the inventory rows at 102 to 178. The label at 90 also
        // places the separator drawn at 86.
        this.imageWidth        = 176;
        this.imageHeight       = 200;
        this.inventoryLabelY   = 90;
    }

    @Override
    protected void renderBg(GuiGraphics g, float partialTick, int mouseX, int mouseY) {
        int x = leftPos, y = topPos, w = imageWidth, h = imageHeight;

        g.fill(x, y, x + w, y + h, BG);

        // Light top and left edges with dark right and bottom edges give a raised bevel.
        g.fill(x,           y,             x + w,     y + 1,     BORDER_LT);
        g.fill(x,           y,             x + 1,     y + h,     BORDER_LT);
        g.fill(x + w - 1,   y,             x + w,     y + h,     BORDER_DK);
        g.fill(x,           y + h - 1,     x + w,     y + h,     BORDER_DK);

        g.fill(x + 4, y + 16, x + w - 4, y + 17, SEP_DK);
        g.fill(x + 4, y + 17, x + w - 4, y + 18, SEP_LT);

        drawSlotBg(g, x + SEED_X,      y + SEED_Y);
        drawSlotBg(g, x + DEEPSLATE_X, y + DEEPSLATE_Y);
        if (GreatStorageConfig.synthesizerAutoReseed.get()) {
            drawSlotBg(g, x + QUARTZ_X, y + QUARTZ_Y);
        }
        drawSlotBg(g, x + OUTPUT_X,    y + OUTPUT_Y);

        // The shaft is 30 by 3 pixels, and two stacked blocks form the head, reaching x + 33.
        int arrowX = x + 70, arrowY = y + OUTPUT_Y + 5;
        g.fill(arrowX,      arrowY,       arrowX + 30, arrowY + 3, ARROW_COLOR);
        g.fill(arrowX + 28, arrowY - 2,   arrowX + 31, arrowY + 5, ARROW_COLOR);
        g.fill(arrowX + 31, arrowY - 1,   arrowX + 33, arrowY + 4, ARROW_COLOR);

        float pct = menu.getProgressPercent();
        if (pct > 0) {
            // Only the shaft fills. For example, pct 0.5 gives 15 pixels, and pct 0.02 truncates
            // to 0.
            int fillW = (int)(30 * pct);
            g.fill(arrowX, arrowY, arrowX + fillW, arrowY + 3, PROGRESS_FG);
        }

        g.fill(x + FE_X - 1, y + FE_Y - 1, x + FE_X + FE_W + 1, y + FE_Y + FE_H + 1, SLOT_DK);
        g.fill(x + FE_X,     y + FE_Y,     x + FE_X + FE_W,     y + FE_Y + FE_H,     FE_BG);

        int cap = menu.getEnergyCapacity();
        // A zero capacity skips the bar, which avoids dividing by zero.
        if (cap > 0) {
            // Widening to long keeps stored * 62 from overflowing int. For example, 5000 of 10000
            // gives 31 pixels, filled upward from the bottom. The clamp holds the bar inside 0..62
            // if stored exceeds capacity.
            int filled = (int)((long) menu.getEnergyStored() * FE_H / cap);
            filled = Math.max(0, Math.min(FE_H, filled));
            if (filled > 0) {
                g.fill(x + FE_X, y + FE_Y + FE_H - filled,
                       x + FE_X + FE_W, y + FE_Y + FE_H, FE_FG);
            }
        }

        // The separator sits 4 pixels above the inventory label.
        int sepY = y + inventoryLabelY - 4;
        g.fill(x + 4, sepY,     x + w - 4, sepY + 1, SEP_DK);
        g.fill(x + 4, sepY + 1, x + w - 4, sepY + 2, SEP_LT);

        // Three rows of nine at an 18-pixel pitch end at 156; the hotbar at 160 leaves a 4-pixel
        // gap.
        for (int row = 0; row < 3; row++)
            for (int col = 0; col < 9; col++)
                drawSlotBg(g, x + 8 + col * 18, y + 102 + row * 18);
        for (int col = 0; col < 9; col++)
            drawSlotBg(g, x + 8 + col * 18, y + 160);
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        super.render(g, mouseX, mouseY, partialTick);

        int bx = leftPos + FE_X, by = topPos + FE_Y;
        // Tests only the gauge interior, not its frame; right and bottom edges are exclusive.
        if (mouseX >= bx && mouseX < bx + FE_W && mouseY >= by && mouseY < by + FE_H) {
            g.renderComponentTooltip(font, List.of(
                    Component.literal(menu.getEnergyStored() + " / " + menu.getEnergyCapacity() + " FE")
                            .withStyle(ChatFormatting.RED)), mouseX, mouseY);
        }

        this.renderTooltip(g, mouseX, mouseY);
    }

    @Override
    protected void renderLabels(GuiGraphics g, int mouseX, int mouseY) {
        g.drawString(font, this.title,           titleLabelX,      titleLabelY,      TEXT_BRIGHT, false);
        g.drawString(font, playerInventoryTitle, inventoryLabelX,  inventoryLabelY,  TEXT_DIM,    false);
    }

    /**
     * An 18-by-18 well with dark top/left and light bottom/right edges looks inset around a
     * 16-by-16 interior.
     */
    private void drawSlotBg(GuiGraphics g, int sx, int sy) {
        g.fill(sx,      sy,      sx + 18, sy + 1,  SLOT_DK);
        g.fill(sx,      sy,      sx + 1,  sy + 18, SLOT_DK);
        g.fill(sx + 1,  sy + 1,  sx + 17, sy + 17, SLOT_BG);
        g.fill(sx + 17, sy,      sx + 18, sy + 18, SLOT_LT);
        g.fill(sx,      sy + 17, sx + 18, sy + 18, SLOT_LT);
    }
}
