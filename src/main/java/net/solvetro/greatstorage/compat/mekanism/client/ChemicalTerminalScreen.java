/*
 * Shows a storage network's chemicals in a scrollable grid of 9 columns by 4 rows, above the
 * player's inventory. It also draws side buttons for sort mode and sort direction. The screen only
 * draws the menu's list and reads mouse and keyboard input. Filtering, sorting and the scroll
 * offset all live in the menu, which the screen drives through setSearchText, toggleSortMode,
 * toggleSortDirection and setScrollOffset. Mouse hit-testing reuses the same layout constants as
 * drawing, so changing GRID_X, CELL, COLS or ROWS moves the drawn grid and the clickable grid
 * together.
 */
package net.solvetro.greatstorage.compat.mekanism.client;

import java.util.List;
import java.util.Optional;

import mekanism.api.chemical.Chemical;
import mekanism.api.chemical.ChemicalStack;

import net.solvetro.greatstorage.api.storage.StorageStack;
import net.solvetro.greatstorage.client.gui.DisplayUtil;
import net.solvetro.greatstorage.client.gui.WirelessTabBar;
import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

public class ChemicalTerminalScreen extends AbstractContainerScreen<ChemicalTerminalMenu> {

    private static final int GRID_X = 8, GRID_Y = 18;
    private static final int COLS = 9, ROWS = 4, CELL = 18;
    private static final int INV_X = 16;
    private static final int SCROLLBAR_X = 174, SCROLLBAR_W = 12, THUMB_MIN_H = 12;
    private static final int BTN_SIZE = 20, BTN_GAP = 2;
    /**
     * Rebuilt on every init, so it only exists after the screen has been initialised; methods that
     * can run earlier guard it with a null check.
     */
    private EditBox searchBox;
    /**
     * Set by a left-click inside the scrollbar track and cleared on left release; while it is set,
     * left-button drags move the scroll offset.
     */
    private boolean isDraggingScrollbar;
    private WirelessTabBar tabBar;

    public ChemicalTerminalScreen(ChemicalTerminalMenu menu, Inventory playerInv, Component title) {
        super(menu, playerInv, title);
        this.imageWidth = 195;
        this.imageHeight = 186;
        this.inventoryLabelX = INV_X;
        this.inventoryLabelY = 93;
    }

    @Override
    protected void init() {
        super.init();
        WirelessTabBar.restoreCursorPosition();
        this.tabBar = WirelessTabBar.create(this.menu);
        // Each edit goes straight to the menu through the responder, so the grid filter follows
        // the text as it is typed.
        searchBox = new EditBox(this.font, this.leftPos + 99, this.topPos + 6, 82, 10, Component.literal(""));
        searchBox.setMaxLength(50);
        searchBox.setBordered(false);
        searchBox.setTextColor(0xFFFFFF);
        searchBox.setResponder(text -> this.menu.setSearchText(text));
        this.addRenderableWidget(searchBox);
    }

    @Override
    public void resize(Minecraft mc, int width, int height) {
        // The search box is rebuilt during resize, so the typed text is saved first and put back
        // into the new box afterwards; otherwise resizing the window would clear the filter.
        String saved = searchBox != null ? searchBox.getValue() : "";
        super.resize(mc, width, height);
        if (searchBox != null) searchBox.setValue(saved);
    }

    @Override
    protected void renderLabels(GuiGraphics g, int mx, int my) {
        g.drawString(this.font, this.title, this.titleLabelX, this.titleLabelY, 0xFFCCCCDD, false);
        g.drawString(this.font, this.playerInventoryTitle, INV_X, this.inventoryLabelY, 0xFFAAAAAA, false);
    }

    @Override
    protected void renderBg(GuiGraphics g, float pt, int mx, int my) {
        int x = this.leftPos, y = this.topPos;
        // The tab bar is drawn before the panel fills, so the panel paints over any part of the
        // tab bar that overlaps the panel rectangle.
        if (this.tabBar != null) this.tabBar.render(g, x, y, this.imageWidth, mx, my);

        g.fill(x+1, y+1, x+this.imageWidth-1, y+this.imageHeight-1, 0xFF282834);
        g.fill(x, y, x+this.imageWidth, y+1, 0xFF373746);
        g.fill(x, y, x+1, y+this.imageHeight, 0xFF373746);
        g.fill(x, y+this.imageHeight-1, x+this.imageWidth, y+this.imageHeight, 0xFF1A1A24);
        g.fill(x+this.imageWidth-1, y, x+this.imageWidth, y+this.imageHeight, 0xFF1A1A24);

        g.fill(x+96, y+4, x+184, y+17, 0xFF111118);
        g.fill(x+97, y+5, x+183, y+16, 0xFF141420);
        g.fill(x+4, y+16, x+this.imageWidth-4, y+17, 0xFF404050);

        int gx = x+GRID_X, gy = y+GRID_Y;
        // A one-pixel dark frame is drawn around the 162×72 grid area, which is COLS*CELL wide and
        // ROWS*CELL high.
        g.fill(gx-1, gy-1, gx+COLS*CELL+1, gy+ROWS*CELL+1, 0xFF111118);
        g.fill(gx, gy, gx+COLS*CELL, gy+ROWS*CELL, 0xFF1E1E28);

        int sx = x+SCROLLBAR_X, sy = y+GRID_Y, trackH = ROWS*CELL;
        g.fill(sx-1, sy-1, sx+SCROLLBAR_W+1, sy+trackH+1, 0xFF111118);
        g.fill(sx, sy, sx+SCROLLBAR_W, sy+trackH, 0xFF222230);

        int invY = y + 104;
        g.fill(x+4, invY-4, x+this.imageWidth-4, invY-3, 0xFF1A1A24);
        g.fill(x+4, invY-3, x+this.imageWidth-4, invY-2, 0xFF404050);
        // Draws only slot backgrounds for the player inventory, 3 rows of 9 at 18-pixel spacing;
        // the item slots are drawn by the container.
        for (int row = 0; row < 3; row++)
            for (int col = 0; col < 9; col++)
                drawSlotBg(g, x + INV_X + col*CELL, invY + row*CELL);

        int hotbarY = y + 162;
        g.fill(x+4, hotbarY-4, x+this.imageWidth-4, hotbarY-3, 0xFF1A1A24);
        g.fill(x+4, hotbarY-3, x+this.imageWidth-4, hotbarY-2, 0xFF404050);
        for (int col = 0; col < 9; col++)
            drawSlotBg(g, x + INV_X + col*CELL, hotbarY);
    }

    /**
     * Draws a 16×16 slot face with a one-pixel frame: dark on the top and left edges, lighter on
     * the bottom and right.
     */
    private void drawSlotBg(GuiGraphics g, int x, int y) {
        g.fill(x, y, x+16, y+16, 0xFF191923);
        g.fill(x-1, y-1, x+17, y, 0xFF111118);
        g.fill(x-1, y-1, x, y+17, 0xFF111118);
        g.fill(x-1, y+16, x+17, y+17, 0xFF303040);
        g.fill(x+16, y-1, x+17, y+17, 0xFF303040);
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Super draws the background, widgets and slots first, so the grid cells, scrollbar and
        // buttons drawn afterwards appear on top of them.
        super.render(g, mouseX, mouseY, partialTick);
        List<StorageStack<ChemicalStack>> chemicals = menu.getNetworkChemicals();
        for (int row = 0; row < ROWS; row++)
            for (int col = 0; col < COLS; col++) {
                // Each row step skips a whole row of COLS entries. For example, with scroll offset
                // 2, row 1 and column 3, the index is (2+1)*9+3 = 30. Cells past the end of the
                // list stay empty.
                int idx = (menu.getScrollOffset() + row) * COLS + col;
                if (idx < chemicals.size())
                    renderChemicalCell(g, chemicals.get(idx),
                            this.leftPos+GRID_X+col*CELL, this.topPos+GRID_Y+row*CELL, mouseX, mouseY);
            }
        if (chemicals.isEmpty()) {
            String msg = "No chemicals";
            g.drawString(this.font, msg,
                    this.leftPos+GRID_X+(COLS*CELL-this.font.width(msg))/2,
                    this.topPos+GRID_Y+(ROWS*CELL)/2-4, 0xFF777777, false);
        }
        renderScrollbarThumb(g);
        renderSortButtons(g, mouseX, mouseY);
        // The container's own slot tooltip is drawn first, and then the grid and sort-button
        // tooltips; only one of these matches the cursor at a time.
        renderTooltip(g, mouseX, mouseY);
        renderGridTooltip(g, mouseX, mouseY, chemicals);
        renderSortButtonTooltips(g, mouseX, mouseY);
    }

    private void renderChemicalCell(GuiGraphics g, StorageStack<ChemicalStack> entry,
                                     int cx, int cy, int mx, int my) {
        // The icon is inset by one pixel inside the 18-pixel cell, the same inset as the hover
        // highlight.
        renderChemicalIcon(g, entry.resource(), cx + 1, cy + 1, 16);

        if (mx >= cx && mx < cx+CELL && my >= cy && my < cy+CELL)
            g.fill(cx+1, cy+1, cx+CELL-1, cy+CELL-1, 0x40FFFFFF);

        // The amount text is right-aligned at the cell's bottom-right corner. The pose is moved to
        // that corner and raised to depth 200, then halved in scale. The text is drawn at negative
        // width and -8, so its half-size glyphs end exactly at the corner and sit above the icon.
        String label = formatMB(entry.count());
        g.pose().pushPose();
        g.pose().translate(cx + CELL - 1, cy + CELL - 1, 200.0f);
        g.pose().scale(0.5f, 0.5f, 1f);
        g.drawString(this.font, label, -this.font.width(label), -8, 0xFFFFFF, true);
        g.pose().popPose();
    }

    private void renderChemicalIcon(GuiGraphics g, ChemicalStack chemical,
                                     int x, int y, int size) {
        Chemical chem = chemical.getChemical();
        int tint = chem.getTint();
        // The tint is forced to full alpha, because fill takes ARGB colours and a tint without
        // alpha bits would draw nothing.
        int color = tint | 0xFF000000;
        g.fill(x, y, x + size, y + size, color);
    }

    private int trackH() { return ROWS * CELL; }
    private int trackTop() { return this.topPos + GRID_Y; }
    private int trackLeft() { return this.leftPos + SCROLLBAR_X; }

    /**
     * When there is nothing to scroll, the thumb fills the whole inner track. Otherwise the
     * thumb's height is proportional to the visible rows out of all rows, with a minimum of
     * THUMB_MIN_H. Example: a 70-pixel inner track with maxScroll 6 gives 70*4/10 = 28 pixels. At
     * offset 3 the thumb sits 3/6*(70-28) = 21 pixels below the track top plus one.
     */
    private void renderScrollbarThumb(GuiGraphics g) {
        int maxScroll = menu.getMaxScrollOffset();
        int trackInnerH = trackH() - 2;
        int thumbX = trackLeft() + 1;
        if (maxScroll <= 0) {
            g.fill(thumbX, trackTop() + 1, thumbX + SCROLLBAR_W - 2, trackTop() + trackInnerH, 0xFF505060);
            return;
        }
        int thumbH = Math.max(THUMB_MIN_H, trackInnerH * ROWS / (menu.getMaxScrollOffset() + ROWS));
        int scrollRange = trackInnerH - thumbH;
        int thumbY = trackTop() + 1 + (int)((float)menu.getScrollOffset() / maxScroll * scrollRange);
        g.fill(thumbX, thumbY, thumbX + SCROLLBAR_W - 2, thumbY + thumbH, 0xFF505060);
        // Light top and left edges and dark bottom and right edges give the thumb a raised bevel.
        g.fill(thumbX, thumbY, thumbX + SCROLLBAR_W - 2, thumbY + 1, 0xFF606070);
        g.fill(thumbX, thumbY, thumbX + 1, thumbY + thumbH, 0xFF606070);
        g.fill(thumbX, thumbY + thumbH - 1, thumbX + SCROLLBAR_W - 2, thumbY + thumbH, 0xFF3A3A48);
        g.fill(thumbX + SCROLLBAR_W - 3, thumbY, thumbX + SCROLLBAR_W - 2, thumbY + thumbH, 0xFF3A3A48);
    }

    // Sort buttons
    private int btnX() { return this.leftPos + this.imageWidth + 4; }
    private int sortTypeBtnY() { return this.topPos + GRID_Y; }
    private int sortDirBtnY() { return this.topPos + GRID_Y + BTN_SIZE + BTN_GAP; }

    private void renderSortButtons(GuiGraphics g, int mx, int my) {
        boolean th = inRect(mx, my, btnX(), sortTypeBtnY(), BTN_SIZE, BTN_SIZE);
        renderBtn(g, btnX(), sortTypeBtnY(), BTN_SIZE, BTN_SIZE, th,
                menu.getSortMode() == ChemicalTerminalMenu.SortMode.NAME ? "Az" : "#");
        boolean dh = inRect(mx, my, btnX(), sortDirBtnY(), BTN_SIZE, BTN_SIZE);
        renderBtn(g, btnX(), sortDirBtnY(), BTN_SIZE, BTN_SIZE, dh, menu.isSortAscending() ? "↑" : "↓");
    }

    private void renderBtn(GuiGraphics g, int x, int y, int w, int h, boolean hov, String label) {
        g.fill(x, y, x+w, y+h, hov ? 0xFF555555 : 0xFF333333);
        int border = hov ? 0xFF888888 : 0xFF666666;
        g.fill(x, y, x+w, y+1, border); g.fill(x, y+h-1, x+w, y+h, border);
        g.fill(x, y, x+1, y+h, border); g.fill(x+w-1, y, x+w, y+h, border);
        int tw = this.font.width(label);
        // The label is centred, assuming the font's 8-pixel line height for vertical placement.
        g.drawString(this.font, label, x+(w-tw)/2, y+(h-8)/2, 0xFFFFFF, true);
    }

    private void renderSortButtonTooltips(GuiGraphics g, int mx, int my) {
        if (inRect(mx, my, btnX(), sortTypeBtnY(), BTN_SIZE, BTN_SIZE)) {
            String cur = menu.getSortMode() == ChemicalTerminalMenu.SortMode.NAME ? "Name" : "Count";
            g.renderTooltip(this.font, List.of(Component.literal("Sort by: "+cur),
                    Component.literal("Click to change").withStyle(ChatFormatting.GRAY)), Optional.empty(), mx, my);
        }
        if (inRect(mx, my, btnX(), sortDirBtnY(), BTN_SIZE, BTN_SIZE)) {
            String cur = menu.isSortAscending() ? "Ascending" : "Descending";
            g.renderTooltip(this.font, List.of(Component.literal("Direction: "+cur),
                    Component.literal("Click to change").withStyle(ChatFormatting.GRAY)), Optional.empty(), mx, my);
        }
    }

    private void renderGridTooltip(GuiGraphics g, int mx, int my,
                                   List<StorageStack<ChemicalStack>> chemicals) {
        int idx = chemicalIndexAt(mx, my);
        // chemicalIndexAt can return an index past the end of the list on a partly filled last
        // row, so both ends of the range are checked.
        if (idx < 0 || idx >= chemicals.size()) return;
        StorageStack<ChemicalStack> entry = chemicals.get(idx);
        String name = entry.resource().getChemical().getTextComponent().getString();
        String amount = DisplayUtil.formatTooltipMB(entry.count());
        g.renderTooltip(this.font, List.of(Component.literal(name),
                Component.literal(amount).withStyle(ChatFormatting.GRAY)), Optional.empty(), mx, my);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        int mx = (int)mouseX, my = (int)mouseY;
        // Right-clicking the search box clears it and gives it focus. This runs before any
        // left-click handling and before the container sees the click.
        if (button == 1 && searchBox != null && searchBox.isMouseOver(mouseX, mouseY)) {
            searchBox.setValue(""); this.setFocused(searchBox); searchBox.setFocused(true); return true;
        }
        // Left clicks are tried in this order: tab bar, sort mode, sort direction, scrollbar. Only
        // clicks that none of these takes fall through to the container's slot handling.
        if (button == 0) {
            if (this.tabBar != null && this.tabBar.mouseClicked(mouseX, mouseY, this.leftPos, this.topPos, this.imageWidth)) return true;
            if (inRect(mx, my, btnX(), sortTypeBtnY(), BTN_SIZE, BTN_SIZE)) { menu.toggleSortMode(); return true; }
            if (inRect(mx, my, btnX(), sortDirBtnY(), BTN_SIZE, BTN_SIZE)) { menu.toggleSortDirection(); return true; }
            // Clicking the track jumps the thumb to centre on the cursor straight away, and the
            // same flag then lets a drag continue from there.
            if (inScrollbarArea(mx, my)) { isDraggingScrollbar = true; updateScrollFromMouse(mouseY); return true; }
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dx, double dy) {
        if (isDraggingScrollbar && button == 0) { updateScrollFromMouse(mouseY); return true; }
        return super.mouseDragged(mouseX, mouseY, button, dx, dy);
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        // Only the left button ends a scrollbar drag, and that release is consumed so the
        // container does not also handle it.
        if (isDraggingScrollbar && button == 0) { isDraggingScrollbar = false; return true; }
        return super.mouseReleased(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        int gx = this.leftPos + GRID_X, gy = this.topPos + GRID_Y;
        // The wheel area covers the grid and the scrollbar together horizontally. Each wheel event
        // moves exactly one row, whatever its magnitude; scrolling up (positive scrollY) lowers
        // the offset.
        if (mouseX >= gx && mouseX < this.leftPos+SCROLLBAR_X+SCROLLBAR_W &&
            mouseY >= gy && mouseY < gy+ROWS*CELL) {
            menu.setScrollOffset(menu.getScrollOffset() - (int)Math.signum(scrollY));
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // While the search box is focused, every key is consumed, even ones the box ignores. This
        // stops inventory hotkeys from acting while the player types. Key 256 only removes focus.
        if (searchBox != null && searchBox.isFocused()) {
            if (keyCode == 256) { searchBox.setFocused(false); return true; }
            if (searchBox.keyPressed(keyCode, scanCode, modifiers)) return true;
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        if (searchBox != null && searchBox.isFocused()) return searchBox.charTyped(codePoint, modifiers);
        return super.charTyped(codePoint, modifiers);
    }

    /**
     * Returns -1 outside the grid. Otherwise it maps the point to a cell and adds the scroll
     * offset in whole rows, using the same formula as render. The result may exceed the list size.
     */
    private int chemicalIndexAt(int mx, int my) {
        int relX = mx - (this.leftPos + GRID_X);
        int relY = my - (this.topPos + GRID_Y);
        if (relX < 0 || relX >= COLS*CELL || relY < 0 || relY >= ROWS*CELL) return -1;
        return (menu.getScrollOffset() + relY / CELL) * COLS + relX / CELL;
    }

    private boolean inScrollbarArea(int mx, int my) {
        return mx >= trackLeft() && mx < trackLeft() + SCROLLBAR_W &&
               my >= trackTop() && my < trackTop() + trackH();
    }

    private void updateScrollFromMouse(double mouseY) {
        int maxScroll = menu.getMaxScrollOffset();
        if (maxScroll <= 0) return;
        int trackInnerH = trackH() - 2;
        int thumbH = Math.max(THUMB_MIN_H, trackInnerH * ROWS / (maxScroll + ROWS));
        // The thumb is centred on the cursor, so the ratio subtracts half the thumb height and
        // divides by the travel range; this is the inverse of the thumb placement in
        // renderScrollbarThumb. Example: with thumbH 28 and the cursor 36 pixels below the track
        // top, (36-1-14)/42 = 0.5, which rounds to offset 3 of 6.
        float ratio = (float)(mouseY - trackTop() - 1.0 - thumbH / 2.0f) / (trackInnerH - thumbH);
        ratio = Math.max(0, Math.min(1, ratio));
        menu.setScrollOffset(Math.round(ratio * maxScroll));
    }

    private static boolean inRect(int mx, int my, int x, int y, int w, int h) {
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }

    private static String formatMB(long mB) {
        return net.solvetro.greatstorage.client.gui.DisplayUtil.formatMB(mB);
    }
}
