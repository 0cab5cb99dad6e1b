/*
 * Draws the Network Infuser screen: frames for the first three menu slots, an arrow that fills
 * with the menu's progress, and the player inventory below. The progress percentage is read in
 * both renderBg and renderLabels, so the arrow and the percent text show the same synced value
 * each frame. The inventory row positions are copied here as constants, and they have to stay
 * equal to the menu's player slot positions.
 */
package net.solvetro.greatstorage.client.gui;

import net.solvetro.greatstorage.world.inventory.NetworkInfuserMenu;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;

/** Network Infuser: input and catalyst on the left, output on the right, progress arrow between. */
public class NetworkInfuserScreen extends AbstractContainerScreen<NetworkInfuserMenu> {

    private static final int BG          = 0xFF282834;
    private static final int BORDER_LT   = 0xFF373746;
    private static final int BORDER_DK   = 0xFF1A1A24;
    private static final int SLOT_BG     = 0xFF191923;
    private static final int SLOT_LT     = 0xFF303040;
    private static final int SLOT_DK     = 0xFF111118;
    private static final int SEP_DK      = 0xFF1A1A24;
    private static final int SEP_LT      = 0xFF404050;
    private static final int TEXT_BRIGHT = 0xFFCCCCDD;
    private static final int TEXT_DIM    = 0xFFAAAAAA;
    private static final int ARROW_COLOR = 0xFF555566;
    private static final int PROGRESS_FG = 0xFF40CCCC;

    /**
     * The machine's own slots are menu indices 0 to 2; the player inventory slots come after them
     * and get frames from the fixed grid below.
     */
    private static final int MACHINE_SLOTS = 3;
    private static final int PLAYER_INV_Y = 102; // matches the menu's player slots
    private static final int HOTBAR_Y = 160;

    public NetworkInfuserScreen(NetworkInfuserMenu menu, Inventory playerInv, Component title) {
        super(menu, playerInv, title);
        this.imageWidth = 176;
        // 160 + 18 + 6 gives a height of 184 pixels, which ends 6 pixels below the hotbar frames.
        this.imageHeight = HOTBAR_Y + 18 + 6;
        this.inventoryLabelY = PLAYER_INV_Y - 11;
    }

    @Override
    protected void renderBg(GuiGraphics g, float partialTick, int mouseX, int mouseY) {
        int x = leftPos, y = topPos, w = imageWidth, h = imageHeight;
        g.fill(x, y, x + w, y + h, BG);
        g.fill(x, y, x + w, y + 1, BORDER_LT);
        g.fill(x, y, x + 1, y + h, BORDER_LT);
        g.fill(x + w - 1, y, x + w, y + h, BORDER_DK);
        g.fill(x, y + h - 1, x + w, y + h, BORDER_DK);

        g.fill(x + 4, y + 14, x + w - 4, y + 15, SEP_DK);
        g.fill(x + 4, y + 15, x + w - 4, y + 16, SEP_LT);

        for (int i = 0; i < MACHINE_SLOTS; i++) {
            Slot s = menu.getSlot(i);
            drawSlotBg(g, x + s.x - 1, y + s.y - 1);
        }

        // Arrow from input (44,35) to output (116,35)
        int arrowX = x + 70, arrowY = y + 35 + 6;
        g.fill(arrowX,      arrowY,     arrowX + 30, arrowY + 3, ARROW_COLOR);
        g.fill(arrowX + 28, arrowY - 2, arrowX + 31, arrowY + 5, ARROW_COLOR);
        g.fill(arrowX + 31, arrowY - 1, arrowX + 33, arrowY + 4, ARROW_COLOR);
        float pct = menu.getProgressPercent();
        if (pct > 0) {
            // The fill is clamped to the shaft length; a progress of 0.5 fills 15 of the 30
            // pixels, and a value above 1 never draws past the head.
            g.fill(arrowX, arrowY, arrowX + (int) (30 * Math.min(1f, pct)), arrowY + 3, PROGRESS_FG);
        }

        int sepY = y + PLAYER_INV_Y - 14;
        g.fill(x + 4, sepY, x + w - 4, sepY + 1, SEP_DK);
        g.fill(x + 4, sepY + 1, x + w - 4, sepY + 2, SEP_LT);
        for (int row = 0; row < 3; row++)
            for (int col = 0; col < 9; col++)
                drawSlotBg(g, x + 7 + col * 18, y + PLAYER_INV_Y - 1 + row * 18);
        for (int col = 0; col < 9; col++)
            drawSlotBg(g, x + 7 + col * 18, y + HOTBAR_Y - 1);
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        super.render(g, mouseX, mouseY, partialTick);
        renderTooltip(g, mouseX, mouseY);
    }

    @Override
    protected void renderLabels(GuiGraphics g, int mouseX, int mouseY) {
        g.drawString(font, title, titleLabelX, titleLabelY, TEXT_BRIGHT, false);
        g.drawString(font, playerInventoryTitle, inventoryLabelX, inventoryLabelY, TEXT_DIM, false);
        float pct = menu.getProgressPercent();
        if (pct > 0) {
            // Label coordinates are relative to the panel; the text is centred on x 86 and placed
            // under the arrow, and the cast truncates, so 0.999 shows as 99%.
            String text = (int) (pct * 100) + "%";
            g.drawString(font, text, 86 - font.width(text) / 2, 50, TEXT_DIM, false);
        }
        g.drawString(font, "Catalyst", 66, 67, TEXT_DIM, false);
    }

    private void drawSlotBg(GuiGraphics g, int sx, int sy) {
        g.fill(sx,      sy,      sx + 18, sy + 1,  SLOT_DK);
        g.fill(sx,      sy,      sx + 1,  sy + 18, SLOT_DK);
        g.fill(sx + 1,  sy + 1,  sx + 17, sy + 17, SLOT_BG);
        g.fill(sx + 17, sy,      sx + 18, sy + 18, SLOT_LT);
        g.fill(sx,      sy + 17, sx + 18, sy + 18, SLOT_LT);
    }
}
