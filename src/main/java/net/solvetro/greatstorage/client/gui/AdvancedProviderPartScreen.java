/*
 * Shows a provider part's pattern slots and player inventory, in a size the menu chooses by tier.
 * All background drawing goes to the shared PatternProviderScreen.renderProviderBg, and the label
 * colours also come from that class.
 */
package net.solvetro.greatstorage.client.gui;

import net.solvetro.greatstorage.world.inventory.AdvancedProviderPartMenu;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

/** Advanced / Enhanced / Elite provider part (3, 6 or 9 directional pattern slots), laid out by the menu. */
public class AdvancedProviderPartScreen extends AbstractContainerScreen<AdvancedProviderPartMenu> {

    public AdvancedProviderPartScreen(AdvancedProviderPartMenu menu, Inventory playerInv, Component title) {
        super(menu, playerInv, title);
        this.imageWidth = AdvancedProviderPartMenu.GUI_WIDTH;
        // The height and the inventory row positions come from the menu instance rather than
        // constants, because they change with the part's slot count.
        this.imageHeight = menu.getGuiHeight();
        this.inventoryLabelX = AdvancedProviderPartMenu.INV_X + 1;
        // The label sits 11 pixels above the first inventory row, the same offset the other
        // screens in this package use.
        this.inventoryLabelY = menu.getInvY() - 11;
    }

    @Override
    protected void renderBg(GuiGraphics g, float partialTick, int mouseX, int mouseY) {
        PatternProviderScreen.renderProviderBg(g, menu, menu.getPatternSlots(), leftPos, topPos, imageWidth, imageHeight,
                menu.getInvY(), menu.getHotbarY());
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        super.render(g, mouseX, mouseY, partialTick);
        renderTooltip(g, mouseX, mouseY);
    }

    @Override
    protected void renderLabels(GuiGraphics g, int mouseX, int mouseY) {
        g.drawString(font, title, titleLabelX, titleLabelY, PatternProviderScreen.TEXT_BRIGHT, false);
        g.drawString(font, playerInventoryTitle, inventoryLabelX, inventoryLabelY, PatternProviderScreen.TEXT_DIM, false);
    }
}
