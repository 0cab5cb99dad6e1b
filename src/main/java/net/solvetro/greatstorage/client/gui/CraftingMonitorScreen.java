/*
 * Shows a scrollable list of crafting jobs and lets the player cancel any one of them. The job
 * list starts empty. updateJobs replaces it with a copy of each new list and pulls the scroll
 * offset back when the list shrinks. render draws up to six rows through renderJobRow, each with
 * an icon, name, progress, a state-coloured bar and a cancel box. mouseClicked repeats the row
 * geometry to detect hits on the cancel box and sends the job's id to the server, so the two
 * methods must use the same offsets.
 */
package net.solvetro.greatstorage.client.gui;

import java.util.ArrayList;
import java.util.List;

import net.solvetro.greatstorage.api.crafting.CraftingJobState;
import net.solvetro.greatstorage.network.packet.CancelCraftJobPacket;
import net.solvetro.greatstorage.network.packet.CraftingMonitorUpdatePacket;
import net.solvetro.greatstorage.world.inventory.CraftingMonitorMenu;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.neoforged.neoforge.network.PacketDistributor;

/**
 * Crafting Monitor screen showing all active/pending crafting jobs.
 * Each row shows item icon, output name, progress bar, state, and a cancel button.
 * Scrollable for > 6 jobs.
 */
public class CraftingMonitorScreen extends AbstractContainerScreen<CraftingMonitorMenu> {

    private static final int GUI_W = 220;
    private static final int GUI_H = 166;
    private static final int ROW_H = 22;
    private static final int LIST_X = 6;
    private static final int LIST_Y = 18;
    /**
     * Leaves a 6-pixel margin on each side of the list inside the 220-pixel panel.
     */
    private static final int LIST_W = GUI_W - 12;
    private static final int VISIBLE_ROWS = 6;
    /**
     * The cancel box is 12 pixels square. renderJobRow and mouseClicked both place it 4 pixels
     * from the row's right edge and 4 below its top.
     */
    private static final int CANCEL_SIZE = 12;

    private List<CraftingMonitorUpdatePacket.JobEntry> jobs = new ArrayList<>();
    /**
     * Index of the first job shown, kept within 0..jobs.size() - VISIBLE_ROWS.
     */
    private int scrollOffset = 0;

    public CraftingMonitorScreen(CraftingMonitorMenu menu, Inventory inv, Component title) {
        super(menu, inv, title);
        this.imageWidth = GUI_W;
        this.imageHeight = GUI_H;
    }

    /** Replaces the displayed job list. */
    public void updateJobs(List<CraftingMonitorUpdatePacket.JobEntry> newJobs) {
        // The incoming list is copied, so later changes to the caller's list do not reach the
        // screen.
        this.jobs = new ArrayList<>(newJobs);
        // Clamp scroll offset
        if (scrollOffset > Math.max(0, jobs.size() - VISIBLE_ROWS)) {
            // Pulls the view back when the list shrinks. For example, 10 jobs at offset 4 followed
            // by an update with 7 jobs leaves offset 1.
            scrollOffset = Math.max(0, jobs.size() - VISIBLE_ROWS);
        }
    }

    @Override
    protected void renderBg(GuiGraphics g, float partialTick, int mouseX, int mouseY) {
        int x = leftPos;
        int y = topPos;

        // Dark outer border + main panel
        g.fill(x - 1, y - 1, x + GUI_W + 1, y + GUI_H + 1, 0xFF555555);
        g.fill(x, y, x + GUI_W, y + GUI_H, 0xFFC6C6C6);

        // Title bar background
        g.fill(x, y, x + GUI_W, y + 16, 0xFF8B8B8B);

        // Job list area
        int listX = x + LIST_X;
        int listY = y + LIST_Y;
        // The list frame is exactly six rows tall, 6*22 = 132 pixels, with a 1-pixel border around
        // it.
        g.fill(listX - 1, listY - 1, listX + LIST_W + 1, listY + ROW_H * VISIBLE_ROWS + 1, 0xFF555555);
        g.fill(listX, listY, listX + LIST_W, listY + ROW_H * VISIBLE_ROWS, 0xFF3A3A3A);
    }

    @Override
    public void render(GuiGraphics g, int mouseX, int mouseY, float partialTick) {
        // The background and slots are drawn first. Everything below is drawn in screen
        // coordinates offset by leftPos and topPos.
        super.render(g, mouseX, mouseY, partialTick);

        int x = leftPos;
        int y = topPos;

        // Title
        g.drawString(font, title, x + 6, y + 4, 0xFFFFFF, false);

        // Job count
        String countStr = jobs.size() + " job" + (jobs.size() != 1 ? "s" : "");
        int countW = font.width(countStr);
        g.drawString(font, countStr, x + GUI_W - 6 - countW, y + 4, 0xCCCCCC, false);

        // Empty state
        if (jobs.isEmpty()) {
            String msg = Component.translatable("gui.great_storage.crafting_monitor.no_jobs").getString();
            int msgW = font.width(msg);
            // The empty message is centred in the list area, with the -4 lifting it by about half
            // a line height.
            g.drawString(font, msg, x + LIST_X + (LIST_W - msgW) / 2,
                        y + LIST_Y + (ROW_H * VISIBLE_ROWS) / 2 - 4, 0x808080, false);
        }

        // Render visible job rows
        for (int i = 0; i < VISIBLE_ROWS; i++) {
            int jobIdx = scrollOffset + i;
            // Stops early when fewer jobs remain than visible rows.
            if (jobIdx >= jobs.size()) break;

            var job = jobs.get(jobIdx);
            int rowY = y + LIST_Y + i * ROW_H;
            int rowX = x + LIST_X;

            renderJobRow(g, job, rowX, rowY, mouseX, mouseY);
        }

        // Scroll indicators
        if (scrollOffset > 0) {
            // Up and down arrows show only when rows are hidden above or below the current view.
            g.drawString(font, "\u25B2", x + GUI_W - 14, y + LIST_Y, 0xFFFFFF, false);
        }
        if (scrollOffset + VISIBLE_ROWS < jobs.size()) {
            g.drawString(font, "\u25BC", x + GUI_W - 14, y + LIST_Y + ROW_H * VISIBLE_ROWS - 10, 0xFFFFFF, false);
        }

        renderTooltip(g, mouseX, mouseY);
    }

    private void renderJobRow(GuiGraphics g, CraftingMonitorUpdatePacket.JobEntry job, int rx, int ry,
                              int mouseX, int mouseY) {
        // Row background
        g.fill(rx, ry, rx + LIST_W, ry + ROW_H - 2, 0xFF4A4A4A);

        // Item icon
        g.renderItem(job.output(), rx + 2, ry + 2);

        // Item name
        String name = job.output().getHoverName().getString();
        int maxNameW = 90;
        if (font.width(name) > maxNameW) {
            // Names wider than 90 pixels are cut to 84 pixels and get "...".
            name = font.plainSubstrByWidth(name, maxNameW - 6) + "...";
        }
        g.drawString(font, name, rx + 22, ry + 3, 0xFFFFFF, false);

        // Quantity text
        String progress = job.completed() + "/" + job.total();
        g.drawString(font, progress, rx + 22, ry + 12, 0xAAAAAA, false);

        // Progress bar
        int barX = rx + 115;
        int barY = ry + 4;
        int barW = 60;
        int barH = 6;
        g.fill(barX, barY, barX + barW, barY + barH, 0xFF222222);
        if (job.total() > 0) {
            // Multiplies before dividing, so partial progress is not lost to integer division. For
            // 3 of 4 done, 60*3/4 = 45 pixels are filled. A total of zero leaves the bar empty.
            int filled = (int) (barW * job.completed() / job.total());
            int barColor = getStateColor(job.state());
            g.fill(barX, barY, barX + filled, barY + barH, barColor);
        }

        // State text (below progress bar)
        String stateStr = getStateName(job.state());
        g.drawString(font, stateStr, barX, barY + barH + 2, getStateColor(job.state()), false);

        // Cancel button (X)
        int cancelX = rx + LIST_W - CANCEL_SIZE - 4;
        int cancelY = ry + 4;
        // The same bounds test is used in mouseClicked, so the hover highlight matches the
        // clickable area.
        boolean hoverCancel = mouseX >= cancelX && mouseX < cancelX + CANCEL_SIZE
                && mouseY >= cancelY && mouseY < cancelY + CANCEL_SIZE;

        g.fill(cancelX, cancelY, cancelX + CANCEL_SIZE, cancelY + CANCEL_SIZE,
                hoverCancel ? 0xFFCC3333 : 0xFF882222);
        g.drawString(font, "X", cancelX + 3, cancelY + 2, 0xFFFFFF, false);
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        // Only the left button is checked. Other buttons, and clicks outside any cancel box, go to
        // the superclass.
        if (button == 0) {
            int x = leftPos;
            int y = topPos;

            for (int i = 0; i < VISIBLE_ROWS; i++) {
                int jobIdx = scrollOffset + i;
                if (jobIdx >= jobs.size()) break;

                int rx = x + LIST_X;
                int ry = y + LIST_Y + i * ROW_H;
                int cancelX = rx + LIST_W - CANCEL_SIZE - 4;
                int cancelY = ry + 4;

                if (mouseX >= cancelX && mouseX < cancelX + CANCEL_SIZE
                        && mouseY >= cancelY && mouseY < cancelY + CANCEL_SIZE) {
                    // The request carries only the job's id, and the row stays until a later
                    // update removes it.
                    PacketDistributor.sendToServer(new CancelCraftJobPacket(jobs.get(jobIdx).id()));
                    return true;
                }
            }
        }
        return super.mouseClicked(mouseX, mouseY, button);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        int maxScroll = Math.max(0, jobs.size() - VISIBLE_ROWS);
        // Scrolling up gives a positive scrollY and lowers the offset. The event is always
        // consumed, even when there is nothing to scroll.
        scrollOffset = Math.max(0, Math.min(maxScroll, scrollOffset - (int) scrollY));
        return true;
    }

    @Override
    protected void renderLabels(GuiGraphics g, int mouseX, int mouseY) {
        // Override to prevent default label rendering
    }

    // ---- Helpers ----

    private static int getStateColor(int stateOrdinal) {
        // The job state arrives as an ordinal. Values past the end map to the last declared
        // constant instead of indexing out of range.
        var state = CraftingJobState.values()[Math.min(stateOrdinal, CraftingJobState.values().length - 1)];
        return switch (state) {
            case PENDING -> 0xFFAAAA00;
            case EXTRACTING -> 0xFF00AAFF;
            case PROCESSING -> 0xFF00CC66;
            // Processing and inserting share the same green.
            case INSERTING -> 0xFF00CC66;
            case DONE -> 0xFF00FF00;
            case FAILED -> 0xFFFF4444;
        };
    }

    private static String getStateName(int stateOrdinal) {
        // The display names are fixed English strings, not translation keys. Out-of-range ordinals
        // are handled the same way as in getStateColor.
        var state = CraftingJobState.values()[Math.min(stateOrdinal, CraftingJobState.values().length - 1)];
        return switch (state) {
            case PENDING -> "Pending";
            case EXTRACTING -> "Extracting";
            case PROCESSING -> "Processing";
            case INSERTING -> "Inserting";
            case DONE -> "Done";
            case FAILED -> "Failed";
        };
    }
}
