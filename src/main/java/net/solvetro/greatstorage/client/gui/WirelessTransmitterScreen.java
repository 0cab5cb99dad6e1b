/*
 * Draws the wireless transmitter part's screen by hand: a flat bevelled panel, four upgrade slot
 * frames, the player inventory and hotbar frames, and labels for the title, the inventory, the
 * effective range and the cross-dimension state. Frames are placed from the menu's UPGRADE_X and
 * UPGRADE_Y_START and from the local PLAYER_INV_Y and HOTBAR_Y without reading slot positions, so
 * those values must match where the menu puts its slots. The range is read from the menu on every
 * frame. The cross-dimension line is worked out here from what sits in the upgrade slots.
 */
package net.solvetro.greatstorage.client.gui;

import net.solvetro.greatstorage.item.DimensionCardItem;
import net.solvetro.greatstorage.world.inventory.WirelessTransmitterPartMenu;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;

/** Wireless transmitter part: four upgrade slots and the resulting range. */
public class WirelessTransmitterScreen extends AbstractContainerScreen<WirelessTransmitterPartMenu> {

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
    private static final int TEXT_RANGE  = 0xFF40CCCC;

    private static final int PLAYER_INV_Y = 104; // matches the menu's player slots
    private static final int HOTBAR_Y = 162;

    public WirelessTransmitterScreen(WirelessTransmitterPartMenu menu, Inventory playerInv, Component title) {
        super(menu, playerInv, title);
        this.imageWidth = 176;
        // Hotbar row, plus 18 for its slots, plus 6 of margin: 162 + 18 + 6 = 186.
        this.imageHeight = HOTBAR_Y + 18 + 6;
        // The label sits 11 above the inventory rows, at 93, just below the separator drawn at 90.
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

        for (int i = 0; i < 4; i++) {
            // Each frame sits one pixel up and left of its slot position, because an 18-pixel
            // frame surrounds a 16-pixel item.
            drawSlotBg(g, x + WirelessTransmitterPartMenu.UPGRADE_X - 1,
                    y + WirelessTransmitterPartMenu.UPGRADE_Y_START - 1 + i * 18);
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
        // Called after super.render so the tooltip for a hovered slot draws above the screen.
        renderTooltip(g, mouseX, mouseY);
    }

    @Override
    protected void renderLabels(GuiGraphics g, int mouseX, int mouseY) {
        g.drawString(font, title, titleLabelX, titleLabelY, TEXT_BRIGHT, false);
        g.drawString(font, playerInventoryTitle, inventoryLabelX, inventoryLabelY, TEXT_DIM, false);

        int range = menu.getEffectiveRange();
        // Integer.MAX_VALUE from the menu is shown as ∞ rather than as a number.
        String rangeText = range == Integer.MAX_VALUE ? "Range: ∞" : "Range: " + range + " blocks";
        g.drawString(font, rangeText, 8, 24, TEXT_RANGE, false);
        // Shown one line below the range, only when a dimension card sits in an upgrade slot.
        if (crossDimension()) {
            g.drawString(font, "Cross-dimension", 8, 36, TEXT_RANGE, false);
        }
        // Right-aligned so the word ends 4 pixels left of the upgrade column, level with the first
        // slot.
        g.drawString(font, "Upgrades", WirelessTransmitterPartMenu.UPGRADE_X - 4 - font.width("Upgrades"),
                WirelessTransmitterPartMenu.UPGRADE_Y_START + 4, TEXT_DIM, false);
    }

    private boolean crossDimension() {
        // The bounds are inclusive, so the slot at UPGRADE_END is checked too.
        for (int i = WirelessTransmitterPartMenu.UPGRADE_START; i <= WirelessTransmitterPartMenu.UPGRADE_END; i++) {
            Slot slot = menu.getSlot(i);
            // Unresolved parts get locked placeholder slots over the player's inventory
            if (!(slot.container instanceof Inventory) && slot.getItem().getItem() instanceof DimensionCardItem) return true;
        }
        return false;
    }

    private void drawSlotBg(GuiGraphics g, int sx, int sy) {
        // Dark top and left edges with light bottom and right edges give each 18-pixel frame a
        // sunken look.
        g.fill(sx,      sy,      sx + 18, sy + 1,  SLOT_DK);
        g.fill(sx,      sy,      sx + 1,  sy + 18, SLOT_DK);
        g.fill(sx + 1,  sy + 1,  sx + 17, sy + 17, SLOT_BG);
        g.fill(sx + 17, sy,      sx + 18, sy + 18, SLOT_LT);
        g.fill(sx,      sy + 17, sx + 18, sy + 18, SLOT_LT);
    }
}
