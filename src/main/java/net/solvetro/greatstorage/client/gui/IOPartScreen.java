/*
 * Draws an importer or exporter part screen and replaces vanilla clicks on the filter slots with
 * server packets. The filter slots are menu indices 0 to FILTER_SLOTS-1, and the upgrade slots run
 * from UPGRADE_START up to INV_START. A click on a filter sends an IOPartSetSlotPacket holding one
 * copy of the carried item, or an empty stack, and the server's sync then updates what is shown.
 * When keepInStock finds an exporter with a Keep In Stock upgrade, render draws each filter's
 * quantity, and a right click with an empty hand opens FilterQuantityScreen instead.
 */
package net.solvetro.greatstorage.client.gui;

import java.util.List;

import net.solvetro.greatstorage.cable.part.ExporterCablePart;
import net.solvetro.greatstorage.item.UpgradeItem;
import net.solvetro.greatstorage.network.packet.IOPartSetSlotPacket;
import net.solvetro.greatstorage.network.packet.IOPartToggleRoundRobinPacket;
import net.solvetro.greatstorage.world.inventory.IOPartMenu;
import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Importer / Exporter part: nine ghost filter slots (set from the carried item, cleared
 * with an empty hand, never consumed), four upgrade slots and a round-robin toggle.
 * With a Keep In Stock upgrade an exporter's filter takes a quantity (right click).
 */
public class IOPartScreen extends AbstractContainerScreen<IOPartMenu> {

    private static final int BG          = 0xFF282834;
    private static final int BORDER_LT   = 0xFF373746;
    private static final int BORDER_DK   = 0xFF1A1A24;
    private static final int SLOT_BG     = 0xFF191923;
    private static final int SLOT_LT     = 0xFF303040;
    private static final int SLOT_DK     = 0xFF111118;
    private static final int FILTER_BG   = 0xFF1E2430;
    private static final int SEP_DK      = 0xFF1A1A24;
    private static final int SEP_LT      = 0xFF404050;
    private static final int TEXT_BRIGHT = 0xFFCCCCDD;
    private static final int TEXT_DIM    = 0xFFAAAAAA;
    private static final int RR_ON       = 0xFF30DD30;
    private static final int RR_OFF      = 0xFF777788;

    /**
     * These are the round-robin button's offset and size inside the panel; rendering, the tooltip
     * and the click test all read them.
     */
    private static final int RR_X = 24, RR_Y = 38, RR_SIZE = 20;

    public IOPartScreen(IOPartMenu menu, Inventory playerInv, Component title) {
        super(menu, playerInv, title);
        this.imageWidth = 176;
        this.imageHeight = IOPartMenu.HOTBAR_Y + 18 + 6;
        this.inventoryLabelY = IOPartMenu.PLAYER_INV_Y - 11;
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

        for (int i = 0; i < IOPartMenu.FILTER_SLOTS; i++) {
            Slot s = menu.getSlot(i);
            // Slot positions come from the menu, and the frame starts one pixel up and to the left
            // so the 16-pixel item sits inside the 18-pixel frame.
            drawSlotBg(g, x + s.x - 1, y + s.y - 1, FILTER_BG);
        }
        for (int i = IOPartMenu.UPGRADE_START; i < IOPartMenu.INV_START; i++) {
            Slot s = menu.getSlot(i);
            drawSlotBg(g, x + s.x - 1, y + s.y - 1, SLOT_BG);
        }

        // The button label is green when the menu reports round robin on and grey when it is off;
        // the button itself changes only when hovered.
        boolean rr = menu.isRoundRobin();
        boolean hov = inRect(mouseX, mouseY, x + RR_X, y + RR_Y, RR_SIZE, RR_SIZE);
        int bx = x + RR_X, by = y + RR_Y;
        g.fill(bx, by, bx + RR_SIZE, by + RR_SIZE, hov ? 0xFF555555 : 0xFF333333);
        int border = hov ? 0xFF888888 : 0xFF666666;
        g.fill(bx, by, bx + RR_SIZE, by + 1, border);
        g.fill(bx, by + RR_SIZE - 1, bx + RR_SIZE, by + RR_SIZE, border);
        g.fill(bx, by, bx + 1, by + RR_SIZE, border);
        g.fill(bx + RR_SIZE - 1, by, bx + RR_SIZE, by + RR_SIZE, border);
        g.drawString(font, "RR", bx + (RR_SIZE - font.width("RR")) / 2, by + 6, rr ? RR_ON : RR_OFF, false);

        int sepY = y + IOPartMenu.PLAYER_INV_Y - 14;
        g.fill(x + 4, sepY, x + w - 4, sepY + 1, SEP_DK);
        g.fill(x + 4, sepY + 1, x + w - 4, sepY + 2, SEP_LT);
        for (int row = 0; row < 3; row++)
            for (int col = 0; col < 9; col++)
                drawSlotBg(g, x + 7 + col * 18, y + IOPartMenu.PLAYER_INV_Y - 1 + row * 18, SLOT_BG);
        for (int col = 0; col < 9; col++)
            drawSlotBg(g, x + 7 + col * 18, y + IOPartMenu.HOTBAR_Y - 1, SLOT_BG);
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        super.render(g, mouseX, mouseY, partialTick);

        // Keep In Stock quantities in the filter slots' corners
        if (keepInStock()) {
            for (int i = 0; i < IOPartMenu.FILTER_SLOTS; i++) {
                Slot s = menu.getSlot(i);
                // The quantity is read from data stored on the filter stack itself; the check
                // below draws it only when it is positive and the slot holds an item.
                int qty = ExporterCablePart.getKeepInStockQuantity(s.getItem());
                if (s.hasItem() && qty > 0) {
                    String text = DisplayUtil.formatCount(qty);
                    g.pose().pushPose();
                    // This moves to the slot's bottom-right corner at depth 200, above the
                    // rendered item; after the half scale, the offsets of -width and -8
                    // right-align the text and lift it 4 screen pixels.
                    g.pose().translate((float) (leftPos + s.x + 16), (float) (topPos + s.y + 17), 200f);
                    g.pose().scale(0.5f, 0.5f, 1f);
                    g.drawString(font, text, -font.width(text), -8, 0xFFFFDD55, true);
                    g.pose().popPose();
                }
            }
        }

        if (inRect(mouseX, mouseY, leftPos + RR_X, topPos + RR_Y, RR_SIZE, RR_SIZE)) {
            g.renderComponentTooltip(font, List.of(
                    Component.literal("Round robin: " + (menu.isRoundRobin() ? "On" : "Off")),
                    Component.literal("Click to change").withStyle(ChatFormatting.GRAY)), mouseX, mouseY);
        } else if (hoveredSlot != null && hoveredSlot.index < IOPartMenu.FILTER_SLOTS && hoveredSlot.hasItem()
                && menu.getCarried().isEmpty()) {
            List<Component> tip = getTooltipFromItem(minecraft, hoveredSlot.getItem());
            if (keepInStock()) {
                tip.add(Component.literal("Right click to set the quantity to keep").withStyle(ChatFormatting.GRAY));
            }
            g.renderComponentTooltip(font, tip, mouseX, mouseY);
        } else {
            renderTooltip(g, mouseX, mouseY);
        }
    }

    @Override
    protected void renderLabels(GuiGraphics g, int mouseX, int mouseY) {
        g.drawString(font, title, titleLabelX, titleLabelY, TEXT_BRIGHT, false);
        g.drawString(font, playerInventoryTitle, inventoryLabelX, inventoryLabelY, TEXT_DIM, false);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Round robin toggles only on a left click; the server flips the state and the new value
        // reaches the screen through the menu.
        if (button == 0 && inRect(mouseX, mouseY, leftPos + RR_X, topPos + RR_Y, RR_SIZE, RR_SIZE)) {
            PacketDistributor.sendToServer(new IOPartToggleRoundRobinPacket());
            return true;
        }
        for (int i = 0; i < IOPartMenu.FILTER_SLOTS; i++) {
            Slot slot = menu.getSlot(i);
            // A click on any hovered filter slot returns true, even a middle click that does
            // nothing, so the vanilla slot logic never moves or consumes items in a filter.
            if (!isHovering(slot, mouseX, mouseY)) continue;
            ItemStack carried = menu.getCarried();
            // The quantity screen gets this screen as its parent and the filter index, so it can
            // return here after setting the amount.
            if (button == 1 && carried.isEmpty() && slot.hasItem() && keepInStock()) {
                if (minecraft != null) minecraft.setScreen(new FilterQuantityScreen(this, i, slot.getItem()));
            } else if (button == 0 || button == 1) {
                // Both the left and the right button set or clear the filter; copyWithCount(1)
                // sends a single item and leaves the carried stack unchanged.
                PacketDistributor.sendToServer(new IOPartSetSlotPacket(i,
                        carried.isEmpty() ? ItemStack.EMPTY : carried.copyWithCount(1)));
            }
            return true;
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    /** Exporter with a Keep In Stock upgrade installed: filters carry a quantity. */
    private boolean keepInStock() {
        // Importers never use quantities, so their upgrade slots are not scanned.
        if (!menu.isExporter()) return false;
        // Any one Keep In Stock upgrade in any upgrade slot is enough.
        for (int i = IOPartMenu.UPGRADE_START; i < IOPartMenu.INV_START; i++) {
            if (menu.getSlot(i).getItem().getItem() instanceof UpgradeItem u
                    && u.getUpgradeType() == UpgradeItem.Type.KEEP_IN_STOCK) return true;
        }
        return false;
    }

    private void drawSlotBg(GuiGraphics g, int sx, int sy, int inner) {
        g.fill(sx,      sy,      sx + 18, sy + 1,  SLOT_DK);
        g.fill(sx,      sy,      sx + 1,  sy + 18, SLOT_DK);
        g.fill(sx + 1,  sy + 1,  sx + 17, sy + 17, inner);
        g.fill(sx + 17, sy,      sx + 18, sy + 18, SLOT_LT);
        g.fill(sx,      sy + 17, sx + 18, sy + 18, SLOT_LT);
    }

    private static boolean inRect(double mx, double my, int x, int y, int w, int h) {
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }
}
