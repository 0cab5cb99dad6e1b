/*
 * Draws a flat-coloured container screen for a pattern provider menu, with no texture. The
 * constructor takes the panel height and the inventory row positions from the menu, so the frame
 * fits however many pattern slots the menu laid out. renderBg passes leftPos/topPos and those
 * offsets to a static renderer that takes any AbstractContainerMenu and a slot count, so the panel
 * can also be drawn for menus other than PatternProviderMenu. Drawing order is frame, header
 * separator, one framed background per pattern slot at that slot's own position, then a separator
 * and the fixed 3×9 inventory plus hotbar grid.
 */
package net.solvetro.greatstorage.client.gui;

import net.solvetro.greatstorage.world.inventory.PatternProviderMenu;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;

/** Pattern Provider (9, 18 or 27 slots): the pattern grid the menu lays out, then the player inventory. */
public class PatternProviderScreen extends AbstractContainerScreen<PatternProviderMenu> {

    /**
     * All colours are ARGB ints with alpha 0xFF, so every fill is opaque and later fills fully
     * cover earlier ones.
     */
    private static final int BG          = 0xFF282834;
    private static final int BORDER_LT   = 0xFF373746;
    private static final int BORDER_DK   = 0xFF1A1A24;
    private static final int SLOT_BG     = 0xFF191923;
    private static final int SLOT_LT     = 0xFF303040;
    private static final int SLOT_DK     = 0xFF111118;
    private static final int SEP_DK      = 0xFF1A1A24;
    private static final int SEP_LT      = 0xFF404050;
    /**
     * Package-private rather than private, so other classes in this package can use the same label
     * colours.
     */
    static final int TEXT_BRIGHT = 0xFFCCCCDD;
    static final int TEXT_DIM    = 0xFFAAAAAA;

    public PatternProviderScreen(PatternProviderMenu menu, Inventory playerInv, Component title) {
        super(menu, playerInv, title);
        this.imageWidth = PatternProviderMenu.GUI_WIDTH;
        // Height comes from the menu and not from a constant, because it changes with the number
        // of pattern rows; the inventory and hotbar positions below must come from the same menu
        // so they line up with its player slots.
        this.imageHeight = menu.getGuiHeight();
        this.inventoryLabelX = PatternProviderMenu.INV_X + 1;
        // The label sits 11 px above the first inventory row and 2 px right of the slot frames,
        // which start at INV_X - 1.
        this.inventoryLabelY = menu.getInvY() - 11;
    }

    @Override
    protected void renderBg(GuiGraphics g, float partialTick, int mouseX, int mouseY) {
        // leftPos/topPos are passed in, so every coordinate inside the static renderer is
        // screen-absolute; slot positions are added to them.
        renderProviderBg(g, menu, menu.getPatternSlots(), leftPos, topPos, imageWidth, imageHeight, menu.getInvY(), menu.getHotbarY());
    }

    /** A provider's panel (block or cable part): frame, its first patternSlots slots, then the player inventory. */
    static void renderProviderBg(GuiGraphics g, AbstractContainerMenu menu, int patternSlots, int x, int y, int w, int h,
                                 int invY, int hotbarY) {
        // The background goes first; the border lines are drawn over it, light on top and left and
        // dark on bottom and right, for a raised edge.
        g.fill(x, y, x + w, y + h, BG);
        g.fill(x, y, x + w, y + 1, BORDER_LT);
        g.fill(x, y, x + 1, y + h, BORDER_LT);
        g.fill(x + w - 1, y, x + w, y + h, BORDER_DK);
        g.fill(x, y + h - 1, x + w, y + h, BORDER_DK);

        // A two-pixel separator (dark over light) under the title row, at y+13 to y+15.
        g.fill(x + 4, y + 13, x + w - 4, y + 14, SEP_DK);
        g.fill(x + 4, y + 14, x + w - 4, y + 15, SEP_LT);

        // Precondition: the menu's first patternSlots slots are the pattern slots; getSlot(i) past
        // the menu's slot count would throw. Each frame starts 1 px up and left of the slot's 16
        // px item area because drawSlotBg draws an 18 px frame around it.
        for (int i = 0; i < patternSlots; i++) {
            Slot s = menu.getSlot(i);
            drawSlotBg(g, x + s.x - 1, y + s.y - 1);
        }

        // The separator goes 14 px above the inventory, which puts it just above the inventory
        // label at invY - 11.
        int sepY = y + invY - 14;
        g.fill(x + 4, sepY, x + w - 4, sepY + 1, SEP_DK);
        g.fill(x + 4, sepY + 1, x + w - 4, sepY + 2, SEP_LT);
        // Three rows of nine at an 18 px pitch; for example column 8 of row 2 starts at INV_X - 1
        // + 144 across and invY - 1 + 36 down.
        for (int row = 0; row < 3; row++)
            for (int col = 0; col < 9; col++)
                drawSlotBg(g, x + PatternProviderMenu.INV_X - 1 + col * 18, y + invY - 1 + row * 18);
        for (int col = 0; col < 9; col++)
            drawSlotBg(g, x + PatternProviderMenu.INV_X - 1 + col * 18, y + hotbarY - 1);
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        super.render(g, mouseX, mouseY, partialTick);
        // Runs after super.render, so the hovered slot's tooltip is drawn over everything else.
        renderTooltip(g, mouseX, mouseY);
    }

    @Override
    protected void renderLabels(GuiGraphics g, int mouseX, int mouseY) {
        g.drawString(font, title, titleLabelX, titleLabelY, TEXT_BRIGHT, false);
        g.drawString(font, playerInventoryTitle, inventoryLabelX, inventoryLabelY, TEXT_DIM, false);
    }

    /**
     * The 18×18 frame is dark on top and left and light on bottom and right, so it looks sunken,
     * with a 16×16 fill at sx+1, sy+1 where the item icon sits.
     */
    private static void drawSlotBg(GuiGraphics g, int sx, int sy) {
        g.fill(sx,      sy,      sx + 18, sy + 1,  SLOT_DK);
        g.fill(sx,      sy,      sx + 1,  sy + 18, SLOT_DK);
        g.fill(sx + 1,  sy + 1,  sx + 17, sy + 17, SLOT_BG);
        g.fill(sx + 17, sy,      sx + 18, sy + 18, SLOT_LT);
        g.fill(sx,      sy + 17, sx + 18, sy + 18, SLOT_LT);
    }
}
