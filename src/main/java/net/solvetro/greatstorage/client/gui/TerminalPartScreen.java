/*
 * Client screen for a scrollable grid of network items. The menu owns the data and view state: the
 * filtered, sorted stacks, the search text, the sort mode and direction, and the scroll offset.
 * The screen reads cells through getStackAtGridPos and writes search, sort and scroll changes back
 * to the menu. Each frame it sets the menu's frozen flag from Shift, then draws the grid
 * (favourite outlines, scaled counts, craftable markers), the scrollbar, the sort buttons outside
 * the panel's right edge, and tooltips. A mouse press is handled in a fixed order: right-click
 * clears the search box, left-click hits the sort buttons or starts a scrollbar drag, then any
 * grid cell is handled. A grid click toggles a favourite, opens CraftAmountScreen, or sends an
 * insert or extract packet for the server to carry out. Key presses and typed characters go to the
 * search box while it has focus.
 */
package net.solvetro.greatstorage.client.gui;

import java.util.List;
import java.util.Optional;

import net.solvetro.greatstorage.api.storage.StorageStack;
import net.solvetro.greatstorage.client.TerminalFavorites;
import net.solvetro.greatstorage.network.packet.TerminalInteractPacket;
import net.solvetro.greatstorage.storage.channel.ItemStorageKey;
import net.solvetro.greatstorage.world.inventory.TerminalMenu;
import net.solvetro.greatstorage.world.inventory.TerminalPartMenu;
import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

/** Terminal cable part: a fixed five-row view of the network's items, like the terminal block. */
public class TerminalPartScreen extends AbstractContainerScreen<TerminalPartMenu> {

    private static final int GRID_X = 8;
    private static final int GRID_Y = 18;
    private static final int SLOT_SIZE = 18;
    /**
     * ROWS comes from the menu, so the cell index row*9+col used here matches the menu's visible
     * window.
     */
    private static final int ROWS = TerminalPartMenu.VISIBLE_ROWS;
    /**
     * The grid and the scrollbar track share this height, one 18 px row per visible row.
     */
    private static final int TRACK_H = ROWS * SLOT_SIZE;
    /**
     * The scrollbar sits to the right of the grid, which runs from x 8 to 170 across its nine
     * columns.
     */
    private static final int SCROLLBAR_X = 174;
    private static final int SCROLLBAR_W = 12;
    private static final int THUMB_MIN_H = 15;
    private static final int INV_Y = 140;     // matches the menu's player slots
    /**
     * HOTBAR_Y is INV_Y plus three 18 px rows plus a 4 px gap (140 + 54 + 4).
     */
    private static final int HOTBAR_Y = 198;

    private static final int BTN_SIZE = 20;
    private static final int BTN_GAP = 2;

    /**
     * Created in init and null before it, which is why the input handlers check for null.
     */
    private EditBox searchBox;
    /**
     * Set by a left press on the scrollbar and cleared by a left release; while it is set, drags
     * move the scroll position.
     */
    private boolean isDraggingScrollbar;

    public TerminalPartScreen(TerminalPartMenu menu, Inventory playerInv, Component title) {
        super(menu, playerInv, title);
        this.imageWidth = 195;
        this.imageHeight = HOTBAR_Y + 18 + 6;
        this.inventoryLabelY = INV_Y - 11;
    }

    @Override
    protected void init() {
        super.init();
        // The box has no border, so the dark field drawn in renderBg at x+97..185 frames it. Its
        // text is restored from the menu, so the search survives init running again, and every
        // edit is pushed into the menu through the responder.
        searchBox = new EditBox(font, leftPos + 100, topPos + 6, 82, 10, Component.literal(""));
        searchBox.setMaxLength(50);
        searchBox.setBordered(false);
        searchBox.setTextColor(0xFFFFFF);
        searchBox.setValue(menu.getSearchText());
        searchBox.setResponder(text -> menu.setSearchText(text));
        addRenderableWidget(searchBox);
    }

    @Override
    protected void renderLabels(GuiGraphics g, int mouseX, int mouseY) {
        g.drawString(font, title, titleLabelX, titleLabelY, 0xFFCCCCDD, false);
        g.drawString(font, playerInventoryTitle, inventoryLabelX, inventoryLabelY, 0xFFAAAAAA, false);
    }

    @Override
    protected void renderBg(GuiGraphics g, float partialTick, int mouseX, int mouseY) {
        int x = leftPos, y = topPos;

        // This screen fills the inside first and then draws the 1 px border around it, light on
        // top and left and dark on bottom and right.
        g.fill(x+1, y+1, x+imageWidth-1, y+imageHeight-1, 0xFF282834);
        g.fill(x, y, x+imageWidth, y+1, 0xFF373746);
        g.fill(x, y, x+1, y+imageHeight, 0xFF373746);
        g.fill(x, y+imageHeight-1, x+imageWidth, y+imageHeight, 0xFF1A1A24);
        g.fill(x+imageWidth-1, y, x+imageWidth, y+imageHeight, 0xFF1A1A24);

        g.fill(x+97, y+4, x+185, y+17, 0xFF111118);
        g.fill(x+98, y+5, x+184, y+16, 0xFF141420);

        g.fill(x+4, y+GRID_Y-2, x+imageWidth-4, y+GRID_Y-1, 0xFF404050);

        int gx = x+GRID_X, gy = y+GRID_Y;
        // A 162×(ROWS×18) well with a 1 px dark outline, behind the item grid.
        g.fill(gx-1, gy-1, gx+9*SLOT_SIZE+1, gy+TRACK_H+1, 0xFF111118);
        g.fill(gx, gy, gx+9*SLOT_SIZE, gy+TRACK_H, 0xFF1E1E28);

        int sx = x+SCROLLBAR_X;
        g.fill(sx-1, gy-1, sx+SCROLLBAR_W+1, gy+TRACK_H+1, 0xFF111118);
        g.fill(sx, gy, sx+SCROLLBAR_W, gy+TRACK_H, 0xFF222230);

        int invY = y + INV_Y;
        g.fill(x+4, invY-14, x+imageWidth-4, invY-13, 0xFF1A1A24);
        g.fill(x+4, invY-13, x+imageWidth-4, invY-12, 0xFF404050);
        // This class's drawSlotBg takes the 16 px item corner rather than the frame corner, so x+8
        // is passed here with no -1 offset.
        for (int row = 0; row < 3; row++)
            for (int col = 0; col < 9; col++)
                drawSlotBg(g, x+8+col*SLOT_SIZE, invY+row*SLOT_SIZE);

        int hotbarY = y + HOTBAR_Y;
        g.fill(x+4, hotbarY-4, x+imageWidth-4, hotbarY-3, 0xFF1A1A24);
        g.fill(x+4, hotbarY-3, x+imageWidth-4, hotbarY-2, 0xFF404050);
        for (int col = 0; col < 9; col++)
            drawSlotBg(g, x+8+col*SLOT_SIZE, hotbarY);
    }

    /**
     * Draws a 16×16 fill at the item position with a frame one pixel outside it, dark on top and
     * left and light on bottom and right.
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
        // Runs every frame before anything is drawn, so the menu is frozen exactly while Shift is
        // held.
        menu.setFrozen(hasShiftDown());
        super.render(g, mouseX, mouseY, partialTick);

        for (int row = 0; row < ROWS; row++) {
            for (int col = 0; col < 9; col++) {
                // Cells are indexed within the visible window; null marks an empty cell, which
                // gets no icon.
                StorageStack<ItemStorageKey> stack = menu.getStackAtGridPos(row * 9 + col);
                if (stack == null) continue;
                // A 1 px offset puts the 16 px icon inside the 18 px cell.
                int ix = leftPos + GRID_X + col * SLOT_SIZE + 1;
                int iy = topPos  + GRID_Y + row * SLOT_SIZE + 1;
                ItemStack display = stack.resource().toStack(1);

                // A favourite gets a 1 px gold ring just outside its icon, drawn before the item.
                if (TerminalFavorites.isFavorite(display.getItem())) {
                    g.fill(ix-1, iy-1, ix+17, iy,    0xFFDAA520);
                    g.fill(ix-1, iy+16,ix+17, iy+17, 0xFFDAA520);
                    g.fill(ix-1, iy,   ix,    iy+16, 0xFFDAA520);
                    g.fill(ix+16,iy,   ix+17, iy+16, 0xFFDAA520);
                }

                g.renderItem(display, ix, iy);
                // A zero-count entry gets a translucent blue overlay (alpha 0x55) and a star in
                // place of the count; the tooltip labels such entries craftable.
                if (stack.count() == 0) g.fill(ix, iy, ix+16, iy+16, 0x550000FF);

                g.pose().pushPose();
                // Moves to the icon's bottom-right corner at z 200, above the item, then halves
                // the scale. Drawing at x = -width right-aligns the text at ix+15, and y = -8
                // half-scale units puts its 4 px height at iy+13 to iy+17.
                g.pose().translate((float)(ix+15), (float)(iy+17), 200f);
                g.pose().scale(0.5f, 0.5f, 1f);
                String countText = stack.count() == 0 ? "✦" : DisplayUtil.formatCount(stack.count());
                g.drawString(font, countText, -font.width(countText), -8, stack.count() == 0 ? 0x5599FF : 0xFFFFFF, true);
                g.pose().popPose();
            }
        }

        // Order matters: the sort buttons come after the grid, and the grid tooltip is drawn last
        // so it sits above everything.
        renderScrollbar(g);
        renderButtons(g, mouseX, mouseY);
        renderTooltip(g, mouseX, mouseY);
        renderGridTooltip(g, mouseX, mouseY);
    }

    private void renderScrollbar(GuiGraphics g) {
        int maxScroll = menu.getMaxScrollOffset();
        int thumbX = leftPos + SCROLLBAR_X + 1;
        int trackInnerH = TRACK_H - 2;
        // When everything fits (maxScroll ≤ 0), the thumb fills the whole inner track.
        if (maxScroll <= 0) {
            g.fill(thumbX, topPos+GRID_Y+1, thumbX+SCROLLBAR_W-2, topPos+GRID_Y+trackInnerH, 0xFF505060);
            return;
        }
        // Thumb height is the visible fraction of all rows, with a 15 px minimum. For example,
        // with ROWS 5 the inner track is 88 px, and maxScroll 15 gives 88×5/20 = 22 px.
        int thumbH = Math.max(THUMB_MIN_H, trackInnerH * ROWS / (maxScroll + ROWS));
        // The thumb moves across the track space it does not cover: at offset 15 of 15 with a 22
        // px thumb it sits 66 px below the track top.
        int thumbY = topPos + GRID_Y + 1 + (int)((float)menu.getScrollOffset() / maxScroll * (trackInnerH - thumbH));
        g.fill(thumbX, thumbY, thumbX+SCROLLBAR_W-2, thumbY+thumbH, 0xFF505060);
        g.fill(thumbX, thumbY, thumbX+SCROLLBAR_W-2, thumbY+1, 0xFF606070);
        g.fill(thumbX, thumbY+thumbH-1, thumbX+SCROLLBAR_W-2, thumbY+thumbH, 0xFF3A3A48);
    }

    // ── Right-side sort buttons ──────────────────────────────────────────────

    private int btnX()         { return leftPos + imageWidth + 4; }
    /**
     * Both buttons sit 4 px outside the panel's right edge; the first lines up with the grid top
     * and the second is 22 px lower.
     */
    private int sortTypeBtnY() { return topPos + GRID_Y; }
    private int sortDirBtnY()  { return topPos + GRID_Y + BTN_SIZE + BTN_GAP; }

    private void renderButtons(GuiGraphics g, int mouseX, int mouseY) {
        // Each label shows the current state: "Az" for name sort and "#" otherwise, and an arrow
        // for the direction.
        renderBtn(g, btnX(), sortTypeBtnY(), inRect(mouseX, mouseY, btnX(), sortTypeBtnY(), BTN_SIZE, BTN_SIZE),
                menu.getSortMode() == TerminalMenu.SortMode.NAME ? "Az" : "#");
        renderBtn(g, btnX(), sortDirBtnY(), inRect(mouseX, mouseY, btnX(), sortDirBtnY(), BTN_SIZE, BTN_SIZE),
                menu.isSortAscending() ? "↑" : "↓");

        if (inRect(mouseX, mouseY, btnX(), sortTypeBtnY(), BTN_SIZE, BTN_SIZE)) {
            String cur = menu.getSortMode() == TerminalMenu.SortMode.NAME ? "Name" : "Count";
            g.renderTooltip(font, List.of(Component.literal("Sort by: " + cur),
                    Component.literal("Click to change").withStyle(ChatFormatting.GRAY)), Optional.empty(), mouseX, mouseY);
        } else if (inRect(mouseX, mouseY, btnX(), sortDirBtnY(), BTN_SIZE, BTN_SIZE)) {
            String cur = menu.isSortAscending() ? "Ascending" : "Descending";
            g.renderTooltip(font, List.of(Component.literal("Direction: " + cur),
                    Component.literal("Click to change").withStyle(ChatFormatting.GRAY)), Optional.empty(), mouseX, mouseY);
        }
    }

    private void renderBtn(GuiGraphics g, int x, int y, boolean hov, String label) {
        g.fill(x, y, x+BTN_SIZE, y+BTN_SIZE, hov ? 0xFF555555 : 0xFF333333);
        int border = hov ? 0xFF888888 : 0xFF666666;
        g.fill(x, y, x+BTN_SIZE, y+1, border);
        g.fill(x, y+BTN_SIZE-1, x+BTN_SIZE, y+BTN_SIZE, border);
        g.fill(x, y, x+1, y+BTN_SIZE, border);
        g.fill(x+BTN_SIZE-1, y, x+BTN_SIZE, y+BTN_SIZE, border);
        // Centres the label: x offset (20 - width)/2, y offset (20 - 8)/2 = 6 for 8 px text.
        g.drawString(font, label, x+(BTN_SIZE-font.width(label))/2, y+(BTN_SIZE-8)/2, 0xFFFFFF, true);
    }

    // ── Input ────────────────────────────────────────────────────────────────

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Truncated to int for hit testing; the scrollbar update still receives the exact mouseY.
        int mx = (int) mouseX, my = (int) mouseY;

        // Checked before anything else, so a right-click on the box never reaches the grid or
        // slots. Focus is set on both the screen and the box, so keyPressed and charTyped see it
        // as focused.
        if (button == 1 && searchBox != null && searchBox.isMouseOver(mouseX, mouseY)) {
            searchBox.setValue("");
            setFocused(searchBox);
            searchBox.setFocused(true);
            return true;
        }

        if (button == 0) {
            if (inRect(mx, my, btnX(), sortTypeBtnY(), BTN_SIZE, BTN_SIZE)) {
                menu.toggleSortMode();
                return true;
            }
            if (inRect(mx, my, btnX(), sortDirBtnY(), BTN_SIZE, BTN_SIZE)) {
                menu.toggleSortDirection();
                return true;
            }
            // A press in the track jumps the view to that point and starts a drag.
            if (inScrollbarArea(mx, my)) {
                isDraggingScrollbar = true;
                updateScrollFromMouse(mouseY);
                return true;
            }
        }

        // Any mouse button on a grid cell is consumed here and never reaches super.
        int gridIdx = gridIndexAt(mx, my);
        if (gridIdx >= 0) { handleGridClick(gridIdx, button); return true; }

        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dx, double dy) {
        // Only left drags that began on the scrollbar move the scroll position.
        if (isDraggingScrollbar && button == 0) { updateScrollFromMouse(mouseY); return true; }
        return super.mouseDragged(mouseX, mouseY, button, dx, dy);
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        if (isDraggingScrollbar && button == 0) { isDraggingScrollbar = false; return true; }
        return super.mouseReleased(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        int gridLeft = leftPos + GRID_X, gridTop = topPos + GRID_Y;
        // The wheel works anywhere over the grid or the scrollbar. signum makes each event move
        // exactly one row whatever its size, and scrolling up (positive) lowers the offset.
        if (mouseX >= gridLeft && mouseX < leftPos + SCROLLBAR_X + SCROLLBAR_W
                && mouseY >= gridTop && mouseY < gridTop + TRACK_H) {
            menu.setScrollOffset(menu.getScrollOffset() - (int) Math.signum(scrollY));
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    private boolean inScrollbarArea(int mx, int my) {
        int sx = leftPos + SCROLLBAR_X, sy = topPos + GRID_Y;
        return mx >= sx && mx < sx + SCROLLBAR_W && my >= sy && my < sy + TRACK_H;
    }

    /**
     * Maps the cursor's y position in the inner track to an offset, clamped to 0..1 and rounded.
     * For example, 44 px into an 88 px track with maxScroll 10 gives 0.5, which is offset 5.
     * Nothing happens when there is nothing to scroll, which also avoids scaling by a zero or
     * negative max.
     */
    private void updateScrollFromMouse(double mouseY) {
        int maxScroll = menu.getMaxScrollOffset();
        if (maxScroll <= 0) return;
        float ratio = (float)(mouseY - (topPos + GRID_Y + 1)) / (TRACK_H - 2);
        menu.setScrollOffset(Math.round(Math.max(0, Math.min(1, ratio)) * maxScroll));
    }

    private void handleGridClick(int gridIndex, int button) {
        StorageStack<ItemStorageKey> stack = menu.getStackAtGridPos(gridIndex);
        ItemStack carried = menu.getCarried();

        // Middle-click on an entry only toggles its favourite; carried items and crafting are not
        // involved.
        if (button == 2 && stack != null) {
            TerminalFavorites.toggleFavorite(stack.resource().toStack(1).getItem());
            menu.setSearchText(menu.getSearchText());
            return;
        }

        // The craft dialog opens only with an empty hand, either for a zero-count entry with any
        // button or for a Ctrl-click on an entry whose key is in the craftable set.
        if (stack != null && carried.isEmpty() && (stack.count() == 0
                || (hasControlDown() && menu.getCraftableKeys().contains(stack.resource())))) {
            if (minecraft != null) minecraft.setScreen(new CraftAmountScreen(this, stack.resource().toStack(1)));
            return;
        }

        // A carried stack is inserted whatever cell was clicked, even an empty one. Otherwise an
        // entry is extracted, and an empty hand on an empty cell does nothing. The button and
        // Shift state are sent so the server decides the amount.
        if (!carried.isEmpty()) {
            PacketDistributor.sendToServer(new TerminalInteractPacket(
                    TerminalInteractPacket.InteractAction.INSERT, carried, button, hasShiftDown()));
        } else if (stack != null) {
            PacketDistributor.sendToServer(new TerminalInteractPacket(
                    TerminalInteractPacket.InteractAction.EXTRACT, stack.resource().toStack(1), button, hasShiftDown()));
        }
    }

    private void renderGridTooltip(GuiGraphics g, int mx, int my) {
        int idx = gridIndexAt(mx, my);
        if (idx < 0) return;
        StorageStack<ItemStorageKey> stack = menu.getStackAtGridPos(idx);
        if (stack == null) return;
        ItemStack display = stack.resource().toStack(1);
        // The item's own tooltip lines come first, then the favourite marker, then either the
        // craft hints for zero-count entries or the stored count plus a Ctrl-click hint when the
        // entry is craftable.
        List<Component> tooltip = getTooltipFromItem(minecraft, display);
        if (TerminalFavorites.isFavorite(display.getItem())) {
            tooltip.add(Component.translatable("gui.great_storage.favorited").withStyle(ChatFormatting.GOLD));
        }
        if (stack.count() == 0) {
            tooltip.add(Component.translatable("gui.great_storage.craftable").withStyle(ChatFormatting.AQUA));
            tooltip.add(Component.translatable("gui.great_storage.click_to_craft").withStyle(ChatFormatting.GRAY));
        } else {
            tooltip.add(Component.literal("Stored: " + stack.count()).withStyle(ChatFormatting.GRAY));
            if (menu.getCraftableKeys().contains(stack.resource())) {
                tooltip.add(Component.translatable("gui.great_storage.ctrl_click_to_craft").withStyle(ChatFormatting.AQUA));
            }
        }
        g.renderTooltip(font, tooltip, Optional.empty(), mx, my);
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (searchBox != null && searchBox.isFocused()) {
            // 256 is the GLFW Escape key: it unfocuses the box instead of closing the screen.
            // Every other key is consumed while the box has focus, so typing cannot trigger
            // inventory or close keys.
            if (keyCode == 256) { searchBox.setFocused(false); return true; }
            searchBox.keyPressed(keyCode, scanCode, modifiers);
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
     * Returns the cell index under the cursor, or -1 outside the grid. For example relX 40, relY
     * 20 gives col 2, row 1, index 11. Negative values are rejected first because integer division
     * rounds toward zero, so -5/18 would otherwise count as column 0.
     */
    private int gridIndexAt(int mx, int my) {
        int relX = mx - (leftPos + GRID_X);
        int relY = my - (topPos + GRID_Y);
        if (relX < 0 || relY < 0) return -1;
        int col = relX / SLOT_SIZE, row = relY / SLOT_SIZE;
        if (col >= 9 || row >= ROWS) return -1;
        return row * 9 + col;
    }

    private static boolean inRect(int mx, int my, int x, int y, int w, int h) {
        return mx >= x && mx < x+w && my >= y && my < y+h;
    }
}
