/*
 * Shows a security manager menu as a default-policy row of permission toggles, nine card rows with
 * a name and toggles, and the player inventory, all drawn with fills. Permission state is read
 * from the menu's client-side default policy and card entries on every draw. A click on a toggle
 * does not flip it locally; it sends a SecurityTogglePacket with the card slot (-1 for the default
 * policy), the permission index and the inverted current value. Drawing, click testing and
 * tooltips each recompute the same button geometry from these constants, so a layout change must
 * be made in all three.
 */
package net.solvetro.greatstorage.client.gui;

import java.util.List;

import net.solvetro.greatstorage.api.security.SecurityPermissions;
import net.solvetro.greatstorage.block.entity.SecurityManagerBlockEntity;
import net.solvetro.greatstorage.network.packet.SecurityTogglePacket;
import net.solvetro.greatstorage.world.inventory.SecurityManagerMenu;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.neoforged.neoforge.network.PacketDistributor;

public class SecurityManagerScreen extends AbstractContainerScreen<SecurityManagerMenu> {

    private static final int BG         = 0xFF282834;
    private static final int BORDER_LT  = 0xFF373746;
    private static final int BORDER_DK  = 0xFF1A1A24;
    private static final int SLOT_BG    = 0xFF191923;
    private static final int SLOT_LT    = 0xFF303040;
    private static final int SLOT_DK    = 0xFF111118;

    private static final int BTN_ON     = 0xFF338833;
    private static final int BTN_OFF    = 0xFF883333;
    private static final int BTN_HOVER  = 0xFF444455;

    /**
     * Both dimensions exceed the vanilla 176-wide panel, so the constructor sets them explicitly.
     */
    private static final int GUI_W = 220;
    private static final int GUI_H = 319;

    private static final int DEFAULT_Y = 28;

    private static final int LIST_X = 6;
    private static final int LIST_Y = 58;
    private static final int LIST_W = 208;
    private static final int ROW_H  = 18;
    /**
     * Nine rows of 18 pixels run from y 58 to 220, just above the separator at 221.
     */
    private static final int CARD_SLOTS = 9;

    private static final int BTN_SIZE = 12;
    private static final int BTN_GAP  = 2;

    /**
     * The name column starts after the 18-pixel card well plus 2. The buttons start at 6 + 20 + 48
     * + 4 = 78.
     */
    private static final int NAME_X   = LIST_X + 20;
    private static final int NAME_W   = 48;
    private static final int BTN_ROW_X = NAME_X + NAME_W + 4;

    /**
     * The index into these two arrays is the permission index passed to perms.get and to the
     * packet. Tooltips are indexed up to PERM_LABELS.length, so both arrays need the same order
     * and length.
     */
    private static final String[] PERM_LABELS = {"R", "W", "I", "F", "C", "S", "B", "Sc"};
    private static final String[] PERM_TOOLTIPS = {
        "gui.great_storage.security.read",
        "gui.great_storage.security.write",
        "gui.great_storage.security.items",
        "gui.great_storage.security.fluids",
        "gui.great_storage.security.chemicals",
        "gui.great_storage.security.source",
        "gui.great_storage.security.blocks",
        "gui.great_storage.security.security"
    };

    public SecurityManagerScreen(SecurityManagerMenu menu, Inventory playerInv, Component title) {
        super(menu, playerInv, title);
        this.imageWidth = GUI_W;
        this.imageHeight = GUI_H;
        // Places the inventory label between the separator at 221 and the slots at 236.
        this.inventoryLabelY = 225;
    }

    @Override
    protected void renderLabels(GuiGraphics g, int mouseX, int mouseY) {
        g.drawString(font, this.title, titleLabelX, titleLabelY, 0xFFCCCCDD, false);
        g.drawString(font, this.playerInventoryTitle, inventoryLabelX, inventoryLabelY, 0xFFAAAAAA, false);
    }

    @Override
    protected void renderBg(GuiGraphics g, float partialTick, int mouseX, int mouseY) {
        int x = this.leftPos, y = this.topPos;
        g.fill(x, y, x + GUI_W, y + GUI_H, BG);

        g.fill(x, y, x + GUI_W, y + 1, BORDER_LT);
        g.fill(x, y, x + 1, y + GUI_H, BORDER_LT);
        g.fill(x + GUI_W - 1, y, x + GUI_W, y + GUI_H, BORDER_DK);
        g.fill(x, y + GUI_H - 1, x + GUI_W, y + GUI_H, BORDER_DK);

        g.drawString(font, Component.translatable("gui.great_storage.security.default_policy"),
                x + LIST_X, y + DEFAULT_Y - 10, 0xFF8888AA, false);
        SecurityPermissions defPolicy = menu.getClientDefaultPolicy();
        // A card slot of -1 marks the default-policy row; mouseClicked sends that same value in
        // the toggle packet.
        renderPermissionRow(g, x + LIST_X, y + DEFAULT_Y, defPolicy, -1, mouseX, mouseY);

        // The separator lies 4 pixels below the default buttons: 28 + 12 + 4 = 44.
        int sepY = y + DEFAULT_Y + BTN_SIZE + 4;
        g.fill(x + 4, sepY, x + GUI_W - 4, sepY + 1, BORDER_DK);
        g.fill(x + 4, sepY + 1, x + GUI_W - 4, sepY + 2, BORDER_LT);

        List<SecurityManagerBlockEntity.CardEntry> entries = menu.getClientCardEntries();

        int listTop = y + LIST_Y;

        // The backdrop covers all nine rows even when they are empty, and odd rows get a lighter
        // stripe.
        g.fill(x + LIST_X, listTop, x + LIST_X + LIST_W, listTop + CARD_SLOTS * ROW_H, 0xFF1E1E28);

        for (int i = 0; i < CARD_SLOTS; i++) {
            int rowY = listTop + i * ROW_H;

            if (i % 2 == 1) {
                g.fill(x + LIST_X, rowY, x + LIST_X + LIST_W, rowY + ROW_H, 0xFF222230);
            }

            drawSlotBg(g, x + LIST_X, rowY);

            // Entries are matched by slot number, not list position, so the list may be unordered
            // or sparse. A row without an entry shows only its well.
            var entry = findEntryForSlot(entries, i);
            if (entry != null) {
                String name = entry.name();
                // An overlong name is cut to 44 pixels and then gets "..", keeping it near the
                // 48-pixel column.
                if (font.width(name) > NAME_W) {
                    name = font.plainSubstrByWidth(name, NAME_W - 4) + "..";
                }
                g.drawString(font, name, x + NAME_X, rowY + 5, 0xFFDDDDDD, false);
                // An offset of 3 centres the 12-pixel buttons in the 18-pixel row.
                renderPermissionRow(g, x + BTN_ROW_X, rowY + 3, entry.permissions(), entry.slot(), mouseX, mouseY);
            }
        }

        // 236 - 15 = 221, so this separator sits 15 pixels above the inventory slots.
        int sep2Y = y + 236 - 15;
        g.fill(x + 6 + 1, sep2Y, x + GUI_W - 6 - 1, sep2Y + 1, BORDER_DK);
        g.fill(x + 6 + 1, sep2Y + 1, x + GUI_W - 6 - 1, sep2Y + 2, BORDER_LT);

        // An offset of 6 + 23 = 29 centres the 162-pixel grid in the 220 width. The hotbar at 294
        // leaves a 4-pixel gap after 290 and ends at 312, inside the 319 height.
        for (int row = 0; row < 3; row++)
            for (int col = 0; col < 9; col++)
                drawSlotBg(g, x + 6 + 23 + col * 18, y + 236 + row * 18);
        for (int col = 0; col < 9; col++)
            drawSlotBg(g, x + 6 + 23 + col * 18, y + 236 + 58);
    }

    /**
     * Returns the first entry with a matching slot, or null when none matches.
     */
    private static net.solvetro.greatstorage.block.entity.SecurityManagerBlockEntity.CardEntry findEntryForSlot(
            List<net.solvetro.greatstorage.block.entity.SecurityManagerBlockEntity.CardEntry> entries, int slot) {
        for (var e : entries) {
            if (e.slot() == slot) return e;
        }
        return null;
    }

    private void renderPermissionRow(GuiGraphics g, int bx, int by, SecurityPermissions perms, int cardSlot, int mouseX, int mouseY) {
        for (int p = 0; p < PERM_LABELS.length; p++) {
            // The pitch is 14, so eight buttons span 110 pixels; card rows reach 188, inside the
            // list's right edge at 214.
            int btnX = bx + p * (BTN_SIZE + BTN_GAP);
            boolean on = perms.get(p);
            // This is the same hit test used by checkPermissionRowClick and renderPermRowTooltip.
            boolean hovered = mouseX >= btnX && mouseX < btnX + BTN_SIZE && mouseY >= by && mouseY < by + BTN_SIZE;

            int color = on ? BTN_ON : BTN_OFF;
            // Averages each channel with the hover grey. For example, BTN_ON 33/88/33 gives
            // 3B/66/44.
            if (hovered) color = blendColor(color, BTN_HOVER);

            g.fill(btnX, by, btnX + BTN_SIZE, by + BTN_SIZE, color);
            g.fill(btnX, by, btnX + BTN_SIZE, by + 1, BORDER_LT);
            g.fill(btnX, by, btnX + 1, by + BTN_SIZE, BORDER_LT);
            g.fill(btnX + BTN_SIZE - 1, by, btnX + BTN_SIZE, by + BTN_SIZE, BORDER_DK);
            g.fill(btnX, by + BTN_SIZE - 1, btnX + BTN_SIZE, by + BTN_SIZE, BORDER_DK);

            String label = PERM_LABELS[p];
            int tw = font.width(label);
            g.drawString(font, label, btnX + (BTN_SIZE - tw) / 2, by + 2, 0xFFFFFFFF, false);
        }
    }

    /**
     * The result is always fully opaque; the inputs' alpha bytes are ignored.
     */
    private static int blendColor(int a, int b) {
        int ra = (a >> 16) & 0xFF, ga = (a >> 8) & 0xFF, ba = a & 0xFF;
        int rb = (b >> 16) & 0xFF, gb = (b >> 8) & 0xFF, bb = b & 0xFF;
        return 0xFF000000 | ((ra + rb) / 2 << 16) | ((ga + gb) / 2 << 8) | ((ba + bb) / 2);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        int x = this.leftPos, y = this.topPos;

        SecurityPermissions defPolicy = menu.getClientDefaultPolicy();
        // The default row is tested first. A hit returns true so the superclass does not also
        // treat the click as a slot click.
        int btnIdx = checkPermissionRowClick(x + LIST_X, y + DEFAULT_Y, defPolicy, -1, mouseX, mouseY);
        if (btnIdx >= 0) return true;

        List<SecurityManagerBlockEntity.CardEntry> entries = menu.getClientCardEntries();
        int listTop = y + LIST_Y;
        for (int i = 0; i < CARD_SLOTS; i++) {
            var entry = findEntryForSlot(entries, i);
            if (entry != null) {
                int rowY = listTop + i * ROW_H;
                // Only rows that have an entry can be clicked, matching what is drawn.
                int result = checkPermissionRowClick(x + BTN_ROW_X, rowY + 3, entry.permissions(), entry.slot(), mouseX, mouseY);
                if (result >= 0) return true;
            }
        }

        // Clicks that miss every button fall through to the normal slot handling.
        return super.mouseClicked(mouseX, mouseY, button);
    }

    private int checkPermissionRowClick(int bx, int by, SecurityPermissions perms, int cardSlot, double mouseX, double mouseY) {
        for (int p = 0; p < PERM_LABELS.length; p++) {
            int btnX = bx + p * (BTN_SIZE + BTN_GAP);
            if (mouseX >= btnX && mouseX < btnX + BTN_SIZE && mouseY >= by && mouseY < by + BTN_SIZE) {
                // The packet carries the absolute desired value, computed from the client copy,
                // rather than a request to flip the permission.
                boolean newValue = !perms.get(p);
                PacketDistributor.sendToServer(
                        new SecurityTogglePacket(cardSlot, p, newValue));
                return p;
            }
        }
        return -1;
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        // The superclass draws the background, buttons included, and then the slot tooltip is
        // drawn before the permission tooltips.
        super.render(graphics, mouseX, mouseY, partialTick);
        this.renderTooltip(graphics, mouseX, mouseY);

        renderPermRowTooltip(graphics, leftPos + LIST_X, topPos + DEFAULT_Y, mouseX, mouseY);

        List<SecurityManagerBlockEntity.CardEntry> entries = menu.getClientCardEntries();
        int listTop = topPos + LIST_Y;
        for (int i = 0; i < CARD_SLOTS; i++) {
            var entry = findEntryForSlot(entries, i);
            if (entry != null) {
                int rowY = listTop + i * ROW_H;
                renderPermRowTooltip(graphics, leftPos + BTN_ROW_X, rowY + 3, mouseX, mouseY);
            }
        }
    }

    private void renderPermRowTooltip(GuiGraphics g, int bx, int by, int mouseX, int mouseY) {
        for (int p = 0; p < PERM_LABELS.length; p++) {
            int btnX = bx + p * (BTN_SIZE + BTN_GAP);
            if (mouseX >= btnX && mouseX < btnX + BTN_SIZE && mouseY >= by && mouseY < by + BTN_SIZE) {
                g.renderTooltip(font, Component.translatable(PERM_TOOLTIPS[p]), mouseX, mouseY);
                // Buttons do not overlap, so the first match is the only one.
                break;
            }
        }
    }

    /**
     * Draws the same inset well as in the synthesizer screen.
     */
    private void drawSlotBg(GuiGraphics g, int sx, int sy) {
        g.fill(sx, sy, sx + 18, sy + 1, SLOT_DK);
        g.fill(sx, sy, sx + 1, sy + 18, SLOT_DK);
        g.fill(sx + 1, sy + 1, sx + 17, sy + 17, SLOT_BG);
        g.fill(sx + 17, sy, sx + 18, sy + 18, SLOT_LT);
        g.fill(sx, sy + 17, sx + 18, sy + 18, SLOT_LT);
    }
}
