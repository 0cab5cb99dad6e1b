/*
 * Draws the Advanced Pattern Encoder screen and turns clicks into face choices and encode requests
 * for the server. When an encoded pattern sits in the input slot, its ingredients come from
 * ProcessPatternItem for a 3×3 grid of face cells, with one cell per input index up to MAX_INPUTS.
 * Each cell and the output button show a face letter taken from the menu's synced data. A click on
 * a face writes the new value into the menu data at once and sends a SetDirectionalFacePacket. The
 * Encode button sends an AdvancedPatternEncodePacket. The hover and render checks all share one
 * rectangle test, inRect.
 */
package net.solvetro.greatstorage.client.gui;

import java.util.List;

import net.solvetro.greatstorage.block.entity.AdvancedPatternEncoderBlockEntity;
import net.solvetro.greatstorage.item.ProcessPatternItem;
import net.solvetro.greatstorage.network.packet.AdvancedPatternEncodePacket;
import net.solvetro.greatstorage.network.packet.SetDirectionalFacePacket;
import net.solvetro.greatstorage.world.inventory.AdvancedPatternEncoderMenu;
import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Advanced Pattern Encoder: a process pattern goes in, each of its inputs gets the face it
 * is inserted from (left click cycles forward, right click back), the output gets the face
 * results are taken from, and Encode puts the directional pattern in the output slot.
 */
public class AdvancedPatternEncoderScreen extends AbstractContainerScreen<AdvancedPatternEncoderMenu> {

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
    private static final int TEXT_FACE   = 0xFF40CCCC;

    private static final int INPUTS = AdvancedPatternEncoderBlockEntity.MAX_INPUTS;
    /**
     * Letters follow the Direction 3D data value order (0 down, 1 up, 2 north, 3 south, 4 west, 5
     * east), so a face ordinal indexes this array directly and matches faceName.
     */
    private static final String[] FACE_LETTERS = {"D", "U", "N", "S", "W", "E"};

    // 3×3 grid of input face cells between the two slots
    private static final int CELL_X = 50, CELL_Y = 20, CELL_W = 25, CELL_H = 20, CELL_GAP = 1;
    // Output face and encode buttons under the output slot
    private static final int OUT_X = 128, OUT_Y = 54, OUT_W = 40, OUT_H = 14;
    private static final int ENC_X = 128, ENC_Y = 70, ENC_W = 40, ENC_H = 14;

    public AdvancedPatternEncoderScreen(AdvancedPatternEncoderMenu menu, Inventory playerInv, Component title) {
        super(menu, playerInv, title);
        this.imageWidth = 176;
        // The panel height ends 6 pixels below the 18-pixel hotbar row, so the frame always wraps
        // the player's inventory laid out by the menu.
        this.imageHeight = AdvancedPatternEncoderMenu.HOTBAR_Y + 18 + 6;
        this.inventoryLabelY = AdvancedPatternEncoderMenu.PLAYER_INV_Y - 11;
    }

    /**
     * Cells fill row by row across three columns; for index 4 the cell is column 1, row 1, at
     * leftPos + 50 + 26 = leftPos + 76 and topPos + 20 + 21 = topPos + 41.
     */
    private int cellX(int i) { return leftPos + CELL_X + (i % 3) * (CELL_W + CELL_GAP); }
    private int cellY(int i) { return topPos + CELL_Y + (i / 3) * (CELL_H + CELL_GAP); }

    /** The ingredients of the pattern in the input slot (empty without one). */
    private List<ItemStack> patternInputs() {
        ItemStack pattern = menu.getSlot(AdvancedPatternEncoderBlockEntity.SLOT_INPUT).getItem();
        // The list is empty without a client level or without an encoded pattern, so the grid and
        // the tooltips then treat every cell as an unused input.
        if (minecraft == null || minecraft.level == null || !ProcessPatternItem.isEncoded(pattern)) return List.of();
        return ProcessPatternItem.getInputs(pattern, minecraft.level.registryAccess());
    }

    private static String faceName(int ordinal) {
        return Direction.from3DDataValue(ordinal).getName();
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

        drawSlotBg(g, x + AdvancedPatternEncoderMenu.INPUT_X - 1, y + AdvancedPatternEncoderMenu.INPUT_Y - 1);
        drawSlotBg(g, x + AdvancedPatternEncoderMenu.OUTPUT_X - 1, y + AdvancedPatternEncoderMenu.OUTPUT_Y - 1);

        List<ItemStack> inputs = patternInputs();
        for (int i = 0; i < INPUTS; i++) {
            int cx = cellX(i), cy = cellY(i);
            // Cells beyond the pattern's input count still draw and stay clickable, but with no
            // item and a dimmer face letter.
            boolean used = i < inputs.size();
            drawButton(g, cx, cy, CELL_W, CELL_H, inRect(mouseX, mouseY, cx, cy, CELL_W, CELL_H));
            if (used) g.renderItem(inputs.get(i), cx + 1, cy + 2);
            // The modulo keeps an out-of-range synced value from indexing past the six letters.
            g.drawString(font, FACE_LETTERS[menu.getInputFace(i) % 6], cx + 18, cy + 6,
                    used ? TEXT_FACE : 0xFF555566, false);
        }

        int ox = x + OUT_X, oy = y + OUT_Y;
        drawButton(g, ox, oy, OUT_W, OUT_H, inRect(mouseX, mouseY, ox, oy, OUT_W, OUT_H));
        // The output face is stored in the menu data slot right after the input faces; see the
        // setData call in mouseClicked.
        String out = "Out: " + FACE_LETTERS[menu.getOutputFace() % 6];
        g.drawString(font, out, ox + (OUT_W - font.width(out)) / 2, oy + 3, TEXT_FACE, false);

        int ex = x + ENC_X, ey = y + ENC_Y;
        drawButton(g, ex, ey, ENC_W, ENC_H, inRect(mouseX, mouseY, ex, ey, ENC_W, ENC_H));
        Component enc = Component.translatable("gui.great_storage.encode");
        g.drawString(font, enc, ex + (ENC_W - font.width(enc)) / 2, ey + 3, TEXT_BRIGHT, false);

        int sepY = y + AdvancedPatternEncoderMenu.PLAYER_INV_Y - 14;
        g.fill(x + 4, sepY, x + w - 4, sepY + 1, SEP_DK);
        g.fill(x + 4, sepY + 1, x + w - 4, sepY + 2, SEP_LT);
        for (int row = 0; row < 3; row++)
            for (int col = 0; col < 9; col++)
                drawSlotBg(g, x + 7 + col * 18, y + AdvancedPatternEncoderMenu.PLAYER_INV_Y - 1 + row * 18);
        for (int col = 0; col < 9; col++)
            drawSlotBg(g, x + 7 + col * 18, y + AdvancedPatternEncoderMenu.HOTBAR_Y - 1);
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // The super call draws the background, the slots and the labels first, so the tooltips
        // drawn below land on top.
        super.render(g, mouseX, mouseY, partialTick);

        List<ItemStack> inputs = patternInputs();
        for (int i = 0; i < INPUTS; i++) {
            // At most one tooltip is drawn: the first hovered face cell wins and returns early,
            // and the vanilla item tooltip appears only when neither a cell nor the output button
            // is hovered.
            if (!inRect(mouseX, mouseY, cellX(i), cellY(i), CELL_W, CELL_H)) continue;
            Component head = i < inputs.size() ? inputs.get(i).getHoverName() : Component.literal("Input " + (i + 1));
            g.renderComponentTooltip(font, List.of(head,
                    Component.literal("Inserted from: " + faceName(menu.getInputFace(i))).withStyle(ChatFormatting.AQUA),
                    Component.literal("Click to change").withStyle(ChatFormatting.GRAY)), mouseX, mouseY);
            return;
        }
        if (inRect(mouseX, mouseY, leftPos + OUT_X, topPos + OUT_Y, OUT_W, OUT_H)) {
            g.renderComponentTooltip(font, List.of(
                    Component.literal("Output taken from: " + faceName(menu.getOutputFace())).withStyle(ChatFormatting.AQUA),
                    Component.literal("Click to change").withStyle(ChatFormatting.GRAY)), mouseX, mouseY);
            return;
        }
        renderTooltip(g, mouseX, mouseY);
    }

    @Override
    protected void renderLabels(GuiGraphics g, int mouseX, int mouseY) {
        g.drawString(font, title, titleLabelX, titleLabelY, TEXT_BRIGHT, false);
        g.drawString(font, playerInventoryTitle, inventoryLabelX, inventoryLabelY, TEXT_DIM, false);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        if (button == 0 || button == 1) {
            // Stepping by 5 in mod 6 is the same as stepping by -1 but never goes negative; for
            // example, a right click on face 0 (D) gives 5 (E).
            int step = button == 0 ? 1 : 5; // right click steps back
            // Face cells are checked before the output and Encode buttons, and a hit returns true,
            // so the click never reaches the container's slot handling.
            for (int i = 0; i < INPUTS; i++) {
                if (inRect(mouseX, mouseY, cellX(i), cellY(i), CELL_W, CELL_H)) {
                    int face = (menu.getInputFace(i) + step) % 6;
                    menu.setData(i, face); // shown at once, the server confirms by sync
                    PacketDistributor.sendToServer(new SetDirectionalFacePacket(i, face));
                    return true;
                }
            }
            if (inRect(mouseX, mouseY, leftPos + OUT_X, topPos + OUT_Y, OUT_W, OUT_H)) {
                int face = (menu.getOutputFace() + step) % 6;
                // Data index INPUTS, one past the last input face, holds the output face on the
                // client side.
                menu.setData(INPUTS, face);
                // The packet index -1 tells the server that the output face is being set, not an
                // input face.
                PacketDistributor.sendToServer(new SetDirectionalFacePacket(-1, face));
                return true;
            }
            // The Encode button acts on the left button only; a right click on it falls through to
            // the vanilla handling.
            if (button == 0 && inRect(mouseX, mouseY, leftPos + ENC_X, topPos + ENC_Y, ENC_W, ENC_H)) {
                PacketDistributor.sendToServer(new AdvancedPatternEncodePacket());
                return true;
            }
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    private void drawButton(GuiGraphics g, int bx, int by, int bw, int bh, boolean hov) {
        g.fill(bx, by, bx + bw, by + bh, hov ? 0xFF555555 : 0xFF333333);
        int border = hov ? 0xFF888888 : 0xFF666666;
        g.fill(bx, by, bx + bw, by + 1, border);
        g.fill(bx, by + bh - 1, bx + bw, by + bh, border);
        g.fill(bx, by, bx + 1, by + bh, border);
        g.fill(bx + bw - 1, by, bx + bw, by + bh, border);
    }

    private void drawSlotBg(GuiGraphics g, int sx, int sy) {
        g.fill(sx,      sy,      sx + 18, sy + 1,  SLOT_DK);
        g.fill(sx,      sy,      sx + 1,  sy + 18, SLOT_DK);
        g.fill(sx + 1,  sy + 1,  sx + 17, sy + 17, SLOT_BG);
        g.fill(sx + 17, sy,      sx + 18, sy + 18, SLOT_LT);
        g.fill(sx,      sy + 17, sx + 18, sy + 18, SLOT_LT);
    }

    private static boolean inRect(double mx, double my, int x, int y, int w, int h) {
        // The bounds are half-open, so a point on the right or bottom edge lies outside the
        // rectangle.
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }
}
