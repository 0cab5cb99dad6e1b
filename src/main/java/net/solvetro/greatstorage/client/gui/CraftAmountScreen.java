/*
 * Modal dialog over a parent screen for choosing how many of an item to craft. The amount can be
 * typed as a number or an arithmetic expression, or nudged with the ± buttons. Next or Enter sends
 * a CraftPlanRequestPacket with the evaluated count. The server's reply comes back through
 * receiveCraftPlan. The awaitingMax flag decides whether that reply fills in the maximum craftable
 * count or opens CraftConfirmScreen. Cancel and Escape return to the parent screen.
 */
package net.solvetro.greatstorage.client.gui;

import net.solvetro.greatstorage.crafting.ExpressionEvaluator;
import net.solvetro.greatstorage.network.packet.CraftPlanRequestPacket;
import net.solvetro.greatstorage.network.packet.CraftPlanResponsePacket;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.PacketDistributor;

public class CraftAmountScreen extends Screen implements CraftPlanResponsePacket.ICraftPlanReceiver {

    private static final int BOX_W = 176;
    private static final int BOX_H = 134;

    private final Screen parent;
    private final ItemStack itemToCraft;
    private EditBox countBox;
    /**
     * Set by requestMax and cleared on the reply; onNext also clears it, so a reply after Next is
     * treated as a plan, not as a max.
     */
    private boolean awaitingMax = false;

    public CraftAmountScreen(Screen parent, ItemStack itemToCraft) {
        super(Component.translatable("gui.great_storage.craft_amount.title"));
        this.parent = parent;
        this.itemToCraft = itemToCraft;
    }

    @Override
    protected void init() {
        int bx = (this.width - BOX_W) / 2;
        int by = (this.height - BOX_H) / 2;

        int btnW = 40;
        int gap = 4;
        // 3 * 40 + 2 * 4 = 128 px per button row, so rows start (176 - 128) / 2 = 24 px into the
        // box.
        int totalBtnW = btnW * 3 + gap * 2;
        int btnStartX = bx + (BOX_W - totalBtnW) / 2;

        // Row 2: +1, +10, +64
        int incY = by + 24;
        addRenderableWidget(Button.builder(Component.literal("+1"), b -> adjustCount(1))
                .pos(btnStartX, incY).size(btnW, 16).build());

        addRenderableWidget(Button.builder(Component.literal("+10"), b -> adjustCount(10))
                .pos(btnStartX + btnW + gap, incY).size(btnW, 16).build());

        addRenderableWidget(Button.builder(Component.literal("+64"), b -> adjustCount(64))
                .pos(btnStartX + (btnW + gap) * 2, incY).size(btnW, 16).build());

        // Row 3: Amount label + EditBox fills rest
        int editY = by + 46;
        int labelW = font.width(Component.translatable("gui.great_storage.craft_amount.amount")) + 4;
        int editX = bx + 6 + labelW;
        // Keeps the box inside the button rows' span; e.g. a label 40 px wide gives labelW 44 and
        // editW 128 - 44 + 4 = 88.
        int editW = totalBtnW - labelW + 4;
        countBox = new EditBox(font, editX, editY, editW, 14, Component.literal(""));
        countBox.setMaxLength(20);
        countBox.setBordered(true);
        countBox.setValue("1");
        // Edits that would add anything other than digits, + - * /, parentheses or spaces are
        // rejected.
        countBox.setFilter(s -> s.isEmpty() || s.matches("[0-9+\\-*/() ]*"));
        addRenderableWidget(countBox);

        // Row 4: -1, -10, -64
        int decY = by + 68;
        addRenderableWidget(Button.builder(Component.literal("-1"), b -> adjustCount(-1))
                .pos(btnStartX, decY).size(btnW, 16).build());

        addRenderableWidget(Button.builder(Component.literal("-10"), b -> adjustCount(-10))
                .pos(btnStartX + btnW + gap, decY).size(btnW, 16).build());

        addRenderableWidget(Button.builder(Component.literal("-64"), b -> adjustCount(-64))
                .pos(btnStartX + (btnW + gap) * 2, decY).size(btnW, 16).build());

        // Row 5: Max, Cancel, Next
        int row4Y = by + 94;
        int actionBtnW = 50;
        addRenderableWidget(Button.builder(Component.translatable("gui.great_storage.craft_amount.max"), b -> requestMax())
                .pos(bx + 6, row4Y).size(actionBtnW, 18).build());

        addRenderableWidget(Button.builder(Component.translatable("gui.cancel"), b -> onClose())
                .pos(bx + (BOX_W - actionBtnW) / 2, row4Y).size(actionBtnW, 18).build());

        addRenderableWidget(Button.builder(Component.translatable("gui.great_storage.craft_amount.next"), b -> onNext())
                .pos(bx + BOX_W - actionBtnW - 6, row4Y).size(actionBtnW, 18).build());

        this.setInitialFocus(countBox);
        // Sets the selection anchor to the start, so the default "1" is selected and the first
        // keystroke replaces it.
        countBox.setHighlightPos(0);
    }

    /**
     * Left empty because super.render is called after the dialog is painted and would otherwise
     * draw the default background over it.
     */
    @Override
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partialTick) {}

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Dim
        g.fill(0, 0, this.width, this.height, 0x80000000);

        int bx = (this.width - BOX_W) / 2;
        int by = (this.height - BOX_H) / 2;

        // Border outline
        g.fill(bx - 1, by - 1, bx + BOX_W + 1, by + BOX_H + 1, 0xFF555555);
        // Main dialog background
        g.fill(bx, by, bx + BOX_W, by + BOX_H, 0xFFC6C6C6);

        // Item icon + name
        g.renderItem(itemToCraft, bx + 6, by + 4);

        String name = itemToCraft.getHoverName().getString();
        // Names wider than 144 px are cut to 138 px and given an ellipsis.
        if (font.width(name) > 144) {
            name = font.plainSubstrByWidth(name, 138) + "\u2026";
        }
        g.drawString(font, name, bx + 26, by + 8, 0x404040, false);

        // "Amount" label
        int editY = by + 46;
        g.drawString(font, Component.translatable("gui.great_storage.craft_amount.amount"), bx + 6, editY + 3, 0x404040, false);

        super.render(g, mouseX, mouseY, partialTick);

        // Tooltip for expression results
        long evaluated = evaluateInput();
        String text = countBox.getValue().trim();
        // Also true for a plain number, so typing 5 shows "= 5" on hover.
        boolean isExpression = !text.isEmpty() && evaluated > 0;
        if (isExpression && mouseX >= countBox.getX() && mouseX <= countBox.getX() + countBox.getWidth()
                && mouseY >= countBox.getY() && mouseY <= countBox.getY() + countBox.getHeight()) {
            g.renderTooltip(font, Component.literal("= " + evaluated), mouseX, mouseY);
        }
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // Enter and Escape are handled before the edit box sees them.
        if (keyCode == 257 || keyCode == 335) { // Enter
            onNext();
            return true;
        }
        if (keyCode == 256) { // Escape
            this.onClose();
            return true;
        }
        if (countBox.keyPressed(keyCode, scanCode, modifiers)) {
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        if (countBox.charTyped(codePoint, modifiers)) {
            return true;
        }
        return super.charTyped(codePoint, modifiers);
    }

    /**
     * Evaluate the countBox value: try plain long first, then expression evaluator.
     */
    private long evaluateInput() {
        String text = countBox.getValue().trim();
        if (text.isEmpty()) return 0;
        try {
            return Long.parseLong(text);
        } catch (NumberFormatException e) {
            return ExpressionEvaluator.evaluate(text);
        }
    }

    private void adjustCount(long delta) {
        long current = evaluateInput();
        // Negative results count as 0, and the new value never drops below 1, e.g. 3 with -10
        // gives max(1, -7) = 1.
        if (current < 0) current = 0;
        long next = Math.max(1, current + delta);
        countBox.setValue(String.valueOf(next));
    }

    private void requestMax() {
        awaitingMax = true;
        // Asks for a plan with count 1 only to learn maxCraftable from the reply.
        PacketDistributor.sendToServer(new CraftPlanRequestPacket(itemToCraft.copy(), 1));
    }

    private void onNext() {
        long count = evaluateInput();
        // An empty or non-positive amount falls back to 1.
        if (count <= 0) count = 1;
        awaitingMax = false;
        PacketDistributor.sendToServer(new CraftPlanRequestPacket(itemToCraft.copy(), count));
    }

    @Override
    public void receiveCraftPlan(CraftPlanResponsePacket packet) {
        if (awaitingMax) {
            awaitingMax = false;
            long max = packet.maxCraftable();
            // A max of 0 or less leaves the typed amount unchanged, and the dialog stays open
            // either way.
            if (max > 0) {
                countBox.setValue(String.valueOf(max));
            }
            return;
        }
        if (minecraft != null) {
            // Hands the parent on, so the confirm screen can return there instead of here.
            minecraft.setScreen(new CraftConfirmScreen(parent, itemToCraft, packet));
        }
    }

    @Override
    public void onClose() {
        if (minecraft != null) {
            // Goes back to the parent screen rather than closing every screen.
            minecraft.setScreen(parent);
        }
    }

    @Override
    public boolean isPauseScreen() {
        // Keeps the game running while the dialog is open.
        return false;
    }
}
