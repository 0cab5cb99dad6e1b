/*
 * Shows a modal preview of a crafting plan received from the server and lets the player either
 * confirm it or go back and change the amount. The constructor takes the requested count, the max
 * craftable count, the plan entries and the feasibility flag from the response packet. render
 * draws everything by hand each frame: a dimmed overlay, a centred panel, a header, and a
 * scrollable table of ingredients with available, to-craft and missing counts. Confirming sends a
 * ConfirmCraftPacket and returns to the parent screen, while Back reopens a CraftAmountScreen for
 * the same item.
 */
package net.solvetro.greatstorage.client.gui;

import java.util.List;

import net.solvetro.greatstorage.api.crafting.CraftPlan;
import net.solvetro.greatstorage.api.crafting.CraftPlanEntry;
import net.solvetro.greatstorage.compat.mekanism.MekanismPhantomRenderer;
import net.solvetro.greatstorage.item.FilterPhantomItem;
import net.solvetro.greatstorage.network.packet.ConfirmCraftPacket;
import net.solvetro.greatstorage.network.packet.CraftPlanResponsePacket;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemStack;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.client.extensions.common.IClientFluidTypeExtensions;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Craft confirmation / plan preview screen.
 * Shows the item to craft, amount, feasibility, max craftable, and a table of
 * required ingredients with available vs to-craft quantities.
 * "Back" returns to {@link CraftAmountScreen}; "Start Craft" sends
 * {@link ConfirmCraftPacket} and closes.
 */
public class CraftConfirmScreen extends Screen {

    /**
     * Panel size in pixels; init and render both centre it with (width - BOX_W) / 2 and (height -
     * BOX_H) / 2, so buttons and drawing line up only while both use these same values.
     */
    private static final int BOX_W = 240;
    private static final int BOX_H = 210;
    /**
     * Six 20-pixel rows give a 120-pixel list area, and the scroll bar spans exactly that height.
     */
    private static final int ROW_H = 20;
    private static final int VISIBLE_ROWS = 6;
    private static final int TABLE_Y_OFFSET = 42;

    private final Screen parent;
    private final ItemStack itemToCraft;
    private final CraftPlanResponsePacket response;
    private final List<CraftPlanEntry> entries;
    private final boolean feasible;
    private final long maxCraftable;
    private final long requestedCount;

    /**
     * Index of the first entry shown; kept within 0..entries.size() - VISIBLE_ROWS by render and
     * mouseScrolled.
     */
    private int scrollOffset = 0;

    public CraftConfirmScreen(Screen parent, ItemStack itemToCraft, CraftPlanResponsePacket response) {
        super(Component.translatable("gui.great_storage.craft_confirm.title"));
        this.parent = parent;
        this.itemToCraft = itemToCraft;
        this.response = response;
        this.requestedCount = response.requestedCount();
        this.maxCraftable = response.maxCraftable();

        // A missing plan becomes an empty table marked infeasible, so the Start button is disabled
        // and Enter does nothing.
        CraftPlan plan = response.plan();
        if (plan != null) {
            this.entries = plan.entries();
            this.feasible = plan.feasible();
        } else {
            this.entries = List.of();
            this.feasible = false;
        }
    }

    @Override
    protected void init() {
        int bx = (this.width - BOX_W) / 2;
        int by = (this.height - BOX_H) / 2;

        // Buttons sit 26 pixels above the panel's bottom edge, so the 20-pixel-high buttons leave
        // a 6-pixel margin below them.
        int footerY = by + BOX_H - 26;

        // Back button
        this.addRenderableWidget(Button.builder(
                Component.translatable("gui.great_storage.craft_confirm.back"),
                b -> onBack()
        ).pos(bx + 8, footerY).size(60, 20).build());

        // Start Craft button – disabled when plan is infeasible
        Button startBtn = Button.builder(
                Component.translatable("gui.great_storage.craft_confirm.start"),
                b -> onStartCraft()
        ).pos(bx + BOX_W - 68, footerY).size(60, 20).build();
        // Feasibility is fixed when the screen is built, so the button state never changes while
        // the screen is open.
        startBtn.active = feasible;
        this.addRenderableWidget(startBtn);
    }

    /**
     * render calls super.render last to draw the buttons, and Screen.render would otherwise paint
     * its default background over the hand-drawn panel first.
     */
    @Override
    public void renderBackground(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // No background render - only the dark overlay is drawn in render()
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // Dark overlay
        g.fill(0, 0, this.width, this.height, 0x80000000);

        int bx = (this.width - BOX_W) / 2;
        int by = (this.height - BOX_H) / 2;

        // Outer border + panel
        g.fill(bx - 1, by - 1, bx + BOX_W + 1, by + BOX_H + 1, 0xFF555555);
        g.fill(bx, by, bx + BOX_W, by + BOX_H, 0xFFC6C6C6);

        // Header area – item icon and count
        g.renderItem(itemToCraft, bx + 6, by + 5);
        // The translation receives two arguments: the requested count first, then the item's
        // display name.
        String header = Component.translatable("gui.great_storage.craft_confirm.header",
                requestedCount, itemToCraft.getHoverName().getString()).getString();
        g.drawString(font, header, bx + 26, by + 9, 0x404040, false);

        // Max craftable info
        String maxInfo = Component.translatable("gui.great_storage.craft_confirm.max",
                maxCraftable).getString();
        g.drawString(font, maxInfo, bx + 6, by + 26, 0x606060, false);

        // Missing indicator
        if (!feasible) {
            // Drawn on the same line as the max-craftable text, starting 120 pixels in so the two
            // do not overlap.
            g.drawString(font, Component.translatable("gui.great_storage.craft_confirm.missing_items"),
                    bx + 120, by + 26, 0xCC3333, false);
        }

        // ---- Table header ----
        int tableX = bx + 6;
        int tableY = by + TABLE_Y_OFFSET;
        int tableW = BOX_W - 12;

        // Header row background
        g.fill(tableX, tableY, tableX + tableW, tableY + 14, 0xFF999999);

        // Column positions
        int colItem = tableX + 2;
        // Column x positions are offsets from the panel's left edge rather than from the table's
        // edge, which is itself 6 pixels in.
        int colAvail = bx + 110;
        int colCraft = bx + 152;
        int colMissing = bx + 198;

        g.drawString(font, Component.translatable("gui.great_storage.craft_confirm.col_item"),
                colItem, tableY + 3, 0xFFFFFF, false);
        g.drawString(font, Component.translatable("gui.great_storage.craft_confirm.col_available"),
                colAvail, tableY + 3, 0xFFFFFF, false);
        g.drawString(font, Component.translatable("gui.great_storage.craft_confirm.col_craft"),
                colCraft, tableY + 3, 0xFFFFFF, false);
        g.drawString(font, Component.translatable("gui.great_storage.craft_confirm.col_missing"),
                colMissing, tableY + 3, 0xFFFFFF, false);

        // ---- Table rows ----
        int rowY = tableY + 16;
        // The offset is re-clamped every frame so it can never point past the end of the list, for
        // example after an entry count smaller than the last scroll position.
        int maxScroll = Math.max(0, entries.size() - VISIBLE_ROWS);
        scrollOffset = Math.min(scrollOffset, maxScroll);

        // Stops at VISIBLE_ROWS or at the end of the list, whichever comes first, so a short plan
        // draws fewer rows.
        for (int i = 0; i < VISIBLE_ROWS && (i + scrollOffset) < entries.size(); i++) {
            CraftPlanEntry entry = entries.get(i + scrollOffset);
            int ry = rowY + i * ROW_H;

            // Alternating row background
            int rowBg = (i % 2 == 0) ? 0x20000000 : 0x10000000;
            g.fill(tableX, ry, tableX + tableW, ry + ROW_H, rowBg);

            // Item icon (or phantom icon)
            ItemStack entryStack = entry.item();
            // Phantom entries that stand for fluids or chemicals get a texture or a colour swatch
            // instead of the item model.
            if (FilterPhantomItem.isFluidPhantom(entryStack)) {
                renderFluidIcon(g, FilterPhantomItem.getFluid(entryStack), tableX + 1, ry + 2);
            } else if (FilterPhantomItem.isChemicalPhantom(entryStack)) {
                renderChemicalIcon(g, entryStack, tableX + 1, ry + 2);
            } else {
                g.renderItem(entryStack, tableX + 1, ry + 2);
            }

            // Item name
            String itemName;
            // A fluid without a readable stack shows "?". A chemical phantom shows its Mekanism
            // name only when that mod is loaded, and otherwise falls through to the item's own
            // hover name.
            if (FilterPhantomItem.isFluidPhantom(entryStack)) {
                FluidStack fluid = FilterPhantomItem.getFluid(entryStack);
                itemName = fluid != null ? fluid.getHoverName().getString() : "?";
            } else if (FilterPhantomItem.isChemicalPhantom(entryStack) && ModList.get().isLoaded("mekanism")) {
                itemName = MekanismPhantomRenderer.getChemicalName(entryStack);
            } else {
                itemName = entryStack.getHoverName().getString();
            }
            // The width budget is (bx+110) - (bx+8) - 20 = 82 pixels. Longer names are cut to 76
            // pixels, leaving room for the ellipsis character.
            int maxNameW = colAvail - colItem - 20;
            if (font.width(itemName) > maxNameW) {
                itemName = font.plainSubstrByWidth(itemName, maxNameW - 6) + "\u2026";
            }
            g.drawString(font, itemName, colItem + 18, ry + 6, 0x404040, false);

            // Available
            long avail = entry.available();
            // Each count is coloured only when positive: green for available, blue for to-craft
            // and red for missing. Zero is drawn grey.
            g.drawString(font, String.valueOf(avail), colAvail, ry + 6,
                    avail > 0 ? 0x338833 : 0x666666, false);

            // To craft
            long craft = entry.toCraft();
            g.drawString(font, String.valueOf(craft), colCraft, ry + 6,
                    craft > 0 ? 0x3366CC : 0x666666, false);

            // Missing
            long miss = entry.missing();
            g.drawString(font, String.valueOf(miss), colMissing, ry + 6,
                    miss > 0 ? 0xCC3333 : 0x666666, false);
        }

        // Scroll indicator
        if (entries.size() > VISIBLE_ROWS) {
            int scrollAreaH = ROW_H * VISIBLE_ROWS;
            // The thumb is sized to the visible fraction, with a minimum of 10 pixels. For 10
            // entries, thumbH = 120*6/10 = 72 and maxScroll = 4, so at offset 2 the thumb sits at
            // rowY + 48*2/4 = rowY + 24. maxScroll is at least 1 inside this branch.
            int thumbH = Math.max(10, scrollAreaH * VISIBLE_ROWS / entries.size());
            int thumbY = rowY + (scrollAreaH - thumbH) * scrollOffset / maxScroll;
            int scrollX = bx + BOX_W - 10;
            g.fill(scrollX, rowY, scrollX + 4, rowY + scrollAreaH, 0x40000000);
            g.fill(scrollX, thumbY, scrollX + 4, thumbY + thumbH, 0xAA666666);
        }

        // Called last so the buttons draw on top of the panel.
        super.render(g, mouseX, mouseY, partialTick);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        // Scrolling up gives a positive scrollY and lowers the offset, with the wheel delta cast
        // to whole rows. When every entry fits, the event passes to the superclass.
        if (entries.size() > VISIBLE_ROWS) {
            scrollOffset = Math.max(0, Math.min(
                    scrollOffset - (int) scrollY,
                    entries.size() - VISIBLE_ROWS));
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    // ---- Actions ----

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        // Enter
        if (keyCode == 257 || keyCode == 335) {
            // Enter, including the keypad Enter, is consumed even when the plan is infeasible. It
            // starts the craft only when it is feasible.
            if (feasible) {
                onStartCraft();
            }
            return true;
        }
        // Escape -> back
        if (keyCode == 256) {
            // Escape is handled here so it goes back to the amount screen instead of reaching the
            // default close handling.
            onBack();
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    /** Back to the CraftAmountScreen. */
    private void onBack() {
        if (this.minecraft != null) {
            // The new amount screen gets the same parent, so backing out of it still ends at the
            // screen that opened this flow.
            this.minecraft.setScreen(new CraftAmountScreen(parent, itemToCraft));
        }
    }

    /** Confirm the craft and close. */
    private void onStartCraft() {
        // Sends a copy of the stack together with the count the plan was computed for.
        PacketDistributor.sendToServer(
                new ConfirmCraftPacket(itemToCraft.copy(), requestedCount));
        if (this.minecraft != null) {
            this.minecraft.setScreen(parent);
        }
    }

    @Override
    public void onClose() {
        // Closing returns to the parent screen instead of closing all screens.
        if (this.minecraft != null) {
            this.minecraft.setScreen(parent);
        }
    }

    @Override
    public boolean isPauseScreen() {
        // Keeps a single-player game running while the preview is open.
        return false;
    }

    // ---- Rendering helpers ----

    private void renderFluidIcon(GuiGraphics g, FluidStack fluid, int x, int y) {
        // A missing fluid or a missing still texture leaves the icon cell empty.
        if (fluid == null) return;
        var ext = IClientFluidTypeExtensions.of(fluid.getFluid());
        ResourceLocation still = ext.getStillTexture(fluid);
        if (still == null) return;
        int tint = ext.getTintColor(fluid);
        // Unpacks the packed tint's red, green and blue bytes into 0..1 floats. Alpha is fixed at
        // 1.0 in the blit call.
        float r = ((tint >> 16) & 0xFF) / 255f;
        float gr = ((tint >> 8) & 0xFF) / 255f;
        float b = (tint & 0xFF) / 255f;
        // Fluid still textures are looked up as sprites in the block atlas.
        TextureAtlasSprite sprite = minecraft.getTextureAtlas(InventoryMenu.BLOCK_ATLAS).apply(still);
        g.blit(x, y, 0, 16, 16, sprite, r, gr, b, 1.0f);
    }

    private void renderChemicalIcon(GuiGraphics g, ItemStack phantomStack, int x, int y) {
        if (ModList.get().isLoaded("mekanism")) {
            int tint = MekanismPhantomRenderer.getChemicalTint(phantomStack);
            // Draws a flat 16x16 swatch in the chemical's tint, with the alpha byte forced to 0xFF
            // so the colour is opaque. Nothing is drawn when Mekanism is absent.
            g.fill(x, y, x + 16, y + 16, tint | 0xFF000000);
        }
    }
}
