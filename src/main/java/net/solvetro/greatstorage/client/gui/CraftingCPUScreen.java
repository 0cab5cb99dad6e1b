/*
 * Draws the crafting CPU's container screen with hand-filled panels instead of a texture. The menu
 * supplies the whole layout: GUI height, the upgrade grid position and size, the slot count and
 * the inventory and hotbar rows. renderBg draws the frame, separators and slot backgrounds from
 * that layout. renderLabels prints the title, the active/max job count and the processing time
 * taken from the menu.
 */
package net.solvetro.greatstorage.client.gui;

import net.solvetro.greatstorage.world.inventory.CraftingCPUMenu;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

/**
 * The colours are opaque ARGB values. Light border shades go on the top and left edges and dark
 * ones on the bottom and right, giving a raised look.
 */
public class CraftingCPUScreen extends AbstractContainerScreen<CraftingCPUMenu> {

    // Color palette
    private static final int BG         = 0xFF282834;
    private static final int BORDER_LT  = 0xFF373746;
    private static final int BORDER_DK  = 0xFF1A1A24;
    private static final int SLOT_BG    = 0xFF191923;
    private static final int SLOT_LT    = 0xFF303040;
    private static final int SLOT_DK    = 0xFF111118;
    private static final int SEP_DK     = 0xFF1A1A24;
    private static final int SEP_LT     = 0xFF404050;
    private static final int INFO_BG    = 0xFF202030;
    private static final int TEXT_BRIGHT = 0xFFCCCCDD;
    private static final int TEXT_DIM    = 0xFFAAAAAA;
    private static final int TEXT_GREEN  = 0xFF66DD66;
    private static final int TEXT_YELLOW = 0xFFDDDD66;

    public CraftingCPUScreen(CraftingCPUMenu menu, Inventory playerInv, Component title) {
        super(menu, playerInv, title);
        // Width is fixed at the standard 176 pixels. Height comes from the menu, so the panel
        // grows or shrinks with its layout.
        this.imageWidth = 176;
        this.imageHeight = menu.getGuiHeight();
    }

    @Override
    protected void renderBg(GuiGraphics g, float partialTick, int mouseX, int mouseY) {
        int x = this.leftPos;
        int y = this.topPos;
        int w = this.imageWidth;
        int h = this.imageHeight;

        // Main background + border
        g.fill(x, y, x + w, y + h, BG);
        // Light top and left edges with dark right and bottom edges give the panel a raised bevel.
        g.fill(x, y, x + w, y + 1, BORDER_LT);          // top
        g.fill(x, y, x + 1, y + h, BORDER_LT);           // left
        g.fill(x + w - 1, y, x + w, y + h, BORDER_DK);   // right
        g.fill(x, y + h - 1, x + w, y + h, BORDER_DK);   // bottom

        // Separator between title bar and content
        g.fill(x + 4, y + 16, x + w - 4, y + 17, SEP_DK);
        g.fill(x + 4, y + 17, x + w - 4, y + 18, SEP_LT);

        // Upgrade slots area
        int gridX = menu.getGridX();
        int gridY = menu.getGridY();
        int cols = menu.getUpgradeCols();
        int rows = menu.getUpgradeRows();

        for (int row = 0; row < rows; row++) {
            for (int col = 0; col < cols; col++) {
                // Grid cells past the slot count are left blank. For example, 5 slots in a 3x2
                // grid draw no background in the last cell.
                if (row * cols + col < menu.getUpgradeSlotCount()) {
                    drawSlotBg(g, x + gridX + col * 18, y + gridY + row * 18);
                }
            }
        }

        // Player inventory separator
        int invY = menu.getInvY();
        // The groove sits 4 pixels above the first inventory row. The hotbar groove below uses the
        // same offset.
        int sepY = y + invY - 4;
        g.fill(x + 4, sepY, x + w - 4, sepY + 1, SEP_DK);
        g.fill(x + 4, sepY + 1, x + w - 4, sepY + 2, SEP_LT);

        // Player inventory slots (3 rows)
        for (int row = 0; row < 3; ++row) {
            for (int col = 0; col < 9; ++col) {
                // Slots are on an 18-pixel pitch starting 8 pixels in, matching the standard
                // player-inventory layout.
                drawSlotBg(g, x + 8 + col * 18, y + invY + row * 18);
            }
        }

        // Hotbar separator
        int hotbarY = menu.getHotbarY();
        int hotbarSepY = y + hotbarY - 4;
        g.fill(x + 4, hotbarSepY, x + w - 4, hotbarSepY + 1, SEP_DK);
        g.fill(x + 4, hotbarSepY + 1, x + w - 4, hotbarSepY + 2, SEP_LT);

        // Hotbar slots
        for (int col = 0; col < 9; ++col) {
            drawSlotBg(g, x + 8 + col * 18, y + hotbarY);
        }
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        super.render(g, mouseX, mouseY, partialTick);
        // Called after super.render so hovered-slot tooltips draw above the slots and items.
        this.renderTooltip(g, mouseX, mouseY);
    }

    @Override
    protected void renderLabels(GuiGraphics g, int mouseX, int mouseY) {
        // Title
        g.drawString(this.font, this.title, this.titleLabelX, this.titleLabelY, TEXT_BRIGHT, false);

        // CPU status info
        int infoX = menu.getGridX() + menu.getUpgradeCols() * 18 + 8;
        int infoY = menu.getGridY();
        int activeJobs = menu.getActiveJobs();
        int maxJobs = menu.getMaxJobs();
        int processingTime = menu.getEffectiveProcessingTime();

        // Yellow while any job is running, green when the CPU is idle.
        int jobColor = activeJobs > 0 ? TEXT_YELLOW : TEXT_GREEN;
        g.drawString(this.font,
            Component.translatable("gui.great_storage.cpu.jobs", activeJobs, maxJobs),
            infoX, infoY, jobColor, false);

        // Processing time is in game ticks, at 20 per second. For example, 30 ticks shows as
        // "1.5s".
        float seconds = processingTime / 20.0f;
        g.drawString(this.font,
            Component.translatable("gui.great_storage.cpu.speed", String.format("%.1fs", seconds)),
            infoX, infoY + 12, TEXT_DIM, false);

        // Player inventory title
        g.drawString(this.font, this.playerInventoryTitle, 8, menu.getInvY() - 11, TEXT_DIM, false);
    }

    /** Draw a single slot background (mimics Minecraft standard slot rendering). */
    private void drawSlotBg(GuiGraphics g, int sx, int sy) {
        // Fills an 18x18 cell with dark top and left edges, a dark centre and light bottom and
        // right edges. This inset look is the reverse of the panel's raised border.
        g.fill(sx, sy, sx + 18, sy + 1, SLOT_DK);       // top border
        g.fill(sx, sy, sx + 1, sy + 18, SLOT_DK);        // left border
        g.fill(sx + 1, sy + 1, sx + 17, sy + 17, SLOT_BG); // inner background
        g.fill(sx + 17, sy, sx + 18, sy + 18, SLOT_LT);    // right highlight
        g.fill(sx, sy + 17, sx + 18, sy + 18, SLOT_LT);    // bottom highlight
    }
}
