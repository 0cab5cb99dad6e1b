/*
 * Shows a small centred dialog over a dimmed window where the player types a keep-in-stock amount
 * for one exporter filter slot. The constructor keeps a one-item copy of the filter stack and
 * reads its current amount. init builds a digit-only box prefilled with that amount, plus the two
 * buttons. Confirm, from a button or a key, clamps the typed value to 1..9999 before sending, and
 * both paths hand the display back to the parent screen.
 */
package net.solvetro.greatstorage.client.gui;

import net.solvetro.greatstorage.cable.part.ExporterCablePart;
import net.solvetro.greatstorage.network.packet.IOPartSetSlotPacket;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.events.GuiEventListener;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Modal dialog for setting a Keep In Stock quantity on an Exporter Cable filter slot.
 *
 * <p>On confirm, sends an {@link IOPartSetSlotPacket} to the server with the item
 * and quantity. On cancel, nothing is sent.
 */
public class FilterQuantityScreen extends Screen {

    private static final int BOX_W       = 160;
    private static final int BOX_H       = 90;

    private static final int BG          = 0xFF282834;
    private static final int BORDER_LT   = 0xFF373746;
    private static final int BORDER_DK   = 0xFF1A1A24;

    /**
     * The screen restored on both confirm and cancel.
     */
    private final Screen parent;
    private final int filterSlot;
    private final ItemStack filterItem;
    private EditBox quantityBox;
    private final int currentKisQty;

    public FilterQuantityScreen(Screen parent, int filterSlot, ItemStack filterItem) {
        super(Component.translatable("gui.great_storage.filter_quantity.title"));
        this.parent           = parent;
        this.filterSlot        = filterSlot;
        // A one-item copy, so later changes to the caller's stack do not alter what is shown or
        // sent.
        this.filterItem        = filterItem.copyWithCount(1);
        // Read once here from the stack passed in; init uses it to prefill the box, so reopening
        // the dialog shows the stored amount.
        this.currentKisQty    = ExporterCablePart.getKeepInStockQuantity(filterItem);
    }

    // ── Init ──────────────────────────────────────────────────────────────────

    @Override
    protected void init() {
        // Centres the dialog. render recomputes the same origin, so both must change together if
        // the size or placement changes.
        int bx = (this.width  - BOX_W) / 2;
        int by = (this.height - BOX_H) / 2;

        this.quantityBox = new EditBox(this.font, bx + 50, by + 35,
                60, 16, Component.literal(""));
        // Six digits at most keeps the value at or below 999999, so parseInt in confirm cannot
        // overflow.
        this.quantityBox.setMaxLength(6);
        this.quantityBox.setBordered(true);
        // The empty string is allowed so the user can clear the field; confirm then treats it as
        // 1.
        this.quantityBox.setFilter(s -> s.isEmpty() || s.chars().allMatch(Character::isDigit));
        this.quantityBox.setValue(String.valueOf(currentKisQty));
        this.setInitialFocus(this.quantityBox);
        this.addRenderableWidget(quantityBox);

        this.addRenderableWidget(Button.builder(
                Component.translatable("gui.great_storage.filter_quantity.confirm"),
                b -> confirm()
        ).pos(bx + 10, by + 60).size(64, 18).build());

        this.addRenderableWidget(Button.builder(
                Component.literal("Cancel"),
                b -> cancel()
        ).pos(bx + 86, by + 60).size(64, 18).build());
    }

    // ── Actions ───────────────────────────────────────────────────────────────

    private void confirm() {
        // Worked cases: empty text fails to parse and stays 1, "0" is raised to 1, "50000" is cut
        // to 9999, and "250" is sent unchanged.
        int qty = 1;
        try {
            qty = Integer.parseInt(quantityBox.getValue());
        } catch (NumberFormatException ignored) {}
        if (qty < 1)    qty = 1;
        if (qty > 9999) qty = 9999;
        // A fresh single-item copy travels with the clamped quantity, so the server receives the
        // slot, the item and the amount together.
        PacketDistributor.sendToServer(
                new IOPartSetSlotPacket(filterSlot, filterItem.copyWithCount(1), qty));
        minecraft.setScreen(parent);
    }

    private void cancel() {
        minecraft.setScreen(parent);
    }

    // ── Input ─────────────────────────────────────────────────────────────────

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // These key codes are checked before the text box sees the key: 256 cancels, and 257 or
        // 335 confirm, even while the box is focused.
        if (keyCode == 256) { cancel(); return true; }
        if (keyCode == 257 || keyCode == 335) { confirm(); return true; }
        // Consumes every other key while the box has focus, so the base screen never acts on it.
        if (quantityBox.isFocused()) { quantityBox.keyPressed(keyCode, scanCode, modifiers); return true; }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Replaces the default background with a translucent dark overlay across the whole window.
        g.fill(0, 0, this.width, this.height, 0x88000000);
    }

    // ── Rendering ─────────────────────────────────────────────────────────────

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Draws the overlay and all widgets first. The panel below is painted over them, which is
        // why the box and buttons are rendered again afterwards.
        super.render(g, mouseX, mouseY, partialTick);

        int bx = (this.width  - BOX_W) / 2;
        int by = (this.height - BOX_H) / 2;

        // Panel background
        g.fill(bx, by, bx + BOX_W, by + BOX_H, BG);
        g.fill(bx,             by,             bx + BOX_W, by + 1,         BORDER_LT);
        g.fill(bx,             by,             bx + 1,     by + BOX_H,     BORDER_LT);
        g.fill(bx + BOX_W - 1, by,             bx + BOX_W, by + BOX_H,     BORDER_DK);
        g.fill(bx,             by + BOX_H - 1, bx + BOX_W, by + BOX_H,     BORDER_DK);

        // Item icon + item name
        g.renderItem(filterItem, bx + 8, by + 8);
        // The text starts to the right of the 16-pixel icon drawn at bx + 8.
        g.drawString(font, filterItem.getHoverName(), bx + 30, by + 12, 0xFFCCCCDD, false);

        // Label + text field
        g.drawString(font, Component.translatable("gui.great_storage.filter_quantity.label"),
                bx + 10, by + 38, 0xFFAAAAAA, false);
        quantityBox.render(g, mouseX, mouseY, partialTick);

        // Buttons
        for (GuiEventListener child : children())
            if (child instanceof Button btn)
                btn.render(g, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean isPauseScreen() { return false; }
}
