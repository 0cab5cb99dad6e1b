/*
 * Draws the forge panel, shows its progress and lets the player choose which of three cores it
 * produces. The choice is kept in the menu: renderBg draws three square buttons, each showing its
 * core item, and outlines the one that matches menu.getSelectedMode() in green. mouseClicked
 * changes the menu right away and sends a ForgeModeSwitchPacket to the server. Phase and progress
 * are also read from the menu: phases 1 and 2 colour the arrow fill and pick the status line, and
 * an unformed forge shows a red message in place of progress. modeX is the single source of button
 * positions for drawing, tooltips and click hit tests, so these three always agree.
 */
package net.solvetro.greatstorage.client.gui;

import net.solvetro.greatstorage.init.GreatStorageModItems;
import net.solvetro.greatstorage.network.packet.ForgeModeSwitchPacket;
import net.solvetro.greatstorage.world.inventory.ResonanceForgeMenu;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Resonance Forge: crystal in, core out; three buttons choose which core is forged
 * (energy, storage, network). Shows the phase (crystallizing / infusing) and progress.
 */
public class ResonanceForgeScreen extends AbstractContainerScreen<ResonanceForgeMenu> {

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
    private static final int TEXT_ERROR  = 0xFFDD3030;
    private static final int ARROW_COLOR = 0xFF555566;
    private static final int CRYSTAL_FG  = 0xFF40CCCC;
    private static final int INFUSE_FG   = 0xFFB060FF;
    private static final int SELECTED    = 0xFF30DD30;

    /**
     * The button row is MODE_Y px below topPos; each button is a MODE_SIZE square and buttons are
     * MODE_GAP px apart.
     */
    private static final int MODE_Y = 60;
    private static final int MODE_SIZE = 20;
    private static final int MODE_GAP = 4;
    private static final int MODES = 3;

    public ResonanceForgeScreen(ResonanceForgeMenu menu, Inventory playerInv, Component title) {
        super(menu, playerInv, title);
        this.imageWidth = 176;
        // The panel ends 6 px below the bottom of the 18 px hotbar row.
        this.imageHeight = ResonanceForgeMenu.HOTBAR_Y + 18 + 6;
        this.inventoryLabelY = ResonanceForgeMenu.PLAYER_INV_Y - 11;
    }

    /**
     * Maps a mode index to its core: 0 is energy, 1 is storage, and any other value, including
     * out-of-range ones, is network. It builds a new stack on each call, and it is called for
     * every button on every frame.
     */
    private static ItemStack coreForMode(int mode) {
        return switch (mode) {
            case 0 -> new ItemStack(GreatStorageModItems.ENERGY_CORE.get());
            case 1 -> new ItemStack(GreatStorageModItems.STORAGE_CORE.get());
            default -> new ItemStack(GreatStorageModItems.NETWORK_CORE.get());
        };
    }

    /**
     * Centres the row of buttons: total = 3×20 + 2×4 = 68, so with imageWidth 176 the buttons
     * start at leftPos + 54, 78 and 102.
     */
    private int modeX(int mode) {
        int total = MODES * MODE_SIZE + (MODES - 1) * MODE_GAP;
        return leftPos + (imageWidth - total) / 2 + mode * (MODE_SIZE + MODE_GAP);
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

        // Input and output backgrounds start 1 px up and left of the menu's slot positions, so the
        // 18 px frame surrounds the 16 px item area.
        drawSlotBg(g, x + ResonanceForgeMenu.INPUT_X - 1, y + ResonanceForgeMenu.INPUT_Y - 1);
        drawSlotBg(g, x + ResonanceForgeMenu.OUTPUT_X - 1, y + ResonanceForgeMenu.OUTPUT_Y - 1);

        // The arrow is a 30×3 shaft starting 6 px below the input slot's top, with a two-step head
        // drawn after it.
        int arrowX = x + 70, arrowY = y + ResonanceForgeMenu.INPUT_Y + 6;
        g.fill(arrowX,      arrowY,     arrowX + 30, arrowY + 3, ARROW_COLOR);
        g.fill(arrowX + 28, arrowY - 2, arrowX + 31, arrowY + 5, ARROW_COLOR);
        g.fill(arrowX + 31, arrowY - 1, arrowX + 33, arrowY + 4, ARROW_COLOR);
        float pct = menu.getProgressPercent();
        // The progress fill is drawn only in an active phase with some progress, and is capped at
        // the shaft length; for example pct 0.5 fills 15 px. Phase 1 is cyan and any other active
        // phase is purple.
        if (menu.getPhase() > 0 && pct > 0) {
            g.fill(arrowX, arrowY, arrowX + (int) (30 * Math.min(1f, pct)), arrowY + 3,
                    menu.getPhase() == 1 ? CRYSTAL_FG : INFUSE_FG);
        }

        for (int mode = 0; mode < MODES; mode++) {
            int bx = modeX(mode), by = y + MODE_Y;
            // A selected button keeps its green border even when hovered; hover only changes the
            // fill and the border of unselected buttons.
            boolean selected = menu.getSelectedMode() == mode;
            boolean hov = inRect(mouseX, mouseY, bx, by, MODE_SIZE, MODE_SIZE);
            g.fill(bx, by, bx + MODE_SIZE, by + MODE_SIZE, hov ? 0xFF555555 : 0xFF333333);
            int border = selected ? SELECTED : (hov ? 0xFF888888 : 0xFF666666);
            g.fill(bx, by, bx + MODE_SIZE, by + 1, border);
            g.fill(bx, by + MODE_SIZE - 1, bx + MODE_SIZE, by + MODE_SIZE, border);
            g.fill(bx, by, bx + 1, by + MODE_SIZE, border);
            g.fill(bx + MODE_SIZE - 1, by, bx + MODE_SIZE, by + MODE_SIZE, border);
            // A 2 px inset centres the 16 px item icon in the 20 px button.
            g.renderItem(coreForMode(mode), bx + 2, by + 2);
        }

        // The inventory separator is 14 px above the first player row; the slot grid starts at
        // x+7, which is 1 px left of the standard slot x of 8.
        int sepY = y + ResonanceForgeMenu.PLAYER_INV_Y - 14;
        g.fill(x + 4, sepY, x + w - 4, sepY + 1, SEP_DK);
        g.fill(x + 4, sepY + 1, x + w - 4, sepY + 2, SEP_LT);
        for (int row = 0; row < 3; row++)
            for (int col = 0; col < 9; col++)
                drawSlotBg(g, x + 7 + col * 18, y + ResonanceForgeMenu.PLAYER_INV_Y - 1 + row * 18);
        for (int col = 0; col < 9; col++)
            drawSlotBg(g, x + 7 + col * 18, y + ResonanceForgeMenu.HOTBAR_Y - 1);
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        super.render(g, mouseX, mouseY, partialTick);
        // A hovered mode button shows its core's name and returns early, so the slot tooltip is
        // skipped on that frame; the buttons do not overlap, so at most one can match.
        for (int mode = 0; mode < MODES; mode++) {
            if (inRect(mouseX, mouseY, modeX(mode), topPos + MODE_Y, MODE_SIZE, MODE_SIZE)) {
                g.renderTooltip(font, coreForMode(mode).getHoverName(), mouseX, mouseY);
                return;
            }
        }
        renderTooltip(g, mouseX, mouseY);
    }

    @Override
    protected void renderLabels(GuiGraphics g, int mouseX, int mouseY) {
        g.drawString(font, title, titleLabelX, titleLabelY, TEXT_BRIGHT, false);
        g.drawString(font, playerInventoryTitle, inventoryLabelX, inventoryLabelY, TEXT_DIM, false);

        // status stays null for a formed forge in phase 0, so nothing is drawn. The percentage is
        // truncated, not rounded: 0.999 shows as 99%.
        Component status = null;
        int color = TEXT_DIM;
        if (!menu.isFormed()) {
            status = Component.translatable("gui.great_storage.forge.not_formed");
            color = TEXT_ERROR;
        } else if (menu.getPhase() == 1) {
            status = Component.translatable("gui.great_storage.forge.crystallizing")
                    .append(" " + (int) (menu.getProgressPercent() * 100) + "%");
        } else if (menu.getPhase() == 2) {
            status = Component.translatable("gui.great_storage.forge.infusing")
                    .append(" " + (int) (menu.getProgressPercent() * 100) + "%");
        }
        if (status != null) {
            // renderLabels draws relative to the panel, so centring uses imageWidth alone; y 21 is
            // just below the header separator at 14 to 16.
            g.drawString(font, status, (imageWidth - font.width(status)) / 2, 21, color, false);
        }
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Only left clicks are handled here. A click on the mode that is already selected is
        // consumed without sending a packet, and any click outside the buttons goes to super.
        if (button == 0) {
            for (int mode = 0; mode < MODES; mode++) {
                if (inRect(mouseX, mouseY, modeX(mode), topPos + MODE_Y, MODE_SIZE, MODE_SIZE)) {
                    if (mode != menu.getSelectedMode()) {
                        // The menu is updated locally first, so the green outline moves at once
                        // and does not wait for the server.
                        menu.setSelectedMode(mode);
                        PacketDistributor.sendToServer(new ForgeModeSwitchPacket(mode));
                    }
                    return true;
                }
            }
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    private void drawSlotBg(GuiGraphics g, int sx, int sy) {
        g.fill(sx,      sy,      sx + 18, sy + 1,  SLOT_DK);
        g.fill(sx,      sy,      sx + 1,  sy + 18, SLOT_DK);
        g.fill(sx + 1,  sy + 1,  sx + 17, sy + 17, SLOT_BG);
        g.fill(sx + 17, sy,      sx + 18, sy + 18, SLOT_LT);
        g.fill(sx,      sy + 17, sx + 18, sy + 18, SLOT_LT);
    }

    /**
     * Half-open bounds: a point at x + w or y + h is outside, matching the exclusive right and
     * bottom edges that fill uses.
     */
    private static boolean inRect(double mx, double my, int x, int y, int w, int h) {
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }
}
