/*
 * Client screen for a storage terminal that also crafts. It draws a scrollable 9-column item grid,
 * a 3x3 crafting area with its result slot, the player inventory and a column of buttons to the
 * right. It turns mouse and keyboard input into calls on the menu or into packets sent to the
 * server. Drawing and hit-testing use the same layout constants and the menu's row count, so
 * moving GRID_X, GRID_Y or SLOT_SIZE shifts both together. The screen holds no item or scroll data
 * of its own, only the scrollbar drag flag. Every row-count change goes to the server, and the
 * cursor position is saved before it is sent.
 */
package net.solvetro.greatstorage.client.gui;

import net.solvetro.greatstorage.api.storage.StorageStack;
import net.solvetro.greatstorage.client.TerminalFavorites;
import net.solvetro.greatstorage.network.packet.CraftingClearPacket;
import net.solvetro.greatstorage.network.packet.TerminalInteractPacket;
import net.solvetro.greatstorage.network.packet.TerminalResizePacket;
import net.solvetro.greatstorage.storage.channel.ItemStorageKey;
import net.solvetro.greatstorage.world.inventory.CraftingTerminalMenu;
import net.solvetro.greatstorage.world.inventory.TerminalMenu;
import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Crafting Terminal screen: scrollable storage grid at the top, a 3x3 crafting
 * grid with its result slot below it, and sort/resize buttons to the right.
 */
public class CraftingTerminalScreen extends AbstractContainerScreen<CraftingTerminalMenu> {

    private static final ResourceLocation TEXTURE = ResourceLocation.fromNamespaceAndPath("great_storage", "textures/gui/terminal.png");

    // Layout (relative to container origin)
    private static final int GRID_X = 8;
    private static final int GRID_Y = 18;
    /**
     * Cell pitch for the storage grid; trackH and maxRowsForScreen use a literal 18 that must stay
     * equal to this.
     */
    private static final int SLOT_SIZE = 18;
    /**
     * The grid spans 8 + 9*18 = 170, so the track starts 4 px after it and ends at 186, inside the
     * 195-px-wide panel.
     */
    private static final int SCROLLBAR_X = 174;
    private static final int SCROLLBAR_W = 12;
    /**
     * Keeps the thumb large enough to grab when the total row count is far larger than the visible
     * rows.
     */
    private static final int THUMB_MIN_H = 15;
    /**
     * Buttons stack vertically with a 22-px step (20 + 2), starting level with the top of the
     * grid.
     */
    private static final int BTN_SIZE = 20;
    private static final int BTN_GAP = 2;

    // Search bar
    private EditBox searchBox;

    // Scrollbar drag state
    private boolean isDraggingScrollbar;
    private double dragStartY;
    private int dragStartOffset;

    // Wireless tab bar (may be null)
    private WirelessTabBar tabBar;

    /**
     * Pixel height of both the grid and the scrollbar track; for example, 6 rows give 108 px.
     */
    private int trackH() { return menu.getGridRows() * 18; }

    /**
     * Uses computeHeight(0) as the height of everything except grid rows, then fits rows of 18 px
     * into 90% of the scaled window height. For example, a window 480 px high gives 432; with 200
     * px of fixed height, (432-200)/18 = 12 rows.
     */
    private int maxRowsForScreen() {
        int chrome = CraftingTerminalMenu.computeHeight(0);
        int avail = (int) (minecraft.getWindow().getGuiScaledHeight() * 0.90);
        int rows = (avail - chrome) / 18;
        // The result is clamped to 3..18, so a very small window still gets 3 rows even if they
        // don't fit.
        return Math.max(3, Math.min(18, rows));
    }

    /**
     * The size is set here because the base class centres leftPos/topPos from
     * imageWidth/imageHeight during init.
     */
    public CraftingTerminalScreen(CraftingTerminalMenu menu, Inventory playerInv, Component title) {
        super(menu, playerInv, title);
        this.imageWidth = 195;
        this.imageHeight = CraftingTerminalMenu.computeHeight(menu.getDisplayRows());
    }

    @Override
    protected void init() {
        // super.init runs first so leftPos/topPos are current before widgets are placed relative
        // to them.
        super.init();
        // Pairs with the saveCursorPosition calls that run just before a resize packet is sent.
        WirelessTabBar.restoreCursorPosition();
        // May be null; every later use checks it.
        this.tabBar = WirelessTabBar.create(menu);
        // Search bar in top-right area
        this.searchBox = new EditBox(this.font, this.leftPos + 100, this.topPos + 6, 82, 10, Component.literal(""));
        this.searchBox.setMaxLength(50);
        this.searchBox.setBordered(false);
        this.searchBox.setTextColor(0xFFFFFF);
        // Every edit goes to the menu, which does the filtering; the screen keeps no filtered
        // list.
        this.searchBox.setResponder(text -> menu.setSearchText(text));
        this.addRenderableWidget(searchBox);
    }

    @Override
    public void resize(net.minecraft.client.Minecraft mc, int width, int height) {
        // Preserve search text across resize (widgets are recreated)
        String saved = searchBox != null ? searchBox.getValue() : "";
        super.resize(mc, width, height);
        if (searchBox != null) searchBox.setValue(saved);

        // If grid is too tall for the new screen size, has to shrink
        int max = maxRowsForScreen();
        // The screen only asks the server for the new maximum; the local row count is left to the
        // menu.
        if (menu.getGridRows() > max) {
            WirelessTabBar.saveCursorPosition();
            PacketDistributor.sendToServer(new TerminalResizePacket(max));
        }
    }

    @Override
    protected void renderLabels(GuiGraphics g, int mouseX, int mouseY) {
        // renderLabels runs already translated to the container origin, so these coordinates are
        // panel-relative.
        g.drawString(this.font, this.title, this.titleLabelX, this.titleLabelY, 0xFFCCCCDD, false);

        // The label sits 10 px above the first inventory row, at x=16 to line up with the slots
        // drawn at x+16.
        int invLabelY = CraftingTerminalMenu.computePlayerInvY(menu.getDisplayRows()) - 10;
        g.drawString(this.font, this.playerInventoryTitle, 16, invLabelY, 0xFFAAAAAA, false);
    }

    @Override
    protected void renderBg(GuiGraphics g, float partialTick, int mouseX, int mouseY) {
        // The whole panel is built from solid fills; nothing here draws from a texture.
        int x = this.leftPos;
        int y = this.topPos;
        int th = trackH();

        // Wireless tab bar
        if (tabBar != null) tabBar.render(g, x, y, this.imageWidth, mouseX, mouseY);

        // Main background
        g.fill(x + 1, y + 1, x + this.imageWidth - 1, y + this.imageHeight - 1, 0xFF282834);

        // Outer border
        g.fill(x, y, x + this.imageWidth, y + 1, 0xFF373746);
        // Light top/left edges and dark bottom/right edges give a raised bevel.
        g.fill(x, y, x + 1, y + this.imageHeight, 0xFF373746);
        g.fill(x, y + this.imageHeight - 1, x + this.imageWidth, y + this.imageHeight, 0xFF1A1A24);
        g.fill(x + this.imageWidth - 1, y, x + this.imageWidth, y + this.imageHeight, 0xFF1A1A24);

        // Title bar — search field
        g.fill(x + 97, y + 4, x + 185, y + 17, 0xFF111118);
        g.fill(x + 98, y + 5, x + 184, y + 16, 0xFF141420);

        // Title separator
        g.fill(x + 4, y + 16, x + this.imageWidth - 4, y + 17, 0xFF404050);

        // Storage grid area
        int gx = x + GRID_X, gy = y + GRID_Y;
        // A 1-px dark frame around the 162-px-wide grid, then the inner fill.
        g.fill(gx - 1, gy - 1, gx + 9 * SLOT_SIZE + 1, gy + th + 1, 0xFF111118);
        g.fill(gx, gy, gx + 9 * SLOT_SIZE, gy + th, 0xFF1E1E28);

        // Scrollbar track
        int sx = x + SCROLLBAR_X;
        // The track is framed the same way and is exactly as tall as the grid.
        g.fill(sx - 1, gy - 1, sx + SCROLLBAR_W + 1, gy + th + 1, 0xFF111118);
        g.fill(sx, gy, sx + SCROLLBAR_W, gy + th, 0xFF222230);

        // Crafting grid (3x3)
        int craftY = y + CraftingTerminalMenu.computeCraftY(menu.getDisplayRows());
        // Divider
        g.fill(x + 4, craftY - 4, x + this.imageWidth - 4, craftY - 3, 0xFF1A1A24);
        // Each divider is a dark line with a light line under it, 3–4 px above the section it
        // separates.
        g.fill(x + 4, craftY - 3, x + this.imageWidth - 4, craftY - 2, 0xFF404050);

        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 3; col++) {
                // The crafting slots start at x+49 and are 54 px wide, ending at x+103.
                drawSlotBg(g, x + 49 + col * 18, craftY + row * 18);
            }
        }

        // Arrow
        drawArrow(g, x + 49 + 54 + 6, craftY + 24);

        // Result slot
        drawSlotBg(g, x + 128, craftY + 18);

        // Player inventory divider
        int invY = y + CraftingTerminalMenu.computePlayerInvY(menu.getDisplayRows());
        // Same two-line divider style as above the crafting area.
        g.fill(x + 4, invY - 4, x + this.imageWidth - 4, invY - 3, 0xFF1A1A24);
        g.fill(x + 4, invY - 3, x + this.imageWidth - 4, invY - 2, 0xFF404050);

        // Player inventory slots (3x9)
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                // 9 slots from x+16 end at x+178, leaving the same 16-px left margin used by the
                // labels.
                drawSlotBg(g, x + 16 + col * 18, invY + row * 18);
            }
        }

        // Hotbar
        int hotbarY = y + CraftingTerminalMenu.computeHotbarY(menu.getDisplayRows());
        // The hotbar gets its own divider, separating it from the 3x9 block.
        g.fill(x + 4, hotbarY - 4, x + this.imageWidth - 4, hotbarY - 3, 0xFF1A1A24);
        g.fill(x + 4, hotbarY - 3, x + this.imageWidth - 4, hotbarY - 2, 0xFF404050);

        for (int col = 0; col < 9; col++) {
            drawSlotBg(g, x + 16 + col * 18, hotbarY);
        }
    }

    /**
     * x,y is the 16x16 item area. A frame 1 px outside it, dark on top/left and lighter on
     * bottom/right, makes the slot look sunken.
     */
    private void drawSlotBg(GuiGraphics g, int x, int y) {
        g.fill(x, y, x + 16, y + 16, 0xFF191923);
        g.fill(x - 1, y - 1, x + 17, y, 0xFF111118);
        g.fill(x - 1, y - 1, x, y + 17, 0xFF111118);
        g.fill(x - 1, y + 16, x + 17, y + 17, 0xFF303040);
        g.fill(x + 16, y - 1, x + 17, y + 17, 0xFF303040);
    }

    /**
     * The shaft is 9x3 at y+2..5. Three columns at x+6..8, 7, 5 and 3 px tall, form the head, for
     * a 9x7 arrow pointing right.
     */
    private void drawArrow(GuiGraphics g, int x, int y) {
        g.fill(x, y + 2, x + 9, y + 5, 0xFF808090);
        g.fill(x + 6, y, x + 7, y + 7, 0xFF808090);
        g.fill(x + 7, y + 1, x + 8, y + 6, 0xFF808090);
        g.fill(x + 8, y + 2, x + 9, y + 5, 0xFF808090);
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Sends the shift state to the menu every frame, before anything is drawn.
        menu.setFrozen(hasShiftDown());
        // The base render draws the background and real slots first; the virtual grid items below
        // are painted over it.
        super.render(g, mouseX, mouseY, partialTick);

        int rows = menu.getGridRows();
        for (int row = 0; row < rows; row++) {
            for (int col = 0; col < 9; col++) {
                // Only the visible cell index is passed (row 2, col 4 → 22); the scroll offset is
                // held in the menu, not applied here.
                int gridIndex = row * 9 + col;
                StorageStack<ItemStorageKey> stack = menu.getStackAtGridPos(gridIndex);
                // A null stack means an empty cell; nothing is drawn over the background.
                if (stack == null) continue;

                // +1 places the 16-px item inside the 18-px cell, matching the 1-px gap used by
                // the hover rectangle.
                int ix = this.leftPos + GRID_X + col * SLOT_SIZE + 1;
                int iy = this.topPos + GRID_Y + row * SLOT_SIZE + 1;

                // A one-item copy is used only for the icon; the stored amount is drawn separately
                // from stack.count().
                ItemStack display = stack.resource().toStack(1);

                // Favorite highlight border
                if (TerminalFavorites.isFavorite(display.getItem())) {
                    // Four 1-px gold lines drawn around the 16x16 icon area.
                    g.fill(ix - 1, iy - 1, ix + 17, iy, 0xFFDAA520);
                    g.fill(ix - 1, iy + 16, ix + 17, iy + 17, 0xFFDAA520);
                    g.fill(ix - 1, iy, ix, iy + 16, 0xFFDAA520);
                    g.fill(ix + 16, iy, ix + 17, iy + 16, 0xFFDAA520);
                }

                g.renderItem(display, ix, iy);

                // Zero-count entries are tinted blue; the tooltip marks these as craftable rather
                // than stored.
                if (stack.count() == 0) {
                    g.fill(ix, iy, ix + 16, iy + 16, 0x550000FF);
                }

                // Craftable sparkle overlay
                if (stack.count() > 0 && menu.getCraftableKeys().contains(stack.resource())) {
                    g.pose().pushPose();
                    // z=200 lifts the overlay above the rendered item model.
                    g.pose().translate(ix, iy, 200);
                    g.pose().scale(0.5f, 0.5f, 1f);
                    g.drawString(this.font, "\u2726", 0, 0, 0x5599FF, true);
                    g.pose().popPose();
                }

                // Compact count overlay
                g.pose().pushPose();
                // After translating to the bottom-right corner and scaling by half, text drawn at
                // (-width, -8) ends at ix+15. Its 8-px glyphs take 4 screen px just above iy+17.
                g.pose().translate(ix + 15, iy + 17, 200);
                g.pose().scale(0.5f, 0.5f, 1.0f);
                if (stack.count() == 0) {
                    g.drawString(this.font, "\u2726", -this.font.width("\u2726"), -8, 0x5599FF, true);
                } else {
                    // Formatting is delegated to DisplayUtil.
                    String countText = formatCount(stack.count());
                    g.drawString(this.font, countText, -this.font.width(countText), -8, 0xFFFFFF, true);
                }
                g.pose().popPose();
            }
        }

        // Tooltips come last so they overlay everything. renderTooltip covers real slots; the grid
        // and buttons need their own hover checks.
        renderScrollbar(g);
        renderButtons(g, mouseX, mouseY);
        renderTooltip(g, mouseX, mouseY);
        renderGridTooltip(g, mouseX, mouseY);
        renderButtonTooltips(g, mouseX, mouseY);
    }

    /**
     * Thumb height is proportional to visible rows over total rows. With 6 rows (track 108, inner
     * 106) and maxScroll 14: 106*6/20 = 31 px, range 75. At offset 7, 7/14*75 = 37, so the thumb
     * is drawn at gy+38.
     */
    private void renderScrollbar(GuiGraphics g) {
        int th = trackH();
        int gy = this.topPos + GRID_Y;
        int maxScroll = menu.getMaxScrollOffset();
        int thumbX = this.leftPos + SCROLLBAR_X + 1;
        int trackInnerH = th - 2;

        // With nothing to scroll, the thumb fills the whole track. This also avoids dividing by
        // maxScroll when it is zero.
        if (maxScroll <= 0) {
            g.fill(thumbX, gy + 1, thumbX + SCROLLBAR_W - 2, gy + trackInnerH, 0xFF505060);
            return;
        }

        int thumbH = Math.max(THUMB_MIN_H, trackInnerH * menu.getGridRows() / (maxScroll + menu.getGridRows()));
        int scrollRange = trackInnerH - thumbH;
        int thumbY = gy + 1 + (int)((float) menu.getScrollOffset() / (float) maxScroll * scrollRange);

        g.fill(thumbX, thumbY, thumbX + SCROLLBAR_W - 2, thumbY + thumbH, 0xFF505060);
        // A highlight on the top/left and a shade on the bottom/right, matching the panel's bevel.
        g.fill(thumbX, thumbY, thumbX + SCROLLBAR_W - 2, thumbY + 1, 0xFF606070);
        g.fill(thumbX, thumbY, thumbX + 1, thumbY + thumbH, 0xFF606070);
        g.fill(thumbX, thumbY + thumbH - 1, thumbX + SCROLLBAR_W - 2, thumbY + thumbH, 0xFF3A3A48);
        g.fill(thumbX + SCROLLBAR_W - 3, thumbY, thumbX + SCROLLBAR_W - 2, thumbY + thumbH, 0xFF3A3A48);
    }

    // Right-side buttons
    private int btnX() { return this.leftPos + this.imageWidth + 4; }
    private int sortTypeBtnY() { return this.topPos + GRID_Y; }
    private int sortDirBtnY() { return this.topPos + GRID_Y + BTN_SIZE + BTN_GAP; }
    private int resizeBtnY() { return this.topPos + GRID_Y + (BTN_SIZE + BTN_GAP) * 2; }
    /**
     * 49 + 54 + 3 = 106: just right of the crafting grid, 12 px square at craftY+1. That is above
     * the arrow, which is drawn from craftY+24.
     */
    private int clearBtnX() { return this.leftPos + 49 + 3 * SLOT_SIZE + 3; }
    private int clearBtnY() { return this.topPos + CraftingTerminalMenu.computeCraftY(menu.getDisplayRows()) + 1; }

    private static final int CLEAR_BTN = 12;

    private void renderButtons(GuiGraphics g, int mouseX, int mouseY) {
        // Sort type
        boolean sortHov = inRect(mouseX, mouseY, btnX(), sortTypeBtnY(), BTN_SIZE, BTN_SIZE);
        // Each button's label shows the current state read from the menu, so a click shows up on
        // the next frame.
        renderBtn(g, btnX(), sortTypeBtnY(), BTN_SIZE, BTN_SIZE, sortHov,
                menu.getSortMode() == TerminalMenu.SortMode.NAME ? "Az" : "#");

        // Sort direction
        boolean dh = inRect(mouseX, mouseY, btnX(), sortDirBtnY(), BTN_SIZE, BTN_SIZE);
        renderBtn(g, btnX(), sortDirBtnY(), BTN_SIZE, BTN_SIZE, dh,
                menu.isSortAscending() ? "\u2191" : "\u2193");

        // Resize
        boolean rh = inRect(mouseX, mouseY, btnX(), resizeBtnY(), BTN_SIZE, BTN_SIZE);
        boolean atCap = menu.getGridRows() >= maxRowsForScreen();
        renderBtn(g, btnX(), resizeBtnY(), BTN_SIZE, BTN_SIZE, rh, atCap ? "\u25B2" : "\u25BC");

        // Clear grid (small  button between crafting grid and result)
        boolean ch = inRect(mouseX, mouseY, clearBtnX(), clearBtnY(), CLEAR_BTN, CLEAR_BTN);
        renderBtn(g, clearBtnX(), clearBtnY(), CLEAR_BTN, CLEAR_BTN, ch, "\u00D7");
    }

    /**
     * Centres the label using an 8-px line height; for a 20-px button the text is drawn at y+6.
     */
    private void renderBtn(GuiGraphics g, int x, int y, int w, int h, boolean hov, String label) {
        g.fill(x, y, x + w, y + h, hov ? 0xFF555555 : 0xFF333333);
        int border = hov ? 0xFF888888 : 0xFF666666;
        g.fill(x, y, x + w, y + 1, border);
        g.fill(x, y + h - 1, x + w, y + h, border);
        g.fill(x, y, x + 1, y + h, border);
        g.fill(x + w - 1, y, x + w, y + h, border);
        int tw = font.width(label);
        g.drawString(font, label, x + (w - tw) / 2, y + (h - 8) / 2, 0xFFFFFF, true);
    }

    /**
     * Uses the same rectangles as mouseClicked, so tooltips and clicks cover the same area.
     */
    private void renderButtonTooltips(GuiGraphics g, int mx, int my) {
        if (inRect(mx, my, btnX(), sortTypeBtnY(), BTN_SIZE, BTN_SIZE)) {
            String cur = menu.getSortMode() == TerminalMenu.SortMode.NAME ? "Name" : "Count";
            g.renderTooltip(font, java.util.List.of(
                    Component.literal("Sort by: " + cur),
                    Component.literal("Click to change").withStyle(ChatFormatting.GRAY)
            ), java.util.Optional.empty(), mx, my);
        }
        if (inRect(mx, my, btnX(), sortDirBtnY(), BTN_SIZE, BTN_SIZE)) {
            String cur = menu.isSortAscending() ? "Ascending" : "Descending";
            g.renderTooltip(font, java.util.List.of(
                    Component.literal("Direction: " + cur),
                    Component.literal("Click to change").withStyle(ChatFormatting.GRAY)
            ), java.util.Optional.empty(), mx, my);
        }
        if (inRect(mx, my, btnX(), resizeBtnY(), BTN_SIZE, BTN_SIZE)) {
            g.renderTooltip(font, java.util.List.of(
                    Component.literal("Rows: " + menu.getGridRows() + " / " + maxRowsForScreen()),
                    Component.literal("Click to resize").withStyle(ChatFormatting.GRAY)
            ), java.util.Optional.empty(), mx, my);
        }
        if (inRect(mx, my, clearBtnX(), clearBtnY(), CLEAR_BTN, CLEAR_BTN)) {
            g.renderTooltip(font, java.util.List.of(
                    Component.literal("Clear crafting grid"),
                    Component.literal("Returns items to storage").withStyle(ChatFormatting.GRAY)
            ), java.util.Optional.empty(), mx, my);
        }
    }

    public java.util.List<net.minecraft.client.renderer.Rect2i> getJeiExclusionAreas() {
        // One rectangle covers all three stacked buttons: 3*20 + 2*2 = 64 px tall. The clear
        // button lies inside the panel, so it is not included.
        return java.util.List.of(new net.minecraft.client.renderer.Rect2i(btnX(), topPos + GRID_Y, BTN_SIZE, BTN_SIZE * 3 + BTN_GAP * 2));
    }

    /**
     * Returns a one-item stack for the hovered grid cell, or EMPTY when the cell is empty or
     * outside the grid.
     */
    public ItemStack getItemStackUnderMouse(double mouseX, double mouseY) {
        int idx = gridIndexAt((int)mouseX, (int)mouseY);
        if (idx < 0) return ItemStack.EMPTY;
        var stack = menu.getStackAtGridPos(idx);
        return stack == null ? ItemStack.EMPTY : stack.resource().toStack(1);
    }

    public net.minecraft.client.renderer.Rect2i getSlotAreaUnderMouse(double mouseX, double mouseY) {
        int idx = gridIndexAt((int)mouseX, (int)mouseY);
        // Outside the grid a zero-size rectangle is returned instead of null.
        if (idx < 0) return new net.minecraft.client.renderer.Rect2i(0, 0, 0, 0);
        int row = idx / 9, col = idx % 9;
        // The cell's full 18-px square, without the 1-px inset used for the icon.
        return new net.minecraft.client.renderer.Rect2i(leftPos + GRID_X + col * SLOT_SIZE, topPos + GRID_Y + row * SLOT_SIZE, SLOT_SIZE, SLOT_SIZE);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Checks run in priority order: right-click on the search box, then left-click on the tab
        // bar, buttons and scrollbar, then any button on the grid, then the base class.
        int mx = (int) mouseX, my = (int) mouseY;

        // Right-click search box to clear
        if (button == 1 && searchBox != null && searchBox.isMouseOver(mouseX, mouseY)) {
            // Right-click clears the text and also focuses the box, so typing can start at once.
            searchBox.setValue("");
            setFocused(searchBox);
            searchBox.setFocused(true);
            return true;
        }

        if (button == 0) {
            // Wireless tab bar
            if (tabBar != null && tabBar.mouseClicked(mouseX, mouseY, leftPos, topPos, imageWidth)) return true;

            if (inRect(mx, my, btnX(), sortTypeBtnY(), BTN_SIZE, BTN_SIZE)) {
                menu.toggleSortMode();
                return true;
            }
            if (inRect(mx, my, btnX(), sortDirBtnY(), BTN_SIZE, BTN_SIZE)) {
                menu.toggleSortDirection();
                return true;
            }
            if (inRect(mx, my, btnX(), resizeBtnY(), BTN_SIZE, BTN_SIZE)) {
                toggleGridRows();
                return true;
            }
            if (inRect(mx, my, clearBtnX(), clearBtnY(), CLEAR_BTN, CLEAR_BTN)) {
                PacketDistributor.sendToServer(new CraftingClearPacket());
                return true;
            }
            if (inScrollbarArea(mx, my)) {
                // A click on the track jumps the thumb to the mouse and starts a drag, which
                // mouseDragged continues.
                isDraggingScrollbar = true;
                dragStartY = mouseY;
                dragStartOffset = menu.getScrollOffset();
                updateScrollFromMouse(mouseY);
                return true;
            }
        }

        int gridIdx = gridIndexAt(mx, my);
        // Any mouse button reaches the grid here; middle-click is used for favourites in
        // handleGridClick.
        if (gridIdx >= 0) {
            handleGridClick(gridIdx, button);
            return true;
        }

        // The base class handles real slots and focus changes, including focusing the search box
        // on a left-click.
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dx, double dy) {
        // Only a drag that began on the scrollbar is taken; other drags go to slot handling.
        if (isDraggingScrollbar && button == 0) {
            updateScrollFromMouse(mouseY);
            return true;
        }
        return super.mouseDragged(mouseX, mouseY, button, dx, dy);
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        // Releasing the left button always ends a scrollbar drag.
        if (isDraggingScrollbar && button == 0) {
            isDraggingScrollbar = false;
            return true;
        }
        return super.mouseReleased(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        int gridLeft = this.leftPos + GRID_X;
        int gridTop = this.topPos + GRID_Y;
        // The scroll area runs from the grid's left edge to the scrollbar's right edge, so the
        // wheel works over either.
        int gridRight = this.leftPos + SCROLLBAR_X + SCROLLBAR_W;
        int gridBottom = gridTop + menu.getGridRows() * SLOT_SIZE;

        if (mouseX >= gridLeft && mouseX < gridRight && mouseY >= gridTop && mouseY < gridBottom) {
            // Each event moves exactly one row whatever its size; wheel up (positive scrollY)
            // lowers the offset.
            menu.setScrollOffset(menu.getScrollOffset() - (int) Math.signum(scrollY));
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    /**
     * Steps by 3 rows and wraps to 3 past the cap. With a cap of 12: 3→6→9→12→3. With a cap of 10,
     * 9 jumps straight to 3. Only a request is sent.
     */
    private void toggleGridRows() {
        int max = maxRowsForScreen();
        int next = menu.getGridRows() + 3;
        if (next > max) next = 3;
        WirelessTabBar.saveCursorPosition();
        PacketDistributor.sendToServer(new TerminalResizePacket(next));
    }

    private boolean inScrollbarArea(int mx, int my) {
        // The hit area is the 12-px track column over the grid's full height.
        int sx = this.leftPos + SCROLLBAR_X, sy = this.topPos + GRID_Y;
        return mx >= sx && mx < sx + SCROLLBAR_W && my >= sy && my < sy + trackH();
    }

    /**
     * Maps position directly, not relative to where the drag began. With an inner track of 106 and
     * maxScroll 14, a mouse 53 px below the top gives ratio 0.5, so offset 7. The clamp holds the
     * ends when dragging past the track.
     */
    private void updateScrollFromMouse(double mouseY) {
        int maxScroll = menu.getMaxScrollOffset();
        if (maxScroll <= 0) return;
        int trackTop = this.topPos + GRID_Y + 1;
        float ratio = (float)(mouseY - trackTop) / (float)(trackH() - 2);
        ratio = Math.max(0f, Math.min(1f, ratio));
        menu.setScrollOffset(Math.round(ratio * maxScroll));
    }

    private void handleGridClick(int gridIndex, int button) {
        StorageStack<ItemStorageKey> stack = menu.getStackAtGridPos(gridIndex);
        ItemStack carried = menu.getCarried();
        boolean shift = hasShiftDown();

        // Middle-click toggles the favourite even while an item is carried, and never talks to the
        // server.
        if (button == 2 && stack != null) {
            TerminalFavorites.toggleFavorite(stack.resource().toStack(1).getItem());
            // The search is sent again with unchanged text, so the menu repeats its search-update
            // step after the favourite changes.
            menu.setSearchText(menu.getSearchText());
            return;
        }

        // An empty hand on a zero-count entry opens the amount prompt, with this screen passed as
        // its parent.
        if (stack != null && stack.count() == 0 && carried.isEmpty()) {
            if (minecraft != null) minecraft.setScreen(new CraftAmountScreen(this, stack.resource().toStack(1)));
            return;
        }

        // Ctrl-click opens the same prompt for stocked items, but only if the key is in the menu's
        // craftable set.
        if (stack != null && carried.isEmpty() && hasControlDown()
                && menu.getCraftableKeys().contains(stack.resource())) {
            if (minecraft != null) minecraft.setScreen(new CraftAmountScreen(this, stack.resource().toStack(1)));
            return;
        }

        // Insert sends the carried stack along with the button and shift state. Extract sends only
        // a one-item key stack, so the server chooses the amount.
        if (!carried.isEmpty()) {
            PacketDistributor.sendToServer(new TerminalInteractPacket(
                    TerminalInteractPacket.InteractAction.INSERT, carried, button, shift));
        } else if (stack != null) {
            PacketDistributor.sendToServer(new TerminalInteractPacket(
                    TerminalInteractPacket.InteractAction.EXTRACT, stack.resource().toStack(1), button, shift));
        }
    }

    private void renderGridTooltip(GuiGraphics g, int mx, int my) {
        int idx = gridIndexAt(mx, my);
        if (idx < 0) return;
        StorageStack<ItemStorageKey> stack = menu.getStackAtGridPos(idx);
        // Empty cells show no tooltip; real-slot tooltips come from renderTooltip instead.
        if (stack == null) return;
        ItemStack display = stack.resource().toStack(1);
        var tooltip = getTooltipFromItem(minecraft, display);
        if (TerminalFavorites.isFavorite(display.getItem())) {
            tooltip.add(Component.translatable("gui.great_storage.favorited").withStyle(ChatFormatting.GOLD));
        }
        // Zero-count entries get craft hints instead of a stored amount, mirroring the branches in
        // handleGridClick.
        if (stack.count() == 0) {
            tooltip.add(Component.translatable("gui.great_storage.craftable").withStyle(ChatFormatting.AQUA));
            tooltip.add(Component.translatable("gui.great_storage.click_to_craft").withStyle(ChatFormatting.GRAY));
        } else {
            // The exact count is shown here, unlike the shortened grid overlay.
            tooltip.add(Component.literal("Stored: " + stack.count()).withStyle(ChatFormatting.GRAY));
            if (menu.getCraftableKeys().contains(stack.resource())) {
                tooltip.add(Component.translatable("gui.great_storage.ctrl_click_to_craft").withStyle(ChatFormatting.AQUA));
            }
        }
        g.renderTooltip(font, tooltip, java.util.Optional.empty(), mx, my);
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // While the box is focused, every key is consumed so keys such as the inventory key don't
        // close the screen.
        if (searchBox != null && searchBox.isFocused()) {
            // 256 is the GLFW code for Escape. It drops focus instead of closing the screen; a
            // second press then closes it.
            if (keyCode == 256) { searchBox.setFocused(false); return true; } // ESC unfocuses the search box
            if (searchBox.keyPressed(keyCode, scanCode, modifiers)) return true;
            // While typing, don't trigger inventory close
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        if (searchBox != null && searchBox.isFocused()) {
            // Typed characters reach the box only while it is focused; otherwise they go to the
            // base class.
            return searchBox.charTyped(codePoint, modifiers);
        }
        return super.charTyped(codePoint, modifiers);
    }

    private int gridIndexAt(int mx, int my) {
        int relX = mx - (this.leftPos + GRID_X);
        int relY = my - (this.topPos + GRID_Y);
        // Needed because Java integer division rounds toward zero: -5/18 is 0, so without this,
        // points left of or above the grid would map to column or row 0.
        if (relX < 0 || relY < 0) return -1;
        int col = relX / SLOT_SIZE, row = relY / SLOT_SIZE;
        // relX of 162 or more (the gap and the scrollbar) gives col 9 and is rejected. For
        // example, relX 40, relY 20 gives col 2, row 1, index 11.
        if (col >= 9 || row >= menu.getGridRows()) return -1;
        return row * 9 + col;
    }

    private static boolean inRect(int mx, int my, int x, int y, int w, int h) {
        // Half-open bounds: x+w and y+h themselves fall outside.
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }

    private static String formatCount(long count) {
        return DisplayUtil.formatCount(count);
    }
}
