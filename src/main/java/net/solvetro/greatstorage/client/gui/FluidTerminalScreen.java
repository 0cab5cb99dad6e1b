/*
 * Client-side container screen that draws a flat-coloured terminal panel, shows the menu's network
 * fluids as a 9-column by 4-row scrolling grid with mB labels, and turns mouse and keyboard input
 * into menu calls or server packets. The menu holds the shared state: the fluid list from
 * getNetworkFluids, the scroll offset in rows, the maximum offset, and the sort mode and
 * direction. The screen reads that state every frame and writes it through setSearchText,
 * setScrollOffset and the two sort toggles. Drawing runs renderBg through super.render, then the
 * cells, scrollbar thumb, sort buttons and tooltips, so the later layers land on top. A left-click
 * on a grid cell sends a FluidTerminalInteractPacket to the server.
 */
package net.solvetro.greatstorage.client.gui;

import java.util.List;
import java.util.Optional;

import net.solvetro.greatstorage.api.storage.StorageStack;
import net.solvetro.greatstorage.network.packet.FluidTerminalInteractPacket;
import net.solvetro.greatstorage.world.inventory.FluidTerminalMenu;
import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.InventoryMenu;
import net.neoforged.neoforge.client.extensions.common.IClientFluidTypeExtensions;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.FluidType;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Fluid terminal screen.
 * Fluid icon grid: 9×4, search box, scrollbar, sort buttons.
 */
public class FluidTerminalScreen extends AbstractContainerScreen<FluidTerminalMenu> {

    // Coordinate constants (relative to leftPos/topPos)
    private static final int GRID_X      = 8;
    /**
     * The grid starts 18 px below the panel top, under the header bar. The separator line is drawn
     * at GRID_Y - 2.
     */
    private static final int GRID_Y      = 18;
    private static final int COLS        = 9;
    /**
     * The scroll offset counts whole rows, so a visible cell maps to list index (offset + row) *
     * COLS + col.
     */
    private static final int ROWS        = 4;
    /**
     * Each cell is 18 px with a 16 px icon inset by 1, so the grid is 162 px wide (9 * 18) and 72
     * px tall (4 * 18).
     */
    private static final int CELL        = 18;
    /**
     * Left x of the player inventory slot backgrounds and of the inventory label.
     */
    private static final int INV_X       = 16;

    // Scrollbar on the right
    private static final int SCROLLBAR_X = 174;
    /**
     * The track spans x 174 to 186. It starts just past the grid's right edge at 170 (8 + 162) and
     * ends inside the 195 px panel.
     */
    private static final int SCROLLBAR_W = 12;
    /**
     * Keeps the thumb grabbable when many rows are hidden; the proportional height alone can drop
     * to a few pixels.
     */
    private static final int THUMB_MIN_H = 12;

    // Sort buttons: outside the right edge of the main GUI
    private static final int BTN_SIZE = 20;
    /**
     * The sort buttons sit at x = imageWidth + BTN_GAP + 2, outside the panel. They stack
     * vertically with BTN_GAP between them.
     */
    private static final int BTN_GAP  = 2;

    /**
     * Null until init runs, which is why resize and the input handlers check it.
     */
    private EditBox searchBox;
    /**
     * True from a left press on the scrollbar track until the next left release. While it is true,
     * mouseDragged keeps mapping the pointer to a scroll offset.
     */
    private boolean isDraggingScrollbar;
    private double dragStartY;
    private int dragStartOffset;
    /**
     * Built in init. renderBg and mouseClicked skip it while it is still null.
     */
    private WirelessTabBar tabBar;

    public FluidTerminalScreen(FluidTerminalMenu menu, Inventory playerInv, Component title) {
        super(menu, playerInv, title);
        imageWidth         = 195;
        imageHeight        = 186;
        inventoryLabelX    = 16;
        // 186 - 93 = 93 puts the inventory label 11 px above the first inventory slot row, which
        // renderBg draws at y 104 (18 + 72 + 14).
        inventoryLabelY    = imageHeight - 93;
    }

    @Override
    protected void init() {
        super.init();
        WirelessTabBar.restoreCursorPosition();
        tabBar = WirelessTabBar.create(menu);

        // Search box — placed in the top header bar
        searchBox = new EditBox(this.font, leftPos + 99, topPos + 6, 82, 10, Component.literal(""));
        // The 82×10 widget at (99, 6) sits inside the 88×13 box that renderBg paints at (96, 4).
        // Its own border is turned off because that painted box serves as the frame.
        searchBox.setMaxLength(50);
        searchBox.setBordered(false);
        searchBox.setTextColor(0xFFFFFF);
        // The responder fires on every change to the text, including the setValue calls in resize
        // and in the right-click clear. This keeps the menu's search text in step with the box.
        searchBox.setResponder(text -> {
            ((FluidTerminalMenu)menu).setSearchText(text);
        });
        addRenderableWidget(searchBox);
    }

    /**
     * Screen.resize runs init again, and init builds a fresh, empty EditBox. The text is read
     * before super.resize and written back after it, which also pushes the search text to the menu
     * again through the responder.
     */
    @Override
    public void resize(net.minecraft.client.Minecraft mc, int w, int h) {
        String saved = searchBox != null ? searchBox.getValue() : "";
        super.resize(mc, w, h);
        if (searchBox != null) searchBox.setValue(saved);
    }

    @Override
    protected void renderLabels(GuiGraphics g, int mx, int my) {
        g.drawString(font, title, titleLabelX, titleLabelY, 0xFFCCCCDD, false);
        g.drawString(font, playerInventoryTitle, INV_X, inventoryLabelY, 0xFFAAAAAA, false);
    }

    /**
     * Positions here are absolute, computed from leftPos and topPos. super.render calls this
     * before it draws slots and items, so everything painted here stays underneath them.
     */
    @Override
    protected void renderBg(GuiGraphics g, float pt, int mx, int my) {
        int x = leftPos;
        int y = topPos;

        // Tab bar (before background so tabs sit behind the main panel)
        if (tabBar != null) {
            // The tab bar is drawn first so that the main panel fill covers any overlap with the
            // tabs.
            tabBar.render(g, x, y, imageWidth, mx, my);
        }

        // ===== Main background =====
        g.fill(x + 1, y + 1, x + imageWidth - 1, y + imageHeight - 1, 0xFF282834);    // fill
        // One-pixel bevel: the top and left edges are lighter and the bottom and right edges are
        // darker than the fill.
        g.fill(x, y, x + imageWidth, y + 1, 0xFF373746);                             // top-light border
        g.fill(x, y, x + 1, y + imageHeight, 0xFF373746);                             // left-light border
        g.fill(x, y + imageHeight - 1, x + imageWidth, y + imageHeight, 0xFF1A1A24);  // bottom-dark border
        g.fill(x + imageWidth - 1, y, x + imageWidth, y + imageHeight, 0xFF1A1A24);   // right-dark border

        // ===== Search box background (inside top header bar) =====
        int sbX = x + 96;
        int sbY = y + 4;
        g.fill(sbX, sbY,     sbX + 88, sbY + 13, 0xFF111118);  // border
        g.fill(sbX + 1, sbY + 1, sbX + 87, sbY + 12, 0xFF141420);  // fill

        // ===== Header separator =====
        g.fill(x + 4, y + GRID_Y - 2, x + imageWidth - 4, y + GRID_Y - 1, 0xFF404050);

        // ===== Fluid slot area =====
        int gridW = COLS * CELL;
        // gridW = 162 and gridH = 72. The border fill is one pixel larger on every side than the
        // grid fill.
        int gridH = ROWS * CELL;
        int gx = x + GRID_X;
        int gy = y + GRID_Y;
        // Border
        g.fill(gx - 1, gy - 1, gx + gridW + 1, gy + gridH + 1, 0xFF111118);
        // Fill
        g.fill(gx, gy, gx + gridW, gy + gridH, 0xFF1E1E28);

        // ===== Scrollbar track =====
        int sbTrackX = x + SCROLLBAR_X;
        int sbTrackY = y + GRID_Y;
        // The track has the grid's height, so the scrollbar lines up with the four visible rows.
        int trackH = gridH;
        g.fill(sbTrackX - 1, sbTrackY - 1, sbTrackX + SCROLLBAR_W + 1, sbTrackY + trackH + 1, 0xFF111118);
        g.fill(sbTrackX, sbTrackY, sbTrackX + SCROLLBAR_W, sbTrackY + trackH, 0xFF222230);

        // ===== Bottom area =====
        int invSlotY = y + GRID_Y + gridH + 14;
        // invSlotY is topPos + 104 (18 + 72 + 14). The dark and light lines at 100–102 separate
        // the fluid area from the player inventory.
        g.fill(x + 4, invSlotY - 4, x + imageWidth - 4, invSlotY - 3, 0xFF1A1A24);  // dark line
        g.fill(x + 4, invSlotY - 3, x + imageWidth - 4, invSlotY - 2, 0xFF404050);  // light line

        // Inventory 3-row slots
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                // The three inventory rows start at y offsets 104, 122 and 140.
                drawSlotBg(g, x + INV_X + col * CELL, invSlotY + row * CELL);
            }
        }

        // Hotbar slots
        int hotbarY = invSlotY + 3 * CELL + 4;
        // hotbarY = 104 + 54 + 4 = 162. The hotbar backgrounds therefore span 162–178 inside the
        // 186 px panel, 4 px below the last inventory row.
        g.fill(x + 4, hotbarY - 4, x + imageWidth - 4, hotbarY - 3, 0xFF1A1A24);
        g.fill(x + 4, hotbarY - 3, x + imageWidth - 4, hotbarY - 2, 0xFF404050);
        for (int col = 0; col < 9; col++) {
            drawSlotBg(g, x + INV_X + col * CELL, hotbarY);
        }
    }

    /**
     * Draws a single inventory slot: dark inner fill + dark top-left border + lighter bottom-right border.
     */
    private void drawSlotBg(GuiGraphics g, int sx, int sy) {
        // Slot inner fill
        g.fill(sx, sy, sx + 16, sy + 16, 0xFF191923);
        // Top border (dark)
        g.fill(sx - 1, sy - 1, sx + 17, sy, 0xFF111118);
        // Left border (dark)
        g.fill(sx - 1, sy - 1, sx, sy + 17, 0xFF111118);
        // Bottom border (light)
        g.fill(sx - 1, sy + 16, sx + 17, sy + 17, 0xFF303040);
        // Right border (light)
        g.fill(sx + 16, sy - 1, sx + 17, sy + 17, 0xFF303040);
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float pt) {
        // super.render draws the background, vanilla slots, items and labels. The fluid cells,
        // thumb, buttons and tooltips are painted afterwards.
        super.render(g, mouseX, mouseY, pt);

        List<StorageStack<FluidStack>> fluids = ((FluidTerminalMenu)menu).getNetworkFluids();

        // Render grid
        for (int row = 0; row < ROWS; row++) {
            for (int col = 0; col < COLS; col++) {
                // Example: with scroll offset 2, row 1 and column 3, the index is (2 + 1) * 9 + 3
                // = 30.
                int idx = (((FluidTerminalMenu)menu).getScrollOffset() + row) * COLS + col;
                // Cells past the end of the list are left empty, so the last row can be partly
                // filled.
                if (idx < fluids.size()) {
                    renderFluidCell(g, fluids.get(idx), leftPos + GRID_X + col * CELL, topPos + GRID_Y + row * CELL, mouseX, mouseY);
                }
            }
        }

        if (fluids.isEmpty()) {
            String msg = "No fluids";
            // The text is centred horizontally as (162 - text width) / 2 and placed 32 px down,
            // near the middle of the 72 px grid.
            g.drawString(font, msg, leftPos + GRID_X + (COLS * CELL - font.width(msg)) / 2, topPos + GRID_Y + 32, 0xFF777777, false);
        }

        // Scrollbar thumb (ensure on top)
        renderScrollbarThumb(g);

        // Sort buttons
        renderSortButtons(g, mouseX, mouseY);

        // Vanilla tooltip (item/player inventory slots)
        this.renderTooltip(g, mouseX, mouseY);

        // Grid tooltip (network fluids)
        renderGridTooltip(g, mouseX, mouseY, fluids);

        // Sort button tooltip
        renderSortButtonTooltips(g, mouseX, mouseY);
    }

    // ==================== Cell rendering ====================

    private void renderFluidCell(GuiGraphics g, StorageStack<FluidStack> entry, int cx, int cy, int mx, int my) {
        // The icon is inset 1 px, which leaves the cell's outer pixel ring for the grid
        // background.
        renderFluidIcon(g, entry.resource(), cx + 1, cy + 1, 16);

        // Hover highlight
        if (mx >= cx && mx < cx + CELL && my >= cy && my < cy + CELL) {
            // The translucent white overlay (alpha 0x40) covers only the 16×16 interior of the
            // cell.
            g.fill(cx + 1, cy + 1, cx + CELL - 1, cy + CELL - 1, 0x40FFFFFF);
        }

        // mB quantity (bottom right, small text)
        String label = formatMB(entry.count());
        // The pose is moved to the cell's inner bottom-right corner at z 200, above the icon, and
        // then halved. The text offsets -font.width(label) and -8 are in half-size units, so the
        // text right-aligns to the corner and its top sits 4 px above it.
        g.pose().pushPose();
        g.pose().translate((float) (cx + CELL - 1), (float) (cy + CELL - 1), 200.0f);
        g.pose().scale(0.5f, 0.5f, 1f);
        g.drawString(font, label, -font.width(label), -8, 0xFFFFFF, true);
        g.pose().popPose();
    }

    private void renderFluidIcon(GuiGraphics g, FluidStack fluid, int x, int y, int size) {
        // The fluid type's client extension supplies both the still texture and the tint.
        IClientFluidTypeExtensions ext = IClientFluidTypeExtensions.of(fluid.getFluid());
        ResourceLocation still = ext.getStillTexture(fluid);
        if (still != null) {
            TextureAtlasSprite sprite = Minecraft.getInstance().getTextureAtlas(InventoryMenu.BLOCK_ATLAS).apply(still);
            // The tint is read as packed 0xAARRGGBB. Only the red, green and blue bytes become
            // blit multipliers, and alpha is fixed at 1.
            int tint = ext.getTintColor(fluid);
            float r = ((tint >> 16) & 0xFF) / 255.0f;
            float gc = ((tint >> 8) & 0xFF) / 255.0f;
            float b = (tint & 0xFF) / 255.0f;
            g.blit(x, y, 0, size, size, sprite, r, gc, b, 1.0f);
        } else {
            // When there is no still texture, a solid square in the tint colour is drawn. OR-ing
            // in 0xFF000000 forces it opaque.
            int color = ext.getTintColor(fluid);
            g.fill(x, y, x + size, y + size, 0xFF000000 | color);
        }
    }

    // ==================== Scrollbar ====================

    private int trackH() { return ROWS * CELL; }
    private int trackTop() { return topPos + GRID_Y; }
    private int trackLeft() { return leftPos + SCROLLBAR_X; }

    /**
     * Thumb height is the visible fraction of the rows: inner track height * ROWS / (maxScroll +
     * ROWS). Example: maxScroll 6 gives 70 * 4 / 10 = 28 px. maxScroll 30 gives 8 px, which is
     * raised to the 12 px minimum.
     */
    private void renderScrollbarThumb(GuiGraphics g) {
        int maxScroll = ((FluidTerminalMenu)menu).getMaxScrollOffset();
        int trackInnerH = trackH() - 2;
        int thumbX = trackLeft() + 1;

        // Nothing can scroll, so the thumb fills the whole inner track.
        if (maxScroll <= 0) {
            g.fill(thumbX, trackTop() + 1, thumbX + SCROLLBAR_W - 2, trackTop() + trackInnerH, 0xFF505060);
            return;
        }

        int thumbH = Math.max(THUMB_MIN_H, trackInnerH * ROWS / (((FluidTerminalMenu)menu).getMaxScrollOffset() + ROWS));
        int scrollRange = trackInnerH - thumbH;
        // The offset moves the thumb linearly through the free range. Example: offset 3 of 6 with
        // a 28 px thumb gives 3 / 6 * (70 - 28) = 21 px below the track's inner top.
        int thumbY = trackTop() + 1 + (int)((float)((FluidTerminalMenu)menu).getScrollOffset() / maxScroll * scrollRange);

        // The thumb gets the same bevel pattern as the panel: highlight on the top and left,
        // shadow on the bottom and right.
        g.fill(thumbX, thumbY, thumbX + SCROLLBAR_W - 2, thumbY + thumbH, 0xFF505060);   // main
        g.fill(thumbX, thumbY, thumbX + SCROLLBAR_W - 2, thumbY + 1, 0xFF606070);         // top highlight
        g.fill(thumbX, thumbY, thumbX + 1, thumbY + thumbH, 0xFF606070);                  // left highlight
        g.fill(thumbX, thumbY + thumbH - 1, thumbX + SCROLLBAR_W - 2, thumbY + thumbH, 0xFF3A3A48); // bottom shadow
        g.fill(thumbX + SCROLLBAR_W - 3, thumbY, thumbX + SCROLLBAR_W - 2, thumbY + thumbH, 0xFF3A3A48); // right shadow
    }

    // ==================== Sort buttons ====================

    private int btnX() { return leftPos + imageWidth + BTN_GAP + 2; }

    /**
     * The sort-mode button lines up with the grid top. The direction button is BTN_SIZE + BTN_GAP
     * (22 px) below it.
     */
    private int sortTypeBtnY() { return topPos + GRID_Y; }

    private int sortDirBtnY() { return topPos + GRID_Y + BTN_SIZE + BTN_GAP; }

    private void renderSortButtons(GuiGraphics g, int mx, int my) {
        boolean th = inRect(mx, my, btnX(), sortTypeBtnY(), BTN_SIZE, BTN_SIZE);
        // "Az" means name sort; any other mode shows "#". The arrow shows the sort direction.
        renderBtn(g, btnX(), sortTypeBtnY(), BTN_SIZE, BTN_SIZE, th, ((FluidTerminalMenu)menu).getSortMode() == FluidTerminalMenu.SortMode.NAME ? "Az" : "#");

        boolean dh = inRect(mx, my, btnX(), sortDirBtnY(), BTN_SIZE, BTN_SIZE);
        renderBtn(g, btnX(), sortDirBtnY(), BTN_SIZE, BTN_SIZE, dh, ((FluidTerminalMenu)menu).isSortAscending() ? "\u2191" : "\u2193");
    }

    private void renderBtn(GuiGraphics g, int x, int y, int w, int h, boolean hov, String label) {
        g.fill(x, y, x + w, y + h, hov ? 0xFF555555 : 0xFF333333);
        int border = hov ? 0xFF888888 : 0xFF666666;
        g.fill(x, y, x + w, y + 1, border);
        g.fill(x, y + h - 1, x + w, y + h, border);
        g.fill(x, y, x + 1, y + h, border);
        g.fill(x + w - 1, y, x + w, y + h, border);
        int tw = font.width(label);
        // The label is centred in the button, with (h - 8) / 2 assuming an 8 px glyph height.
        g.drawString(font, label, x + (w - tw) / 2, y + (h - 8) / 2, 0xFFFFFF, true);
    }

    // ==================== Tooltips ====================

    private void renderSortButtonTooltips(GuiGraphics g, int mx, int my) {
        // The same inRect tests as in mouseClicked and renderSortButtons are used, so a tooltip
        // appears exactly where a click would toggle.
        if (inRect(mx, my, btnX(), sortTypeBtnY(), BTN_SIZE, BTN_SIZE)) {
            String cur = ((FluidTerminalMenu)menu).getSortMode() == FluidTerminalMenu.SortMode.NAME ? "Name" : "Count";
            g.renderTooltip(font, List.of(Component.literal("Sort by: " + cur), Component.literal("Click to change").withStyle(ChatFormatting.GRAY)), Optional.empty(), mx, my);
        }
        if (inRect(mx, my, btnX(), sortDirBtnY(), BTN_SIZE, BTN_SIZE)) {
            String cur = ((FluidTerminalMenu)menu).isSortAscending() ? "Ascending" : "Descending";
            g.renderTooltip(font, List.of(Component.literal("Direction: " + cur), Component.literal("Click to change").withStyle(ChatFormatting.GRAY)), Optional.empty(), mx, my);
        }
    }

    private void renderGridTooltip(GuiGraphics g, int mx, int my, List<StorageStack<FluidStack>> fluids) {
        // fluidIndexAt returns -1 outside the grid and can return an index past the list end, so
        // both bounds are checked here.
        int idx = fluidIndexAt(mx, my);
        if (idx >= 0 && idx < fluids.size()) {
            StorageStack<FluidStack> entry = fluids.get(idx);
            // The name comes from the fluid type's description component, and the amount from
            // DisplayUtil's tooltip formatter.
            String name = entry.resource().getFluid().getFluidType().getDescription().getString();
            String amount = DisplayUtil.formatTooltipMB(entry.count());
            g.renderTooltip(font, List.of(Component.literal(name), Component.literal(amount).withStyle(ChatFormatting.GRAY)), Optional.empty(), mx, my);
        }
    }

    // ==================== Input ====================

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Truncated integer coordinates are used for the rectangle tests. The scrollbar mapping
        // keeps the precise double mouseY.
        int mx = (int) mouseX;
        int my = (int) mouseY;

        // Right-click: clear search box
        if (button == 1 && searchBox != null && searchBox.isMouseOver(mouseX, mouseY)) {
            // A right-click on the search box empties it and focuses it. setValue fires the
            // responder, so the menu's search is cleared as well.
            searchBox.setValue("");
            setFocused(searchBox);
            searchBox.setFocused(true);
            return true;
        }

        // Tab bar click
        if (button == 0 && tabBar != null && tabBar.mouseClicked(mouseX, mouseY, leftPos, topPos, imageWidth)) {
            return true;
        }

        // The sort buttons lie outside the panel and the track lies right of the grid, so these
        // tests cannot overlap the cell test below.
        if (button == 0) {
            // Sort type button
            if (inRect(mx, my, btnX(), sortTypeBtnY(), BTN_SIZE, BTN_SIZE)) {
                ((FluidTerminalMenu)menu).toggleSortMode(); return true;
            }
            // Sort direction button
            if (inRect(mx, my, btnX(), sortDirBtnY(), BTN_SIZE, BTN_SIZE)) {
                ((FluidTerminalMenu)menu).toggleSortDirection(); return true;
            }
            // Scrollbar click / drag start
            if (inScrollbarArea(mx, my)) {
                // A press on the track jumps the thumb's centre to the pointer straight away;
                // later drag events keep updating it.
                isDraggingScrollbar = true;
                dragStartY = mouseY;
                dragStartOffset = ((FluidTerminalMenu)menu).getScrollOffset();
                updateScrollFromMouse(mouseY);
                return true;
            }
        }

        // Fluid cell click: extract from network
        if (button == 0) {
            int idx = fluidIndexAt(mx, my);
            if (idx >= 0) {
                List<StorageStack<FluidStack>> fluids = ((FluidTerminalMenu)menu).getNetworkFluids();
                // A filled cell sends a copy of its fluid with the amount set to
                // FluidType.BUCKET_VOLUME. A cell inside the grid but past the list end sends
                // FluidStack.EMPTY.
                PacketDistributor.sendToServer(new FluidTerminalInteractPacket(idx < fluids.size() ? fluids.get(idx).resource().copyWithAmount(FluidType.BUCKET_VOLUME) : FluidStack.EMPTY));
                return true;
            }
        }

        // Everything else, including clicks on player inventory slots, goes to the vanilla
        // container handling.
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dragX, double dragY) {
        // Drag events are consumed only while a scrollbar drag is active.
        if (isDraggingScrollbar && button == 0) {
            updateScrollFromMouse(mouseY);
            return true;
        }
        return super.mouseDragged(mouseX, mouseY, button, dragX, dragY);
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        // The release ends a drag wherever the pointer is, even outside the track.
        if (isDraggingScrollbar && button == 0) {
            isDraggingScrollbar = false;
            return true;
        }
        return super.mouseReleased(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double deltaX, double deltaY) {
        int gx = leftPos + GRID_X;
        int gy = topPos + GRID_Y;
        int gridH = ROWS * CELL;
        // The wheel zone runs horizontally from the grid's left edge to the track's right edge (x
        // 8 to 186) and covers the grid's height.
        if (mouseX >= gx && mouseX < leftPos + SCROLLBAR_X + SCROLLBAR_W && mouseY >= gy && mouseY < gy + gridH) {
            ((FluidTerminalMenu)menu).setScrollOffset(((FluidTerminalMenu)menu).getScrollOffset() - (int) Math.signum(deltaY));
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, deltaX, deltaY);
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // Search box focused: ESC to unfocus, otherwise delegate
        if (searchBox != null && searchBox.isFocused()) {
            // 256 is GLFW's Escape key code. While the box has focus, Escape only removes focus
            // instead of closing the screen.
            if (keyCode == 256) { // ESC
                searchBox.setFocused(false);
                return true;
            }
            // Delegate to EditBox for other keys (backspace, delete, arrows, etc.)
            if (searchBox.keyPressed(keyCode, scanCode, modifiers)) {
                return true;
            }
            // EditBox didn't handle it, consume to prevent screen close
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        // Typed characters reach the box only while it has focus; otherwise the screen's default
        // handling gets them.
        if (searchBox != null && searchBox.isFocused()) {
            return searchBox.charTyped(codePoint, modifiers);
        }
        return super.charTyped(codePoint, modifiers);
    }

    // ==================== Helpers ====================

    private int fluidIndexAt(int mx, int my) {
        int relX = mx - (leftPos + GRID_X);
        int relY = my - (topPos + GRID_Y);
        // Returns -1 outside the 162×72 grid. Inside it, the result can exceed the list size, so
        // callers must check it.
        if (relX < 0 || relX >= COLS * CELL || relY < 0 || relY >= ROWS * CELL) return -1;
        int col = relX / CELL;
        int row = relY / CELL;
        // Example: a pointer 40 px right of and 20 px below the grid origin gives col 2 and row 1,
        // so with offset 0 the index is 1 * 9 + 2 = 11.
        return (((FluidTerminalMenu)menu).getScrollOffset() + row) * COLS + col;
    }

    private boolean inScrollbarArea(int mx, int my) {
        // The test uses the 12×72 track rectangle with half-open bounds, the same as inRect.
        return mx >= trackLeft() && mx < trackLeft() + SCROLLBAR_W
                && my >= trackTop() && my < trackTop() + trackH();
    }

    private void updateScrollFromMouse(double mouseY) {
        int maxScroll = ((FluidTerminalMenu)menu).getMaxScrollOffset();
        // This return also avoids dividing by a zero range. When maxScroll > 0, the thumb is at
        // most 56 px, so trackInnerH - thumbH is at least 14.
        if (maxScroll <= 0) return;
        int trackInnerH = trackH() - 2;
        // This uses the same thumb height formula as renderScrollbarThumb, so the drawn thumb
        // follows the pointer.
        int thumbH = Math.max(THUMB_MIN_H, trackInnerH * ROWS / (maxScroll + ROWS));
        // The pointer is treated as the thumb's centre. Example: with maxScroll 6 and a 28 px
        // thumb, a pointer 36 px below the track top gives (36 - 1 - 14) / 42 = 0.5, which rounds
        // to offset 3.
        float ratio = (float)(mouseY - trackTop() - 1 - thumbH / 2.0f) / (trackInnerH - thumbH);
        ratio = Math.max(0, Math.min(1, ratio));
        ((FluidTerminalMenu)menu).setScrollOffset(Math.round(ratio * maxScroll));
    }

    private static boolean inRect(int mx, int my, int x, int y, int w, int h) {
        // The bounds are half-open, so the pixel at x + w or y + h is outside the rectangle.
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }

    private static String formatMB(long mB) {
        // Cell labels use DisplayUtil.formatMB, while the grid tooltip uses
        // DisplayUtil.formatTooltipMB.
        return DisplayUtil.formatMB(mB);
    }
}
