/*
 * Draws the drive's panel and, for each disk slot whose disk reports a positive capacity, a
 * one-pixel usage bar along the bottom of the slot. The menu supplies the bay layout constants and
 * static capacity and usage lookups for a disk stack. renderBg draws the frame, a dark block
 * behind the bays sized from DISK_SLOTS and DISK_COLS, slot frames at each disk slot's own
 * position, and the player inventory. render adds the bars after super.render, so they are drawn
 * over the item icons, then the tooltips.
 */
package net.solvetro.greatstorage.client.gui;

import net.solvetro.greatstorage.world.inventory.UniversalDriveMenu;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/** Universal Drive: eight disk bays, each with a usage bar coloured like the drive's LEDs. */
public class UniversalDriveScreen extends AbstractContainerScreen<UniversalDriveMenu> {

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
    private static final int LED_GREEN   = 0xFF30DD30;
    private static final int LED_YELLOW  = 0xFFDDDD30;
    private static final int LED_RED     = 0xFFDD3030;

    public UniversalDriveScreen(UniversalDriveMenu menu, Inventory playerInv, Component title) {
        super(menu, playerInv, title);
        this.imageWidth = 176;
        this.imageHeight = UniversalDriveMenu.HOTBAR_Y + 18 + 6;
        this.inventoryLabelY = UniversalDriveMenu.INV_Y - 11;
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

        // Bay frame around the two rows of disks
        int rows = UniversalDriveMenu.DISK_SLOTS / UniversalDriveMenu.DISK_COLS;
        // The block starts 3 px up and left of the first bay and is DISK_COLS×18 + 4 wide. That
        // covers the slot frames, which start 1 px out, plus a 2 px margin on each side.
        int fx = x + UniversalDriveMenu.DISK_X - 3, fy = y + UniversalDriveMenu.DISK_Y - 3;
        g.fill(fx, fy, fx + UniversalDriveMenu.DISK_COLS * 18 + 4, fy + rows * 18 + 4, SLOT_DK);
        // Precondition: the menu's first DISK_SLOTS slots are the disk bays, and their x/y are
        // panel-relative.
        for (int i = 0; i < UniversalDriveMenu.DISK_SLOTS; i++) {
            Slot s = menu.getSlot(i);
            drawSlotBg(g, x + s.x - 1, y + s.y - 1);
        }

        int sepY = y + UniversalDriveMenu.INV_Y - 14;
        g.fill(x + 4, sepY, x + w - 4, sepY + 1, SEP_DK);
        g.fill(x + 4, sepY + 1, x + w - 4, sepY + 2, SEP_LT);
        for (int row = 0; row < 3; row++)
            for (int col = 0; col < 9; col++)
                drawSlotBg(g, x + 7 + col * 18, y + UniversalDriveMenu.INV_Y - 1 + row * 18);
        for (int col = 0; col < 9; col++)
            drawSlotBg(g, x + 7 + col * 18, y + UniversalDriveMenu.HOTBAR_Y - 1);
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        super.render(g, mouseX, mouseY, partialTick);

        // Usage bar along the bottom edge of each filled bay
        for (int i = 0; i < UniversalDriveMenu.DISK_SLOTS; i++) {
            Slot s = menu.getSlot(i);
            ItemStack disk = s.getItem();
            long cap = UniversalDriveMenu.getDiskCapacity(disk);
            // A zero or negative capacity skips the slot, which also avoids dividing by zero
            // below.
            if (cap <= 0) continue;
            // Usage is capped at 100%. Above 90% is red, above 75% is yellow, otherwise green, so
            // exactly 0.9 is still yellow.
            float pct = Math.min(1f, (float) UniversalDriveMenu.getDiskUsed(disk) / cap);
            int color = pct > 0.9f ? LED_RED : pct > 0.75f ? LED_YELLOW : LED_GREEN;
            // The bar lies on the bottom pixel row of the 16 px icon, with a dark 16 px track
            // under the coloured part.
            int bx = leftPos + s.x, by = topPos + s.y + 15;
            g.fill(bx, by, bx + 16, by + 1, SLOT_DK);
            // At least 1 px is filled so a nearly empty disk still shows its colour; for example
            // 40% fills round(6.4) = 6 px and 0% fills 1 px.
            int filled = Math.max(1, Math.round(16 * pct));
            g.fill(bx, by, bx + filled, by + 1, color);
        }

        // Tooltips go last, over the usage bars.
        renderTooltip(g, mouseX, mouseY);
    }

    @Override
    protected void renderLabels(GuiGraphics g, int mouseX, int mouseY) {
        g.drawString(font, title, titleLabelX, titleLabelY, TEXT_BRIGHT, false);
        g.drawString(font, playerInventoryTitle, inventoryLabelX, inventoryLabelY, TEXT_DIM, false);
    }

    /**
     * An 18 px frame, dark on top and left and light on bottom and right, around a 16 px fill;
     * callers pass the slot position minus 1.
     */
    private void drawSlotBg(GuiGraphics g, int sx, int sy) {
        g.fill(sx,      sy,      sx + 18, sy + 1,  SLOT_DK);
        g.fill(sx,      sy,      sx + 1,  sy + 18, SLOT_DK);
        g.fill(sx + 1,  sy + 1,  sx + 17, sy + 17, SLOT_BG);
        g.fill(sx + 17, sy,      sx + 18, sy + 18, SLOT_LT);
        g.fill(sx,      sy + 17, sx + 18, sy + 18, SLOT_LT);
    }
}
