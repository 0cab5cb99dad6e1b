/*
 * Client screen for a pattern-encoding menu that shows a scrollable, searchable and sortable stock
 * grid, a mode-dependent recipe area, blank and encoded pattern slots, and the player inventory.
 * The menu owns the mode, the layout rows, the stock list, the sort settings and the stock scroll
 * offset; the screen reads them every frame and lays out its own hand-drawn controls from them.
 * Clicks on the stock grid, the mode buttons, the encode, decode and clear buttons, the
 * stonecutter output list and the amount popup become packets to the server, while sorting,
 * searching and stock scrolling are applied straight to the menu. The screen itself holds two
 * pieces of state: a cached stonecutter output list rebuilt when the input changes, and the amount
 * popup, which takes all mouse and key input while it is open.
 */
package net.solvetro.greatstorage.client.gui;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.solvetro.greatstorage.api.storage.StorageStack;
import net.solvetro.greatstorage.compat.mekanism.MekanismPhantomRenderer;
import net.solvetro.greatstorage.crafting.ExpressionEvaluator;
import net.solvetro.greatstorage.item.FilterPhantomItem;
import net.solvetro.greatstorage.network.packet.PatternClearPacket;
import net.solvetro.greatstorage.network.packet.PatternDecodePacket;
import net.solvetro.greatstorage.network.packet.PatternEncodePacket;
import net.solvetro.greatstorage.network.packet.PatternEncoderSetSlotPacket;
import net.solvetro.greatstorage.network.packet.SetEncoderModePacket;
import net.solvetro.greatstorage.network.packet.TerminalInteractPacket;
import net.solvetro.greatstorage.storage.channel.ItemStorageKey;
import net.solvetro.greatstorage.world.inventory.PatternEncoderMenu;
import net.solvetro.greatstorage.world.inventory.TerminalMenu;
import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.renderer.Rect2i;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.ClickType;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.StonecutterRecipe;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.client.extensions.common.IClientFluidTypeExtensions;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Mode numbers used throughout are 0 to 3, named in order by renderModeTooltip. Layout rows come
 * from the menu, so any change to the menu's geometry moves the drawn backgrounds, the buttons and
 * the hit tests together.
 */
public class PatternEncoderScreen extends AbstractContainerScreen<PatternEncoderMenu> {

    /**
     * Stock grid origin relative to leftPos and topPos. The grid is always 9 columns of SLOT_SIZE
     * cells, with as many rows as the menu reports.
     */
    private static final int STOCK_X = 8;
    private static final int STOCK_Y = 20;
    private static final int SLOT_SIZE = 18;
    /**
     * Scrollbar track x relative to leftPos. With STOCK_X 8 and a 162-pixel-wide grid, the track
     * starts at 170, so the 12-pixel track ends at 182.
     */
    private static final int SCROLLBAR_X = 170;
    private static final int SCROLLBAR_W = 12;
    private static final int THUMB_MIN_H = 10;
    private static final int SORT_BTN_SIZE = 20;
    private static final int SORT_BTN_GAP = 2;
    private static final int MODE_X = 7;
    private static final int MODE_SIZE = 14;
    private static final int MODE_GAP = 3;
    /**
     * The stonecutter output list sits to the right of the single input slot drawn at x 24 and
     * shows SC_COLS by SC_ROWS results at a time.
     */
    private static final int SC_LIST_X = 46;
    private static final int SC_COLS = 4;
    private static final int SC_ROWS = 3;
    private static final int SC_ITEM_SIZE = 18;
    /**
     * ARGB fill colours for the panel background, its raised borders, the inset slot backgrounds
     * and the two-line separators.
     */
    private static final int BG = 0xFF282834;
    private static final int BORDER_LT = 0xFF373746;
    private static final int BORDER_DK = 0xFF1A1A24;
    private static final int SLOT_BG = 0xFF191923;
    private static final int SLOT_LT = 0xFF303040;
    private static final int SLOT_DK = 0xFF111118;
    private static final int SEP_DK = 0xFF1A1A24;
    private static final int SEP_LT = 0xFF404050;
    /**
     * Search field. Its responder forwards each edit to the menu, which filters the stock list.
     */
    private EditBox searchBox;
    /**
     * The sort buttons sit outside the panel, 4 pixels to the right of its edge, stacked with
     * SORT_BTN_GAP between them. getJeiExclusionAreas reports the same rectangle.
     */
    private int sortBtnX() { return leftPos + imageWidth + 4; }
    private int sortTypeBtnY() { return topPos + STOCK_Y; }
    private int sortDirBtnY() { return topPos + STOCK_Y + SORT_BTN_SIZE + SORT_BTN_GAP; }

    /**
     * Half-open rectangle test: the left and top edges count as inside, the right and bottom edges
     * do not.
     */
    private boolean inRect(int mx, int my, int x, int y, int w, int h) {
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }
    /**
     * Results of the stonecutter recipes whose first ingredient accepts the current input, in the
     * order the recipe manager returns them.
     */
    private final List<ItemStack> stonecutterOutputs = new ArrayList<>();
    /**
     * Scroll position of the stonecutter list, counted in rows, not items. It is reset to 0
     * whenever the list is rebuilt.
     */
    private int stonecutterScroll = 0;
    /**
     * Copy of the last input used to build stonecutterOutputs. It is compared by item, components
     * and count so that the recipe scan runs only when the input changes.
     */
    private ItemStack lastStoneInput = ItemStack.EMPTY;
    private boolean isDraggingScrollbar;
    private static final int POPUP_W = 160;
    private static final int POPUP_H = 120;
    /**
     * Menu slot index being edited in the amount popup, or -1 when no popup is open. Mouse,
     * scroll, key and char handlers all check this first.
     */
    private int editingSlotId = -1;
    /**
     * A copy of the stack being edited, so changes to the live slot while the popup is open do not
     * alter what gets confirmed.
     */
    private ItemStack editingStack = ItemStack.EMPTY;
    private EditBox amountBox;
    private final List<Button> popupButtons = new ArrayList<>();
    private static final int ARROW_W = 15;
    private static final int ARROW_H = 15;
    private static final int CLEAR_SIZE = 11;

    /**
     * The width is fixed, but the height depends on the menu, which sizes the stock area and the
     * rows below it.
     */
    public PatternEncoderScreen(PatternEncoderMenu menu, Inventory playerInv, Component title) {
        super(menu, playerInv, title);
        this.imageWidth = 195;
        this.imageHeight = menu.getGuiHeight();
    }

    /**
     * AbstractContainerScreen.init computes leftPos and topPos first, so the search box can be
     * placed relative to them.
     */
    @Override
    protected void init() {
        super.init();
        searchBox = new EditBox(font, leftPos + 100, topPos + 6, 82, 10, Component.literal(""));
        searchBox.setMaxLength(50);
        searchBox.setBordered(false);
        searchBox.setTextColor(0xFFFFFF);
        // Every text change updates the menu filter at once; there is no separate submit step.
        searchBox.setResponder(text -> menu.setStockSearchText(text));
        addRenderableWidget(searchBox);
    }

    /**
     * Screen.resize rebuilds the widgets through init, which makes a new empty search box, so the
     * text is saved beforehand and put back afterwards. Setting the value also fires the
     * responder, which reapplies the filter.
     */
    @Override
    public void resize(Minecraft mc, int width, int height) {
        String saved = searchBox != null ? searchBox.getValue() : "";
        super.resize(mc, width, height);
        if (searchBox != null) searchBox.setValue(saved);
    }

    @Override
    public int getGuiLeft() { return leftPos; }

    @Override
    public int getGuiTop() { return topPos; }

    /**
     * One rectangle covers both sort buttons: 20 wide and 20 + 20 + 2 = 42 tall, starting at the
     * type button's top.
     */
    public List<Rect2i> getJeiExclusionAreas() {
        return List.of(
            new Rect2i(sortBtnX(), topPos + STOCK_Y, SORT_BTN_SIZE, SORT_BTN_SIZE + SORT_BTN_SIZE + SORT_BTN_GAP)
        );
    }

    /**
     * Returns a one-item stack for the stock entry under the mouse, or EMPTY when the pointer is
     * off the grid or over an empty cell. The stored count is not carried over.
     */
    public ItemStack getItemStackUnderMouse(double mouseX, double mouseY) {
        int idx = stockGridIndexAt((int) mouseX, (int) mouseY);
        if (idx < 0) return ItemStack.EMPTY;
        StorageStack<ItemStorageKey> stack = menu.getStockStackAt(idx);
        return stack == null ? ItemStack.EMPTY : stack.resource().toStack(1);
    }

    /**
     * Turns the grid index back into a cell rectangle. For example, index 11 gives row 1, column
     * 2, so the cell is at leftPos + 8 + 36 and topPos + 20 + 18, 18 by 18. A zero-size rectangle
     * means no cell.
     */
    public Rect2i getSlotAreaUnderMouse(double mouseX, double mouseY) {
        int idx = stockGridIndexAt((int) mouseX, (int) mouseY);
        if (idx < 0) return new Rect2i(0, 0, 0, 0);
        int row = idx / 9;
        int col = idx % 9;
        return new Rect2i(
            leftPos + STOCK_X + col * SLOT_SIZE,
            topPos + STOCK_Y + row * SLOT_SIZE,
            SLOT_SIZE, SLOT_SIZE
        );
    }

    /**
     * The stonecutter list is refreshed before super.render so that the list and its highlight
     * reflect this frame's input. The overlays are drawn after the slots, and the tooltips after
     * all the controls, so that they sit on top. The popup is drawn last of all.
     */
    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        int mode = menu.getMode();
        if (mode == 1) {
            updateStonecutterList();
        }
        super.render(g, mouseX, mouseY, partialTick);
        if (mode == 1) {
            renderStonecutterList(g, mouseX, mouseY);
        }
        if (mode == 2) {
            renderSmithingGridItems(g, mouseX, mouseY);
        }
        renderPhantomSlots(g);
        renderStockItems(g, mouseX, mouseY);
        renderStockScrollbar(g);
        renderEncodeArrow(g, mouseX, mouseY);
        renderDecodeArrow(g, mouseX, mouseY);
        renderClearBtn(g, mouseX, mouseY);
        renderSortButtons(g, mouseX, mouseY);
        renderTooltip(g, mouseX, mouseY);
        renderStockTooltip(g, mouseX, mouseY);
        renderModeTooltip(g, mouseX, mouseY);
        renderEncodeTooltip(g, mouseX, mouseY);
        renderDecodeTooltip(g, mouseX, mouseY);
        renderClearTooltip(g, mouseX, mouseY);
        renderSortTooltips(g, mouseX, mouseY);
        if (mode == 2) {
            renderSmithingTooltip(g, mouseX, mouseY);
        }
        if (editingSlotId >= 0) {
            renderAmountPopup(g, mouseX, mouseY);
        }
    }

    /**
     * Draws only the frame, the slot backgrounds and the mode buttons. The items, overlays and
     * hand-made controls are drawn later in render. Coordinates here are absolute, so leftPos and
     * topPos are added to each menu row.
     */
    @Override
    protected void renderBg(GuiGraphics g, float partialTick, int mouseX, int mouseY) {
        int x = leftPos;
        int y = topPos;
        int mode = menu.getMode();
        int gridY = menu.getGridY();
        int resultY = menu.getResultY();
        int blankY = menu.getBlankY();
        int encodedY = menu.getEncodedY();
        int invY = menu.getInvY();
        int hotbarY = menu.getHotbarY();
        int stockRows = menu.getStockRows();
        // The mode button column starts 4 pixels above the recipe grid row; renderModeTooltip and
        // mouseClicked repeat this offset for their hit tests.
        int modeY = gridY - 4;
        g.fill(x, y, x + imageWidth, y + imageHeight, BG);
        g.fill(x, y, x + imageWidth, y + 1, BORDER_LT);
        g.fill(x, y, x + 1, y + imageHeight, BORDER_LT);
        g.fill(x + imageWidth - 1, y, x + imageWidth, y + imageHeight, BORDER_DK);
        g.fill(x, y + imageHeight - 1, x + imageWidth, y + imageHeight, BORDER_DK);
        g.fill(x + 4, y + 17, x + imageWidth - 4, y + 18, SEP_LT);
        // Inset background behind the search box, which init places at leftPos + 100 and topPos +
        // 6.
        g.fill(x + 97, y + 4, x + 185, y + 17, 0xFF111118);
        g.fill(x + 98, y + 5, x + 184, y + 16, 0xFF141420);
        int sgx = x + STOCK_X;
        int sgy = y + STOCK_Y;
        int stockW = 9 * SLOT_SIZE;
        int stockH = stockRows * SLOT_SIZE;
        g.fill(sgx - 1, sgy - 1, sgx + stockW + 1, sgy + stockH + 1, 0xFF111118);
        g.fill(sgx, sgy, sgx + stockW, sgy + stockH, 0xFF1E1E28);
        int sx = x + SCROLLBAR_X;
        g.fill(sx - 1, sgy - 1, sx + SCROLLBAR_W + 1, sgy + stockH + 1, 0xFF111118);
        g.fill(sx, sgy, sx + SCROLLBAR_W, sgy + stockH, 0xFF222230);
        // A separator 6 pixels below the stock grid. Its position follows the stock row count, so
        // a taller stock area pushes it down.
        int sepStockCraft = STOCK_Y + stockH + 6;
        g.fill(x + 4, y + sepStockCraft, x + imageWidth - 4, y + sepStockCraft + 1, SEP_DK);
        g.fill(x + 4, y + sepStockCraft + 1, x + imageWidth - 4, y + sepStockCraft + 2, SEP_LT);
        for (int i = 0; i < 4; i++) {
            int bx = x + MODE_X;
            int by = y + modeY + i * (MODE_SIZE + MODE_GAP);
            // A mode button is highlighted when it is active, and otherwise shaded when hovered;
            // the active state takes priority.
            boolean active = (mode == i);
            boolean hov = mouseX >= bx && mouseX < bx + MODE_SIZE && mouseY >= by && mouseY < by + MODE_SIZE;
            int bg = active ? 0xFF5555AA : hov ? 0xFF555555 : 0xFF333333;
            g.fill(bx, by, bx + MODE_SIZE, by + MODE_SIZE, bg);
            int border = active ? 0xFF7777CC : hov ? 0xFF888888 : 0xFF666666;
            g.fill(bx, by, bx + MODE_SIZE, by + 1, border);
            g.fill(bx, by + MODE_SIZE - 1, bx + MODE_SIZE, by + MODE_SIZE, border);
            g.fill(bx, by, bx + 1, by + MODE_SIZE, border);
            g.fill(bx + MODE_SIZE - 1, by, bx + MODE_SIZE, by + MODE_SIZE, border);
            drawModeIcon(g, bx, by, i);
        }
        // Modes 0 and 3 use a 3x3 input grid, mode 1 a single input at the grid origin, and mode 2
        // three inputs in a row on the result line, which renderSmithingGridItems fills.
        if (mode == 0 || mode == 3) {
            for (int row = 0; row < 3; row++) {
                for (int col = 0; col < 3; col++) {
                    drawSlotBg(g, x + 24 + col * SLOT_SIZE, y + gridY + row * SLOT_SIZE);
                }
            }
        } else if (mode == 1) {
            drawSlotBg(g, x + 24, y + gridY);
        } else {
            for (int col = 0; col < 3; col++) {
                drawSlotBg(g, x + 24 + col * SLOT_SIZE, y + resultY);
            }
        }
        // Every mode except 1 has a result slot at x 90. Mode 1 shows its choices in the
        // stonecutter list instead, and mode 3 adds two more output cells beside that slot.
        if (mode != 1) {
            drawSlotBg(g, x + 90, y + resultY);
        }
        if (mode == 3) {
            drawSlotBg(g, x + 90 + SLOT_SIZE, y + resultY);
            drawSlotBg(g, x + 90 + SLOT_SIZE * 2, y + resultY);
        }
        drawSlotBg(g, x + 152, y + blankY);
        drawSlotBg(g, x + 152, y + encodedY);
        // The separator sits 12 pixels above the inventory rows, and the inventory label in
        // renderLabels sits at invY - 10, between the two.
        int sepCraftInv = invY - 12;
        g.fill(x + 4, y + sepCraftInv, x + imageWidth - 4, y + sepCraftInv + 1, SEP_DK);
        g.fill(x + 4, y + sepCraftInv + 1, x + imageWidth - 4, y + sepCraftInv + 2, SEP_LT);
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                drawSlotBg(g, x + 16 + col * SLOT_SIZE, y + invY + row * SLOT_SIZE);
            }
        }
        int sepInvHotbar = hotbarY - 4;
        g.fill(x + 4, y + sepInvHotbar, x + imageWidth - 4, y + sepInvHotbar + 1, SEP_DK);
        g.fill(x + 4, y + sepInvHotbar + 1, x + imageWidth - 4, y + sepInvHotbar + 2, SEP_LT);
        for (int col = 0; col < 9; col++) {
            drawSlotBg(g, x + 16 + col * SLOT_SIZE, y + hotbarY);
        }
    }

    /**
     * Label coordinates are relative to the panel origin, unlike renderBg. The connecting glyph
     * moves with the mode's layout.
     */
    @Override
    protected void renderLabels(GuiGraphics g, int mouseX, int mouseY) {
        int mode = menu.getMode();
        int gridY = menu.getGridY();
        int resultY = menu.getResultY();
        int invY = menu.getInvY();
        g.drawString(font, title, titleLabelX, titleLabelY, 0xFFCCCCDD, false);
        g.drawString(font, playerInventoryTitle, 16, invY - 10, 0xFFAAAAAA, false);
        int arrowY = resultY + 4;
        if (mode == 0 || mode == 3) {
            g.drawString(font, "\u2192", 80, arrowY, 0xFF808090, false);
        } else if (mode == 1) {
            g.drawString(font, "\u2192", 41, gridY + 4, 0xFF808090, false);
        } else {
            // In mode 2 the glyph is centred between the third input's right edge (76) and the
            // result slot at 90, allowing 6 pixels of glyph width: 76 + (90 - 76 - 6) / 2 = 80.
            int lastRight = 76;
            int arrowX = lastRight + (90 - lastRight - 6) / 2;
            g.drawString(font, "\u2192", arrowX, resultY + 4, 0xFF808090, false);
        }
    }

    private int getEncodeArrowX() {
        return leftPos + 152;
    }

    /**
     * The encode button sits directly under the slot at blankY, in the same column.
     */
    private int getEncodeArrowY() {
        return topPos + menu.getBlankY() + SLOT_SIZE;
    }

    /**
     * The menu decides whether encoding is possible; both the button's look and its click handling
     * depend on this check.
     */
    private boolean isEncodeActive() {
        return menu.hasAnyOutput();
    }

    private boolean isOverEncodeArrow(int mx, int my) {
        int ax = getEncodeArrowX();
        int ay = getEncodeArrowY();
        return mx >= ax && mx < ax + ARROW_W && my >= ay && my < ay + ARROW_H;
    }

    /**
     * An inactive button is drawn grey and ignores hovering, so it never shows the hover colour
     * when there is nothing to encode.
     */
    private void renderEncodeArrow(GuiGraphics g, int mouseX, int mouseY) {
        int ax = getEncodeArrowX();
        int ay = getEncodeArrowY();
        boolean active = isEncodeActive();
        boolean hov = active && isOverEncodeArrow(mouseX, mouseY);
        int bg = active ? (hov ? 0xFF4444AA : 0xFF555588) : 0xFF444444;
        g.fill(ax, ay, ax + ARROW_W, ay + ARROW_H, bg);
        int border = active ? (hov ? 0xFF7777DD : 0xFF6666AA) : 0xFF555555;
        g.fill(ax, ay, ax + ARROW_W, ay + 1, border);
        g.fill(ax, ay + ARROW_H - 1, ax + ARROW_W, ay + ARROW_H, border);
        g.fill(ax, ay, ax + 1, ay + ARROW_H, border);
        g.fill(ax + ARROW_W - 1, ay, ax + ARROW_W, ay + ARROW_H, border);
        int textColor = active ? 0xFFFFFF : 0xFF888888;
        String arrow = "\u25BC";
        int tw = font.width(arrow);
        g.drawString(font, arrow, ax + (ARROW_W - tw) / 2, ay + 4, textColor, true);
    }

    /**
     * When encoding is not possible the tooltip shows a grey hint, and the hint text differs in
     * mode 3.
     */
    private void renderEncodeTooltip(GuiGraphics g, int mx, int my) {
        if (!isOverEncodeArrow(mx, my)) return;
        if (isEncodeActive()) {
            g.renderTooltip(font, Component.translatable("gui.great_storage.encode"), mx, my);
        } else {
            Component hint;
            if (menu.getMode() == 3) {
                hint = Component.translatable("gui.great_storage.set_inputs_outputs");
            } else {
                hint = Component.translatable("gui.great_storage.set_recipe_first");
            }
            g.renderTooltip(font, hint.copy().withStyle(ChatFormatting.GRAY), mx, my);
        }
    }

    private int getDecodeArrowX() {
        return leftPos + 152;
    }

    /**
     * The decode button sits under the slot at encodedY, in the same column as the encode button.
     */
    private int getDecodeArrowY() {
        return topPos + menu.getEncodedY() + SLOT_SIZE;
    }

    /**
     * Decoding is offered only when menu slot 11 holds an item.
     */
    private boolean isDecodeActive() {
        return !menu.slots.get(11).getItem().isEmpty();
    }

    private boolean isOverDecodeArrow(int mx, int my) {
        int ax = getDecodeArrowX();
        int ay = getDecodeArrowY();
        return mx >= ax && mx < ax + ARROW_W && my >= ay && my < ay + ARROW_H;
    }

    private void renderDecodeArrow(GuiGraphics g, int mouseX, int mouseY) {
        int ax = getDecodeArrowX();
        int ay = getDecodeArrowY();
        boolean active = isDecodeActive();
        boolean hov = active && isOverDecodeArrow(mouseX, mouseY);
        int bg = active ? (hov ? 0xFF44AA44 : 0xFF558855) : 0xFF444444;
        g.fill(ax, ay, ax + ARROW_W, ay + ARROW_H, bg);
        int border = active ? (hov ? 0xFF77DD77 : 0xFF66AA66) : 0xFF555555;
        g.fill(ax, ay, ax + ARROW_W, ay + 1, border);
        g.fill(ax, ay + ARROW_H - 1, ax + ARROW_W, ay + ARROW_H, border);
        g.fill(ax, ay, ax + 1, ay + ARROW_H, border);
        g.fill(ax + ARROW_W - 1, ay, ax + ARROW_W, ay + ARROW_H, border);
        int textColor = active ? 0xFFFFFF : 0xFF888888;
        String arrow = "\u25B2";
        int tw = font.width(arrow);
        g.drawString(font, arrow, ax + (ARROW_W - tw) / 2, ay + 4, textColor, true);
    }

    /**
     * Unlike the encode tooltip, this one shows nothing when decoding is not possible.
     */
    private void renderDecodeTooltip(GuiGraphics g, int mx, int my) {
        if (!isOverDecodeArrow(mx, my) || !isDecodeActive()) return;
        g.renderTooltip(font, Component.translatable("gui.great_storage.decode_pattern"), mx, my);
    }

    /**
     * Placed just to the right of the 3x3 grid: 24 + 3 * 18 + 2 = 80 from the panel's left edge,
     * and 2 pixels above the grid row.
     */
    private int getClearBtnX() {
        return leftPos + 24 + 3 * SLOT_SIZE + 2;
    }

    private int getClearBtnY() {
        return topPos + menu.getGridY() - CLEAR_SIZE - 2;
    }

    private boolean isOverClearBtn(int mx, int my) {
        int bx = getClearBtnX();
        int by = getClearBtnY();
        return mx >= bx && mx < bx + CLEAR_SIZE && my >= by && my < by + CLEAR_SIZE;
    }

    /**
     * The clear button is drawn and clickable in every mode, even those that do not use the full
     * 3x3 grid.
     */
    private void renderClearBtn(GuiGraphics g, int mouseX, int mouseY) {
        int bx = getClearBtnX();
        int by = getClearBtnY();
        boolean hov = isOverClearBtn(mouseX, mouseY);
        int bg = hov ? 0xFFAA4444 : 0xFF885555;
        g.fill(bx, by, bx + CLEAR_SIZE, by + CLEAR_SIZE, bg);
        int border = hov ? 0xFFDD7777 : 0xFFAA6666;
        g.fill(bx, by, bx + CLEAR_SIZE, by + 1, border);
        g.fill(bx, by + CLEAR_SIZE - 1, bx + CLEAR_SIZE, by + CLEAR_SIZE, border);
        g.fill(bx, by, bx + 1, by + CLEAR_SIZE, border);
        g.fill(bx + CLEAR_SIZE - 1, by, bx + CLEAR_SIZE, by + CLEAR_SIZE, border);
        g.pose().pushPose();
        // The fractional translate centres the glyph horizontally inside the 11-pixel square,
        // which integer drawString coordinates cannot do exactly.
        g.pose().translate(bx + (CLEAR_SIZE - font.width("x")) / 2.0f, by + 1, 0);
        g.drawString(font, "x", 0, 0, 0xFFFFFF, true);
        g.pose().popPose();
    }

    private void renderClearTooltip(GuiGraphics g, int mx, int my) {
        if (!isOverClearBtn(mx, my)) return;
        g.renderTooltip(font, Component.translatable("gui.great_storage.clear_grid"), mx, my);
    }

    /**
     * The labels show the current state, so clicking a button flips what it displays on the next
     * frame.
     */
    private void renderSortButtons(GuiGraphics g, int mouseX, int mouseY) {
        boolean th = inRect(mouseX, mouseY, sortBtnX(), sortTypeBtnY(), SORT_BTN_SIZE, SORT_BTN_SIZE);
        renderSortBtn(g, sortBtnX(), sortTypeBtnY(), th,
                menu.getSortMode() == TerminalMenu.SortMode.NAME ? "Az" : "#");
        boolean dh = inRect(mouseX, mouseY, sortBtnX(), sortDirBtnY(), SORT_BTN_SIZE, SORT_BTN_SIZE);
        renderSortBtn(g, sortBtnX(), sortDirBtnY(), dh,
                menu.isSortAscending() ? "\u2191" : "\u2193");
    }

    private void renderSortBtn(GuiGraphics g, int x, int y, boolean hov, String label) {
        g.fill(x, y, x + SORT_BTN_SIZE, y + SORT_BTN_SIZE, hov ? 0xFF555555 : 0xFF333333);
        int b = hov ? 0xFF888888 : 0xFF666666;
        g.fill(x, y, x + SORT_BTN_SIZE, y + 1, b);
        g.fill(x, y + SORT_BTN_SIZE - 1, x + SORT_BTN_SIZE, y + SORT_BTN_SIZE, b);
        g.fill(x, y, x + 1, y + SORT_BTN_SIZE, b);
        g.fill(x + SORT_BTN_SIZE - 1, y, x + SORT_BTN_SIZE, y + SORT_BTN_SIZE, b);
        int tw = font.width(label);
        g.drawString(font, label, x + (SORT_BTN_SIZE - tw) / 2, y + 6, 0xFFFFFF, true);
    }

    private void renderSortTooltips(GuiGraphics g, int mouseX, int mouseY) {
        if (inRect(mouseX, mouseY, sortBtnX(), sortTypeBtnY(), SORT_BTN_SIZE, SORT_BTN_SIZE)) {
            String cur = menu.getSortMode() == TerminalMenu.SortMode.NAME ? "Name" : "Count";
            g.renderTooltip(font, Component.literal("Sort by: " + cur), mouseX, mouseY);
        } else if (inRect(mouseX, mouseY, sortBtnX(), sortDirBtnY(), SORT_BTN_SIZE, SORT_BTN_SIZE)) {
            String cur = menu.isSortAscending() ? "Ascending" : "Descending";
            g.renderTooltip(font, Component.literal("Direction: " + cur), mouseX, mouseY);
        }
    }

    /**
     * In mode 2, renderSlot skips slots 1 to 9, so this draws menu slots 1 to 3 at the three cells
     * on the result row that renderBg prepared. The hover overlay covers the 16-pixel item area.
     */
    private void renderSmithingGridItems(GuiGraphics g, int mouseX, int mouseY) {
        int resultY = menu.getResultY();
        for (int col = 0; col < 3; col++) {
            Slot slot = menu.slots.get(1 + col);
            int ix = leftPos + 24 + col * SLOT_SIZE;
            int iy = topPos + resultY;
            if (slot.hasItem()) {
                g.renderItem(slot.getItem(), ix, iy);
                g.renderItemDecorations(font, slot.getItem(), ix, iy);
            }
            if (mouseX >= ix && mouseX < ix + 16 && mouseY >= iy && mouseY < iy + 16) {
                g.fill(ix, iy, ix + 16, iy + 16, 0x80FFFFFF);
            }
        }
    }

    /**
     * Shows the tooltip of the first smithing cell under the mouse that holds an item, then stops.
     */
    private void renderSmithingTooltip(GuiGraphics g, int mx, int my) {
        int resultY = menu.getResultY();
        for (int col = 0; col < 3; col++) {
            Slot slot = menu.slots.get(1 + col);
            int ix = leftPos + 24 + col * SLOT_SIZE;
            int iy = topPos + resultY;
            if (mx >= ix && mx < ix + 16 && my >= iy && my < iy + 16 && slot.hasItem()) {
                g.renderTooltip(font, slot.getItem(), mx, my);
                return;
            }
        }
    }

    /**
     * Returns the smithing column 0 to 2 under the mouse, or -1. The hit box grows by one pixel on
     * each side, so it covers the whole 18-pixel cell, not just the 16-pixel item area.
     */
    private int getSmithingVisualSlot(int mx, int my) {
        int resultY = menu.getResultY();
        for (int col = 0; col < 3; col++) {
            int ix = leftPos + 24 + col * SLOT_SIZE;
            int iy = topPos + resultY;
            if (mx >= ix - 1 && mx < ix + 17 && my >= iy - 1 && my < iy + 17) {
                return col;
            }
        }
        return -1;
    }

    /**
     * Each mode gets a small icon built from filled rectangles inside the 14-pixel button; an
     * unknown mode draws no icon.
     */
    private void drawModeIcon(GuiGraphics g, int bx, int by, int mode) {
        switch (mode) {
            case 0 -> {
                int c = 0xFF8B6914;
                g.fill(bx + 2, by + 2, bx + 6, by + 6, c);
                g.fill(bx + 7, by + 2, bx + 11, by + 6, c);
                g.fill(bx + 2, by + 7, bx + 6, by + 11, c);
                g.fill(bx + 7, by + 7, bx + 11, by + 11, c);
            }
            case 1 -> {
                int c = 0xFF999999;
                g.fill(bx + 2, by + 6, bx + 12, by + 10, c);
                g.fill(bx + 3, by + 3, bx + 6, by + 6, c);
                g.fill(bx + 7, by + 3, bx + 10, by + 6, c);
            }
            case 2 -> {
                int c = 0xFF555555;
                g.fill(bx + 2, by + 2, bx + 12, by + 5, c);
                g.fill(bx + 4, by + 5, bx + 10, by + 8, c);
                g.fill(bx + 2, by + 8, bx + 12, by + 11, c);
            }
            case 3 -> {
                int c = 0xFF40C0C0;
                g.fill(bx + 5, by + 2, bx + 9, by + 12, c);
                g.fill(bx + 2, by + 5, bx + 12, by + 9, c);
                g.fill(bx + 6, by + 6, bx + 8, by + 8, 0xFF333333);
            }
        }
    }

    /**
     * The names array is indexed by mode number, so its order must match the mode numbers sent by
     * mouseClicked.
     */
    private void renderModeTooltip(GuiGraphics g, int mx, int my) {
        int x = leftPos;
        int y = topPos;
        int modeY = menu.getGridY() - 4;
        String[] names = {"Crafting", "Stonecutter", "Smithing", "Process"};
        for (int i = 0; i < 4; i++) {
            int bx = x + MODE_X;
            int by = y + modeY + i * (MODE_SIZE + MODE_GAP);
            if (mx >= bx && mx < bx + MODE_SIZE && my >= by && my < by + MODE_SIZE) {
                g.renderTooltip(font, List.of(
                    Component.literal(names[i]),
                    Component.literal("Click to switch").withStyle(ChatFormatting.GRAY)
                ), Optional.empty(), mx, my);
                return;
            }
        }
    }

    /**
     * Walks every visible cell and asks the menu for the entry at that grid index; the menu is
     * expected to apply scroll, filter and sort, since the screen passes only the visible
     * position. An entry with a zero count gets a tinted overlay and a marker glyph in place of a
     * number.
     */
    private void renderStockItems(GuiGraphics g, int mouseX, int mouseY) {
        int gx = leftPos + STOCK_X;
        int gy = topPos + STOCK_Y;
        int cols = 9;
        int rows = menu.getStockRows();
        for (int row = 0; row < rows; row++) {
            for (int col = 0; col < cols; col++) {
                int gridIndex = row * cols + col;
                StorageStack<ItemStorageKey> stack = menu.getStockStackAt(gridIndex);
                if (stack == null) continue;
                int ix = gx + col * SLOT_SIZE + 1;
                int iy = gy + row * SLOT_SIZE + 1;
                ItemStack display = stack.resource().toStack(1);
                g.renderItem(display, ix, iy);
                if (stack.count() == 0L) {
                    g.fill(ix, iy, ix + 16, iy + 16, 0x550000FF);
                }
                g.pose().pushPose();
                // Count text is drawn at half scale at z 200, above the item. Drawing at (-width,
                // -8) after scaling right-aligns it, so its right edge lands at ix + 15 and its
                // top at iy + 13 on screen.
                g.pose().translate(ix + 15, iy + 17, 200);
                g.pose().scale(0.5f, 0.5f, 1.0f);
                if (stack.count() == 0L) {
                    g.drawString(font, "\u2726", -font.width("\u2726"), -8, 0x5599FF, true);
                } else {
                    String countText = formatCount(stack.count());
                    g.drawString(font, countText, -font.width(countText), -8, 0xFFFFFF, true);
                }
                g.pose().popPose();
                if (mouseX >= ix && mouseX < ix + 16 && mouseY >= iy && mouseY < iy + 16) {
                    g.fill(ix, iy, ix + 16, iy + 16, 0x60FFFFFF);
                }
            }
        }
    }

    /**
     * With nothing to scroll, the thumb fills the whole track. Otherwise its height follows the
     * share of visible rows, with a minimum of THUMB_MIN_H. For example, 6 rows give a 106-pixel
     * inner track; with maxScroll 4 the thumb is max(10, 106 * 6 / 10) = 63 pixels, leaving a
     * 43-pixel range, and an offset of 2 puts it 21 pixels down.
     */
    private void renderStockScrollbar(GuiGraphics g) {
        int trackTop = topPos + STOCK_Y;
        int trackH = menu.getStockRows() * SLOT_SIZE;
        int maxScroll = menu.getMaxStockScrollOffset();
        int thumbX = leftPos + SCROLLBAR_X + 1;
        if (maxScroll <= 0) {
            g.fill(thumbX, trackTop + 1, thumbX + SCROLLBAR_W - 2, trackTop + trackH - 1, 0xFF505060);
            return;
        }
        int innerH = trackH - 2;
        int thumbH = Math.max(THUMB_MIN_H, innerH * menu.getStockRows()
                / (maxScroll + menu.getStockRows()));
        int range = innerH - thumbH;
        int thumbY = trackTop + 1 + (int) ((float) menu.getStockScrollOffset() / maxScroll * range);
        g.fill(thumbX, thumbY, thumbX + SCROLLBAR_W - 2, thumbY + thumbH, 0xFF505060);
        g.fill(thumbX, thumbY, thumbX + SCROLLBAR_W - 2, thumbY + 1, 0xFF606070);
        g.fill(thumbX, thumbY, thumbX + 1, thumbY + thumbH, 0xFF606070);
        g.fill(thumbX, thumbY + thumbH - 1, thumbX + SCROLLBAR_W - 2, thumbY + thumbH, 0xFF3A3A48);
        g.fill(thumbX + SCROLLBAR_W - 3, thumbY, thumbX + SCROLLBAR_W - 2, thumbY + thumbH, 0xFF3A3A48);
    }

    /**
     * Adds either a craftable marker for a zero-count entry or the stored amount, followed by a
     * usage hint, to the item's own tooltip.
     */
    private void renderStockTooltip(GuiGraphics g, int mx, int my) {
        int idx = stockGridIndexAt(mx, my);
        if (idx < 0) return;
        StorageStack<ItemStorageKey> stack = menu.getStockStackAt(idx);
        if (stack == null) return;
        ItemStack display = stack.resource().toStack(1);
        List<Component> tooltip = getTooltipFromItem(minecraft, display);
        if (stack.count() == 0L) {
            tooltip.add(Component.translatable("gui.great_storage.craftable")
                    .withStyle(ChatFormatting.AQUA));
        } else {
            tooltip.add(Component.literal("Stored: " + stack.count())
                    .withStyle(ChatFormatting.GRAY));
        }
        tooltip.add(Component.translatable("gui.great_storage.click_to_use")
                .withStyle(ChatFormatting.GRAY));
        g.renderTooltip(font, tooltip, Optional.empty(), mx, my);
    }

    /**
     * Maps the mouse to a visible-grid index, row * 9 + column, or -1 outside the grid. Negative
     * offsets are rejected first, because integer division would round small negatives to column
     * or row 0.
     */
    private int stockGridIndexAt(int mx, int my) {
        int relX = mx - (leftPos + STOCK_X);
        int relY = my - (topPos + STOCK_Y);
        if (relX < 0 || relY < 0) return -1;
        int col = relX / SLOT_SIZE;
        int row = relY / SLOT_SIZE;
        if (col < 9 && row < menu.getStockRows()) {
            return row * 9 + col;
        }
        return -1;
    }

    /**
     * Rebuilds the output list from the client's recipe manager only when the input differs by
     * item, components or count from the cached copy. An empty input clears the list. A recipe
     * matches when its first ingredient accepts the input, and recipes with no ingredients are
     * skipped.
     */
    private void updateStonecutterList() {
        if (minecraft == null || minecraft.level == null) return;
        ItemStack input = menu.getCraftMatrix().getItem(0);
        if (ItemStack.isSameItemSameComponents(input, lastStoneInput)
                && input.getCount() == lastStoneInput.getCount()) {
            return;
        }
        // The cache is updated before the empty check, so an empty input is also remembered and
        // does not trigger a rescan on every frame.
        lastStoneInput = input.copy();
        stonecutterOutputs.clear();
        stonecutterScroll = 0;
        if (input.isEmpty()) return;
        for (RecipeHolder<StonecutterRecipe> holder : minecraft.level.getRecipeManager()
                .getAllRecipesFor(RecipeType.STONECUTTING)) {
            StonecutterRecipe recipe = holder.value();
            if (recipe.getIngredients().isEmpty()) continue;
            if (recipe.getIngredients().get(0).test(input)) {
                stonecutterOutputs.add(recipe.getResultItem(minecraft.level.registryAccess()));
            }
        }
    }

    /**
     * Draws the visible window of outputs, starting at stonecutterScroll rows. An output matching
     * the menu's result stack by item and components is highlighted. The hovered item's tooltip is
     * drawn here, after the grid, rather than with the other tooltips.
     */
    private void renderStonecutterList(GuiGraphics g, int mouseX, int mouseY) {
        int lx = leftPos + SC_LIST_X;
        int ly = topPos + menu.getGridY();
        int listW = SC_COLS * SC_ITEM_SIZE;
        int listH = SC_ROWS * SC_ITEM_SIZE;
        g.fill(lx - 2, ly - 2, lx + listW + 2, ly + listH + 2, 0xFF111118);
        g.fill(lx - 1, ly - 1, lx + listW + 1, ly + listH + 1, 0xFF373746);
        g.fill(lx, ly, lx + listW, ly + listH, 0xFF1E1E28);
        ItemStack selected = menu.getCraftResultStack();
        int startIdx = stonecutterScroll * SC_COLS;
        ItemStack hovered = ItemStack.EMPTY;
        int hoverX = 0, hoverY = 0;
        for (int row = 0; row < SC_ROWS; row++) {
            for (int col = 0; col < SC_COLS; col++) {
                int idx = startIdx + row * SC_COLS + col;
                if (idx < stonecutterOutputs.size()) {
                    ItemStack stack = stonecutterOutputs.get(idx);
                    int sx = lx + col * SC_ITEM_SIZE + 1;
                    int sy = ly + row * SC_ITEM_SIZE + 1;
                    if (!selected.isEmpty()
                            && ItemStack.isSameItemSameComponents(stack, selected)) {
                        g.fill(sx - 1, sy - 1,
                                sx + SC_ITEM_SIZE - 1, sy + SC_ITEM_SIZE - 1, 0xFF5A5AFF);
                    }
                    boolean hovering = mouseX >= sx && mouseX < sx + 16
                            && mouseY >= sy && mouseY < sy + 16;
                    if (hovering) {
                        g.fill(sx, sy, sx + 16, sy + 16, 0x60FFFFFF);
                        hovered = stack;
                        hoverX = mouseX;
                        hoverY = mouseY;
                    }
                    g.renderItem(stack, sx, sy);
                    g.renderItemDecorations(font, stack, sx, sy);
                }
            }
        }
        // Rows are rounded up, so 10 outputs make 3 rows and no scrollbar, while 13 outputs make 4
        // rows and one row of scroll.
        int totalRows = (stonecutterOutputs.size() + SC_COLS - 1) / SC_COLS;
        if (totalRows > SC_ROWS) {
            int sbX = lx + listW + 1;
            int thumbH = Math.max(8, listH * SC_ROWS / totalRows);
            int maxScroll = totalRows - SC_ROWS;
            int thumbY = maxScroll > 0 ? (listH - thumbH) * stonecutterScroll / maxScroll : 0;
            g.fill(sbX, ly, sbX + 5, ly + listH, 0xFF444444);
            g.fill(sbX, ly + thumbY, sbX + 5, ly + thumbY + thumbH, 0xFFAAAAAA);
        }
        if (!hovered.isEmpty()) {
            g.renderTooltip(font, hovered, hoverX, hoverY);
        }
    }

    /**
     * Clicks are handled in priority order: the popup takes everything while open, then the sort
     * buttons, the process-mode amount popup, encode, decode, clear, the smithing cells, the mode
     * buttons, the stock grid, the scrollbar and the stonecutter list. Anything left goes to the
     * default slot handling.
     */
    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (editingSlotId >= 0) {
            return handlePopupClick(mouseX, mouseY, button);
        }
        if (button == 0) {
            if (inRect((int) mouseX, (int) mouseY, sortBtnX(), sortTypeBtnY(), SORT_BTN_SIZE, SORT_BTN_SIZE)) {
                menu.toggleSortMode();
                return true;
            }
            if (inRect((int) mouseX, (int) mouseY, sortBtnX(), sortDirBtnY(), SORT_BTN_SIZE, SORT_BTN_SIZE)) {
                menu.toggleSortDirection();
                return true;
            }
        }
        // In mode 3 a left click with an empty cursor on an occupied ghost slot opens the amount
        // editor instead of picking the item up.
        if (menu.getMode() == 3 && button == 0 && menu.getCarried().isEmpty() && hoveredSlot != null) {
            int slotId = menu.slots.indexOf(hoveredSlot);
            if (isProcessGhostSlot(slotId) && hoveredSlot.hasItem()) {
                openAmountPopup(slotId, hoveredSlot.getItem());
                return true;
            }
        }
        int mx = (int) mouseX;
        int my = (int) mouseY;
        int modeY = menu.getGridY() - 4;
        if (button == 0 && isEncodeActive() && isOverEncodeArrow(mx, my)) {
            PacketDistributor.sendToServer(new PatternEncodePacket());
            return true;
        }
        if (button == 0 && isDecodeActive() && isOverDecodeArrow(mx, my)) {
            PacketDistributor.sendToServer(new PatternDecodePacket());
            return true;
        }
        if (button == 0 && isOverClearBtn(mx, my)) {
            PacketDistributor.sendToServer(new PatternClearPacket());
            return true;
        }
        // Both left and right clicks on the smithing cells are passed to slotClicked for menu
        // slots 1 to 3, with shift choosing QUICK_MOVE. These cells are drawn on the result row
        // rather than by the standard slot renderer, so they are mapped here instead of relying on
        // the default hit test.
        if (menu.getMode() == 2 && button <= 1) {
            int col = getSmithingVisualSlot(mx, my);
            if (col >= 0) {
                int slotId = 1 + col;
                Slot slot = menu.slots.get(slotId);
                ClickType ct = this.hasShiftDown() ? ClickType.QUICK_MOVE : ClickType.PICKUP;
                this.slotClicked(slot, slotId, button, ct);
                return true;
            }
        }
        if (button == 0) {
            int x = leftPos;
            int y = topPos;
            // The mode change is only requested from the server; the screen shows the new mode
            // once the menu reports it.
            for (int i = 0; i < 4; i++) {
                int bx = x + MODE_X;
                int by = y + modeY + i * (MODE_SIZE + MODE_GAP);
                if (mx >= bx && mx < bx + MODE_SIZE && my >= by && my < by + MODE_SIZE) {
                    PacketDistributor.sendToServer(new SetEncoderModePacket(i));
                    return true;
                }
            }
        }
        // Any click inside the grid is consumed, even on an empty cell. With an item on the cursor
        // the carried stack is sent for insertion; otherwise an extraction of one resource is
        // requested, but only for a stored count above zero, so zero-count entries do nothing
        // here.
        int stockIdx = stockGridIndexAt(mx, my);
        if (stockIdx >= 0) {
            StorageStack<ItemStorageKey> stack = menu.getStockStackAt(stockIdx);
            if (stack != null) {
                boolean shift = this.hasShiftDown();
                ItemStack carried = menu.getCarried();
                if (!carried.isEmpty()) {
                    PacketDistributor.sendToServer(new TerminalInteractPacket(
                            TerminalInteractPacket.InteractAction.INSERT, carried, button, shift));
                } else if (stack.count() > 0L) {
                    PacketDistributor.sendToServer(new TerminalInteractPacket(
                            TerminalInteractPacket.InteractAction.EXTRACT, stack.resource().toStack(1), button, shift));
                }
            }
            return true;
        }
        // Starts a drag and jumps the scroll to the click position at once; mouseDragged keeps
        // following until mouseReleased clears the flag.
        if (button == 0 && inScrollbarArea(mx, my)) {
            isDraggingScrollbar = true;
            updateScrollFromMouse(mouseY);
            return true;
        }
        // The list is indexed with the current row scroll; clicks past the last output are
        // consumed but send nothing. The chosen output goes to menu index 0 as a one-item stack.
        if (menu.getMode() == 1) {
            int lx = leftPos + SC_LIST_X;
            int ly = topPos + menu.getGridY();
            if (mouseX >= lx && mouseX < lx + SC_COLS * SC_ITEM_SIZE
                    && mouseY >= ly && mouseY < ly + SC_ROWS * SC_ITEM_SIZE) {
                int col = (int) (mouseX - lx) / SC_ITEM_SIZE;
                int row = (int) (mouseY - ly) / SC_ITEM_SIZE;
                int idx = stonecutterScroll * SC_COLS + row * SC_COLS + col;
                if (idx >= 0 && idx < stonecutterOutputs.size()) {
                    PacketDistributor.sendToServer(new PatternEncoderSetSlotPacket(0, stonecutterOutputs.get(idx).copyWithCount(1)));
                }
                return true;
            }
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseDragged(double mouseX, double mouseY, int button, double dx, double dy) {
        if (isDraggingScrollbar && button == 0) {
            updateScrollFromMouse(mouseY);
            return true;
        }
        return super.mouseDragged(mouseX, mouseY, button, dx, dy);
    }

    @Override
    public boolean mouseReleased(double mouseX, double mouseY, int button) {
        if (isDraggingScrollbar && button == 0) {
            isDraggingScrollbar = false;
            return true;
        }
        return super.mouseReleased(mouseX, mouseY, button);
    }

    /**
     * Hit area for the stock scrollbar track, the same height as the grid.
     */
    private boolean inScrollbarArea(int mx, int my) {
        int sx = leftPos + SCROLLBAR_X;
        int sy = topPos + STOCK_Y;
        int sh = menu.getStockRows() * SLOT_SIZE;
        return mx >= sx && mx < sx + SCROLLBAR_W && my >= sy && my < sy + sh;
    }

    /**
     * Maps the mouse's position on the inner track to a scroll offset, clamped to 0..1 and
     * rounded. For example, with maxScroll 4, a point three quarters down the track gives
     * round(3.0) = 3.
     */
    private void updateScrollFromMouse(double mouseY) {
        int maxScroll = menu.getMaxStockScrollOffset();
        if (maxScroll <= 0) return;
        int trackTop = topPos + STOCK_Y + 1;
        int trackH = menu.getStockRows() * SLOT_SIZE - 2;
        float ratio = (float) (mouseY - trackTop) / trackH;
        ratio = Math.max(0, Math.min(1, ratio));
        menu.setStockScrollOffset(Math.round(ratio * maxScroll));
    }

    /**
     * While the popup is open, scrolling is swallowed so nothing behind it moves. The stock area
     * is widened by 12 pixels to include the scrollbar.
     */
    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        if (editingSlotId >= 0) {
            return true;
        }
        int gx = leftPos + STOCK_X;
        int gy = topPos + STOCK_Y;
        int gw = 9 * SLOT_SIZE + 12;
        int gh = menu.getStockRows() * SLOT_SIZE;
        if (mouseX >= gx && mouseX < gx + gw && mouseY >= gy && mouseY < gy + gh) {
            // Moves one row per wheel event whatever the wheel delta; scrolling up (a positive
            // delta) lowers the offset.
            menu.setStockScrollOffset(menu.getStockScrollOffset() - (int) Math.signum(scrollY));
            return true;
        }
        if (menu.getMode() == 1) {
            int lx = leftPos + SC_LIST_X;
            int ly = topPos + menu.getGridY();
            if (mouseX >= lx && mouseX < lx + SC_COLS * SC_ITEM_SIZE
                    && mouseY >= ly && mouseY < ly + SC_ROWS * SC_ITEM_SIZE) {
                int totalRows = (stonecutterOutputs.size() + SC_COLS - 1) / SC_COLS;
                int maxScroll = Math.max(0, totalRows - SC_ROWS);
                // The row scroll is clamped to 0..maxScroll before truncating to int; with 4 rows
                // of outputs maxScroll is 1.
                stonecutterScroll = (int) Math.max(0, Math.min(maxScroll,
                        stonecutterScroll - scrollY));
                return true;
            }
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    /**
     * Key codes are GLFW values: 257 and 335 are Enter and keypad Enter, and 256 is Escape. While
     * the popup or a focused search box is active, every key is consumed, so the inventory key
     * cannot close the screen during typing; Escape only closes the popup or unfocuses the search
     * box.
     */
    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (editingSlotId >= 0) {
            if (keyCode == 257 || keyCode == 335) {
                confirmAmountPopup();
                return true;
            }
            if (keyCode == 256) {
                closeAmountPopup();
                return true;
            }
            if (amountBox != null) {
                if (amountBox.keyPressed(keyCode, scanCode, modifiers)) {
                    return true;
                }
            }
            return true;
        }
        if (searchBox != null && searchBox.isFocused()) {
            if (keyCode == 256) {
                searchBox.setFocused(false);
                return true;
            }
            if (searchBox.keyPressed(keyCode, scanCode, modifiers)) {
                return true;
            }
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    /**
     * Typed characters go to the popup field first, then to a focused search box.
     */
    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        if (editingSlotId >= 0 && amountBox != null) {
            return amountBox.charTyped(codePoint, modifiers);
        }
        if (searchBox != null && searchBox.isFocused()) {
            return searchBox.charTyped(codePoint, modifiers);
        }
        return super.charTyped(codePoint, modifiers);
    }

    /**
     * Hides slots that the current mode does not use: index 0 in mode 1, 48 and 49 outside mode 3,
     * all of 1 to 9 in mode 2, and 2 to 9 in mode 1. In mode 3, filter phantom items in the ghost
     * slots are left to renderPhantomSlots.
     */
    @Override
    protected void renderSlot(GuiGraphics g, Slot slot) {
        int mode = menu.getMode();
        int idx = slot.index;
        if (mode == 1 && idx == 0) return;
        if (mode != 3 && (idx == 48 || idx == 49)) return;
        if (idx >= 1 && idx <= 9) {
            int gridIdx = idx - 1;
            if (mode == 2) return;
            if (mode == 1 && gridIdx > 0) return;
        }
        if (isPhantomSlot(idx) && slot.hasItem() && slot.getItem().getItem() instanceof FilterPhantomItem) {
            return;
        }
        super.renderSlot(g, slot);
    }

    /**
     * Ghost slots count as phantom only in mode 3, so outside that mode renderSlot draws them
     * normally.
     */
    private boolean isPhantomSlot(int idx) {
        if (menu.getMode() != 3) return false;
        if (idx >= 1 && idx <= 9) return true;
        if (idx == 0) return true;
        if (idx == 48 || idx == 49) return true;
        return false;
    }

    /**
     * Draws fluid or chemical icons for phantom items in the mode 3 ghost slots, then a half-scale
     * amount in the slot's corner, placed like the stock counts. Phantoms that are neither fluid
     * nor chemical take their amount from getFluidAmount, and nothing is drawn for an amount of
     * zero.
     */
    private void renderPhantomSlots(GuiGraphics g) {
        if (menu.getMode() != 3) return;
        int[] slotIndices = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 48, 49};
        for (int idx : slotIndices) {
            Slot slot = menu.slots.get(idx);
            ItemStack stack = slot.getItem();
            if (stack.isEmpty() || !(stack.getItem() instanceof FilterPhantomItem)) continue;
            int x = leftPos + slot.x;
            int y = topPos + slot.y;
            if (FilterPhantomItem.isFluidPhantom(stack)) {
                FluidStack fluid = FilterPhantomItem.getFluid(stack);
                if (fluid != null) {
                    renderFluidIcon(g, fluid, x, y);
                }
            } else if (FilterPhantomItem.isChemicalPhantom(stack)) {
                renderChemicalIcon(g, stack, x, y);
            }
            long amount = FilterPhantomItem.isChemicalPhantom(stack)
                    ? FilterPhantomItem.getChemicalAmount(stack)
                    : FilterPhantomItem.getFluidAmount(stack);
            if (amount > 0) {
                String amountText = DisplayUtil.formatMB(amount);
                g.pose().pushPose();
                g.pose().translate(x + 15, y + 17, 200);
                g.pose().scale(0.5f, 0.5f, 1.0f);
                g.drawString(font, amountText, -font.width(amountText), -8, 0xFFFFFF, true);
                g.pose().popPose();
            }
        }
    }

    /**
     * Uses the fluid's still texture from the block atlas, tinted by its colour channels. Without
     * a texture it fills the cell with the tint, forced opaque by setting the alpha byte.
     */
    private void renderFluidIcon(GuiGraphics g, FluidStack fluid, int x, int y) {
        IClientFluidTypeExtensions ext = IClientFluidTypeExtensions.of(fluid.getFluid());
        ResourceLocation still = ext.getStillTexture(fluid);
        if (still != null) {
            TextureAtlasSprite sprite = Minecraft.getInstance()
                    .getTextureAtlas(InventoryMenu.BLOCK_ATLAS)
                    .apply(still);
            int tint = ext.getTintColor(fluid);
            float r = ((tint >> 16) & 0xFF) / 255.0f;
            float gc = ((tint >> 8) & 0xFF) / 255.0f;
            float b = (tint & 0xFF) / 255.0f;
            g.blit(x, y, 0, 16, 16, sprite, r, gc, b, 1.0f);
        } else {
            g.fill(x, y, x + 16, y + 16, ext.getTintColor(fluid) | 0xFF000000);
        }
    }

    /**
     * Without Mekanism loaded nothing is drawn, which leaves the cell empty.
     */
    private void renderChemicalIcon(GuiGraphics g, ItemStack phantomStack, int x, int y) {
        if (ModList.get().isLoaded("mekanism")) {
            int tint = MekanismPhantomRenderer.getChemicalTint(phantomStack);
            g.fill(x, y, x + 16, y + 16, tint | 0xFF000000);
        }
    }

    /**
     * Draws an inset cell: dark top and left edges, light bottom and right edges, and a filled
     * interior.
     */
    private void drawSlotBg(GuiGraphics g, int sx, int sy) {
        g.fill(sx, sy, sx + SLOT_SIZE, sy + 1, SLOT_DK);
        g.fill(sx, sy, sx + 1, sy + SLOT_SIZE, SLOT_DK);
        g.fill(sx + 1, sy + 1, sx + SLOT_SIZE - 1, sy + SLOT_SIZE - 1, SLOT_BG);
        g.fill(sx + SLOT_SIZE - 1, sy, sx + SLOT_SIZE, sy + SLOT_SIZE, SLOT_LT);
        g.fill(sx, sy + SLOT_SIZE - 1, sx + SLOT_SIZE, sy + SLOT_SIZE, SLOT_LT);
    }

    private static String formatCount(long count) {
        return DisplayUtil.formatCount(count);
    }

    /**
     * The same index set as isPhantomSlot, but without the mode check; mouseClicked checks the
     * mode itself.
     */
    private boolean isProcessGhostSlot(int slotId) {
        if (slotId >= 1 && slotId <= 9) return true;
        if (slotId == 0) return true;
        if (slotId == 48 || slotId == 49) return true;
        return false;
    }

    /**
     * Opens the editor for a slot, removing any earlier popup widgets first so that reopening does
     * not stack controls. The widgets are added with addWidget, not addRenderableWidget, so the
     * normal pass does not draw them; renderAmountPopup draws them on its raised layer. Fluid and
     * chemical phantoms start from their stored amount, and other items from their stack count.
     */
    private void openAmountPopup(int slotId, ItemStack stack) {
        editingSlotId = slotId;
        editingStack = stack.copy();
        for (Button b : popupButtons) removeWidget(b);
        popupButtons.clear();
        if (amountBox != null) removeWidget(amountBox);
        int px = (this.width - POPUP_W) / 2;
        int py = (this.height - POPUP_H) / 2;
        long currentAmount;
        if (FilterPhantomItem.isPhantom(stack)) {
            currentAmount = FilterPhantomItem.isFluidPhantom(stack)
                    ? FilterPhantomItem.getFluidAmount(stack)
                    : FilterPhantomItem.getChemicalAmount(stack);
        } else {
            currentAmount = stack.getCount();
        }
        int btnW = 40;
        int gap = 4;
        // Three 40-pixel buttons with two 4-pixel gaps total 128 pixels, so the row starts (160 -
        // 128) / 2 = 16 pixels into the popup.
        int totalBtnW = btnW * 3 + gap * 2;
        int btnStartX = px + (POPUP_W - totalBtnW) / 2;
        int incY = py + 24;
        popupButtons.add(addPopupButton(Button.builder(Component.literal("+1"), b -> adjustPopupAmount(1))
                .pos(btnStartX, incY).size(btnW, 16).build()));
        popupButtons.add(addPopupButton(Button.builder(Component.literal("+10"), b -> adjustPopupAmount(10))
                .pos(btnStartX + btnW + gap, incY).size(btnW, 16).build()));
        popupButtons.add(addPopupButton(Button.builder(Component.literal("+64"), b -> adjustPopupAmount(64))
                .pos(btnStartX + (btnW + gap) * 2, incY).size(btnW, 16).build()));
        int editY = py + 46;
        String label = FilterPhantomItem.isPhantom(stack)
                ? Component.translatable("gui.great_storage.amount_popup.amount_mb").getString()
                : Component.translatable("gui.great_storage.craft_amount.amount").getString();
        int labelW = font.width(label) + 4;
        int editX = px + 6 + labelW;
        // The field starts after the label and its width is what remains of the button row width
        // plus 4, so a longer translated label gives a narrower field.
        int editW = totalBtnW - labelW + 4;
        amountBox = new EditBox(font, editX, editY, editW, 14, Component.literal(""));
        amountBox.setMaxLength(20);
        amountBox.setBordered(true);
        amountBox.setValue(String.valueOf(currentAmount));
        // The field accepts only digits, spaces, parentheses and the four arithmetic operators, so
        // evaluatePopupInput sees either a plain number or an expression.
        amountBox.setFilter(s -> s.isEmpty() || s.matches("[0-9+\\-*/() ]*"));
        addWidget(amountBox);
        setFocused(amountBox);
        // The highlight is set to position 0 after setValue, so the whole starting value is
        // selected and typing replaces it.
        amountBox.setHighlightPos(0);
        int decY = py + 68;
        popupButtons.add(addPopupButton(Button.builder(Component.literal("-1"), b -> adjustPopupAmount(-1))
                .pos(btnStartX, decY).size(btnW, 16).build()));
        popupButtons.add(addPopupButton(Button.builder(Component.literal("-10"), b -> adjustPopupAmount(-10))
                .pos(btnStartX + btnW + gap, decY).size(btnW, 16).build()));
        popupButtons.add(addPopupButton(Button.builder(Component.literal("-64"), b -> adjustPopupAmount(-64))
                .pos(btnStartX + (btnW + gap) * 2, decY).size(btnW, 16).build()));
        int row4Y = py + POPUP_H - 20 - 6;
        int actionBtnW = 60;
        popupButtons.add(addPopupButton(Button.builder(Component.translatable("gui.cancel"), b -> closeAmountPopup())
                .pos(px + 8, row4Y).size(actionBtnW, 20).build()));
        popupButtons.add(addPopupButton(Button.builder(Component.translatable("gui.great_storage.amount_popup.confirm"), b -> confirmAmountPopup())
                .pos(px + POPUP_W - actionBtnW - 8, row4Y).size(actionBtnW, 20).build()));
    }

    private Button addPopupButton(Button btn) {
        addWidget(btn);
        return btn;
    }

    /**
     * Resets the editing state and removes all popup widgets; the handlers test editingSlotId
     * against -1.
     */
    private void closeAmountPopup() {
        editingSlotId = -1;
        editingStack = ItemStack.EMPTY;
        for (Button b : popupButtons) removeWidget(b);
        popupButtons.clear();
        if (amountBox != null) {
            removeWidget(amountBox);
            amountBox = null;
        }
    }

    /**
     * A result of zero or below becomes 1. Fluids are capped at Integer.MAX_VALUE because
     * FluidStack takes an int, chemicals store the full long in a copied tag, and plain items are
     * capped at 999. If the fluid or chemical data cannot be read, the popup closes without
     * sending anything.
     */
    private void confirmAmountPopup() {
        if (editingSlotId < 0) return;
        long amount = evaluatePopupInput();
        if (amount <= 0) amount = 1;
        ItemStack current = editingStack;
        ItemStack adjusted;
        if (FilterPhantomItem.isFluidPhantom(current)) {
            FluidStack fluid = FilterPhantomItem.getFluid(current);
            if (fluid == null) {
                closeAmountPopup();
                return;
            }
            FluidStack newFluid = fluid.copy();
            newFluid.setAmount((int) Math.min(amount, Integer.MAX_VALUE));
            adjusted = FilterPhantomItem.forFluid(newFluid);
        } else if (FilterPhantomItem.isChemicalPhantom(current)) {
            CompoundTag tag = FilterPhantomItem.getChemicalTag(current);
            if (tag == null) {
                closeAmountPopup();
                return;
            }
            CompoundTag newTag = tag.copy();
            newTag.putLong("amount", amount);
            adjusted = FilterPhantomItem.forChemicalTag(newTag);
        } else {
            adjusted = current.copyWithCount((int) Math.min(amount, 999));
        }
        PacketDistributor.sendToServer(new PatternEncoderSetSlotPacket(editingSlotId, adjusted));
        closeAmountPopup();
    }

    /**
     * A plain integer is parsed directly; anything else, such as "2*32", goes to
     * ExpressionEvaluator. Empty text and a missing field give 0, which confirm turns into 1.
     */
    private long evaluatePopupInput() {
        if (amountBox == null) return 0;
        String text = amountBox.getValue().trim();
        if (text.isEmpty()) return 0;
        try {
            return Long.parseLong(text);
        } catch (NumberFormatException e) {
            return ExpressionEvaluator.evaluate(text);
        }
    }

    /**
     * Steps from the evaluated field value, treating negatives as 0, and never goes below 1. For
     * example, an empty field with -10 gives max(1, -10) = 1, and "5" with +64 gives 69.
     */
    private void adjustPopupAmount(long delta) {
        long current = evaluatePopupInput();
        if (current < 0) current = 0;
        long next = Math.max(1L, current + delta);
        if (amountBox != null) {
            amountBox.setValue(String.valueOf(next));
        }
    }

    /**
     * A click outside the popup closes it without applying the amount. Clicks inside are passed to
     * the first button or the field under the mouse, and are consumed even when they hit neither.
     * The bounds here include the popup's right and bottom edges.
     */
    private boolean handlePopupClick(double mouseX, double mouseY, int button) {
        int px = (this.width - POPUP_W) / 2;
        int py = (this.height - POPUP_H) / 2;
        if (mouseX < px || mouseX > px + POPUP_W || mouseY < py || mouseY > py + POPUP_H) {
            closeAmountPopup();
            return true;
        }
        for (Button b : popupButtons) {
            if (b.isMouseOver(mouseX, mouseY)) {
                b.mouseClicked(mouseX, mouseY, button);
                return true;
            }
        }
        if (amountBox != null) {
            if (amountBox.isMouseOver(mouseX, mouseY)) {
                amountBox.mouseClicked(mouseX, mouseY, button);
                return true;
            }
        }
        return true;
    }

    /**
     * Drawn at z 500 so the dimming layer and the popup cover items and tooltips rendered earlier
     * in the frame. The icon follows the same fluid, chemical or item choice as the phantom slots.
     */
    private void renderAmountPopup(GuiGraphics g, int mouseX, int mouseY) {
        int px = (this.width - POPUP_W) / 2;
        int py = (this.height - POPUP_H) / 2;
        g.pose().pushPose();
        g.pose().translate(0, 0, 500);
        g.fill(0, 0, this.width, this.height, 0xA0000000);
        g.fill(px - 1, py - 1, px + POPUP_W + 1, py + POPUP_H + 1, BORDER_LT);
        g.fill(px, py, px + POPUP_W, py + POPUP_H, BG);
        ItemStack display = editingStack;
        if (FilterPhantomItem.isFluidPhantom(display)) {
            FluidStack fluid = FilterPhantomItem.getFluid(display);
            if (fluid != null) renderFluidIcon(g, fluid, px + 6, py + 4);
        } else if (FilterPhantomItem.isChemicalPhantom(display)) {
            renderChemicalIcon(g, display, px + 6, py + 4);
        } else {
            g.renderItem(display, px + 6, py + 4);
        }
        String name = getDisplayName(display);
        int maxNameW = POPUP_W - 32;
        // Names wider than the space are cut 6 pixels short of it, leaving room for the trailing
        // glyph.
        if (font.width(name) > maxNameW) {
            name = font.plainSubstrByWidth(name, maxNameW - 6) + "\u2026";
        }
        g.drawString(font, name, px + 26, py + 8, 0xFFCCCCDD, false);
        int editY = py + 46;
        String label = FilterPhantomItem.isPhantom(display)
                ? Component.translatable("gui.great_storage.amount_popup.amount_mb").getString()
                : Component.translatable("gui.great_storage.craft_amount.amount").getString();
        g.drawString(font, label, px + 6, editY + 3, 0xFFAAAAAA, false);
        for (Button b : popupButtons) b.render(g, mouseX, mouseY, 0);
        if (amountBox != null) amountBox.render(g, mouseX, mouseY, 0);
        // When the field is hovered and its content evaluates above zero, a tooltip shows the
        // computed value, so expressions can be checked before confirming.
        if (amountBox != null) {
            long evaluated = evaluatePopupInput();
            String text = amountBox.getValue().trim();
            if (!text.isEmpty() && evaluated > 0) {
                if (mouseX >= amountBox.getX() && mouseX <= amountBox.getX() + amountBox.getWidth()
                        && mouseY >= amountBox.getY() && mouseY <= amountBox.getY() + amountBox.getHeight()) {
                    g.renderTooltip(font, Component.literal("= " + evaluated), mouseX, mouseY);
                }
            }
        }
        g.pose().popPose();
    }

    /**
     * A fluid phantom with unreadable fluid data shows "?". A chemical phantom uses the Mekanism
     * name only when that mod is loaded, and otherwise falls back to the item's own hover name.
     */
    private String getDisplayName(ItemStack stack) {
        if (FilterPhantomItem.isFluidPhantom(stack)) {
            FluidStack fluid = FilterPhantomItem.getFluid(stack);
            return fluid != null ? fluid.getHoverName().getString() : "?";
        }
        if (FilterPhantomItem.isChemicalPhantom(stack) && ModList.get().isLoaded("mekanism")) {
            return MekanismPhantomRenderer.getChemicalName(stack);
        }
        return stack.getHoverName().getString();
    }
}
