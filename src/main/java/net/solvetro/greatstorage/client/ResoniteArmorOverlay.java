/*
 * Draws a top-right HUD panel showing energy and stored-item totals, and outlines nearby network
 * blocks through walls of the world, both gated on the local player wearing Resonite armor.
 * updateHudData stores the figures pushed from elsewhere into static fields and records the game
 * tick of that push, which onRenderGuiPost then reads and formats. onRenderLevel scans a sphere
 * around the player each frame and feeds every INetworkNode block entity to renderBlockOutline,
 * which emits twelve edges through line.
 */
package net.solvetro.greatstorage.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import net.solvetro.greatstorage.api.network.INetworkNode;
import net.solvetro.greatstorage.init.GreatStorageModArmorMaterials;
import net.minecraft.client.Camera;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ArmorItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.neoforge.client.event.RenderGuiEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

/**
 * Resonite Armor HUD overlay and block highlighting.
 */
public class ResoniteArmorOverlay {

    /**
     * Radius in blocks of the highlight sphere, used both for the scan bounds and the
     * squared-distance cut-off.
     */
    private static final int HIGHLIGHT_RANGE = 8;
    /**
     * RGBA of the outline lines, each in the 0 to 1 range that setColor with floats expects.
     */
    private static final float HR = 0.3f, HG = 0.9f, HB = 0.95f, HA = 0.4f;

    /**
     * Last values pushed by updateHudData; they stay as they are until the next push.
     */
    private static int cachedEnergy;
    private static int cachedMaxEnergy;
    private static long cachedTotalItems;
    private static long lastSyncTick;

    /**
     * Stores the newest HUD figures and stamps them with the current game time, or 0 when no level
     * is loaded.
     */
    public static void updateHudData(int energy, int maxEnergy, long totalItems) {
        cachedEnergy = energy;
        cachedMaxEnergy = maxEnergy;
        cachedTotalItems = totalItems;
        Minecraft mc = Minecraft.getInstance();
        lastSyncTick = mc.level != null ? mc.level.getGameTime() : 0;
    }

    /**
     * Renders the two-line panel after the GUI, only with all four Resonite pieces worn and the
     * HUD not hidden.
     */
    @SubscribeEvent
    public static void onRenderGuiPost(RenderGuiEvent.Post event) {
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        if (player == null || mc.options.hideGui) return;
        if (!hasFullResoniteArmor(player)) return;
        // Hides stale data: with no push in the last 40 game ticks the panel vanishes, and at
        // startup lastSyncTick is 0, so it only appears once updateHudData runs.
        if (mc.level != null && mc.level.getGameTime() - lastSyncTick > 40) return;

        GuiGraphics g = event.getGuiGraphics();
        Font font = mc.font;

        int screenW = mc.getWindow().getGuiScaledWidth();
        // Right edge with an 8-pixel margin; each line's text is right-aligned to it by
        // subtracting its measured width.
        int x = screenW - 8;
        int y = 6;

        String energyText = formatNumber(cachedEnergy) + " / " + formatNumber(cachedMaxEnergy) + " FE";
        int tw = font.width(energyText);
        // Semi-transparent black backdrop padded 4 pixels left, 2 right and 2 above the 8-pixel
        // text row.
        g.fill(x - tw - 6, y - 2, x + 2, y + 10, 0x88000000);
        g.drawString(font, energyText, x - tw - 2, y, 0xFF55FFFF, true);
        y += 12;

        String itemsText = formatNumber(cachedTotalItems) + " items";
        tw = font.width(itemsText);
        g.fill(x - tw - 6, y - 2, x + 2, y + 10, 0x88000000);
        g.drawString(font, itemsText, x - tw - 2, y, 0xFFAAFFAA, true);
    }

    /**
     * Outlines network nodes within HIGHLIGHT_RANGE when the helmet alone is worn.
     */
    @SubscribeEvent
    public static void onRenderLevel(RenderLevelStageEvent event) {
        // The event fires once per stage, so drawing is limited to the stage after translucent
        // blocks.
        if (event.getStage() != RenderLevelStageEvent.Stage.AFTER_TRANSLUCENT_BLOCKS) return;
        Minecraft mc = Minecraft.getInstance();
        LocalPlayer player = mc.player;
        if (player == null) return;
        if (!hasResoniteHelmet(player)) return;

        Level level = player.level();
        Camera camera = event.getCamera();
        Vec3 camPos = camera.getPosition();
        PoseStack pose = event.getPoseStack();
        MultiBufferSource.BufferSource bufferSource = mc.renderBuffers().bufferSource();
        BlockPos playerPos = player.blockPosition();

        pose.pushPose();
        // Outline vertices use world coordinates, so the pose is shifted by the camera position to
        // make them camera-relative.
        pose.translate(-camPos.x, -camPos.y, -camPos.z);
        VertexConsumer vc = bufferSource.getBuffer(RenderType.lines());

        // Walks the 17x17 horizontal square around the player and, for each column, 17 heights
        // from -8 to +8.
        for (BlockPos.MutableBlockPos mpos : BlockPos.spiralAround(playerPos, HIGHLIGHT_RANGE, Direction.EAST, Direction.SOUTH)) {
            for (int dy = -HIGHLIGHT_RANGE; dy <= HIGHLIGHT_RANGE; dy++) {
                BlockPos checkPos = mpos.immutable().offset(0, dy, 0);
                // Trims the cube to a sphere: an offset of (6, 6, 0) has squared distance 72,
                // above 64, so it is skipped.
                if (checkPos.distSqr(playerPos) > HIGHLIGHT_RANGE * (double) HIGHLIGHT_RANGE) continue;
                BlockEntity be = level.getBlockEntity(checkPos);
                if (be instanceof INetworkNode) {
                    renderBlockOutline(pose, vc, checkPos);
                }
            }
        }

        pose.popPose();
        // Flushes the queued line vertices now, after the pose is restored.
        bufferSource.endBatch(RenderType.lines());
    }

    private static void renderBlockOutline(PoseStack pose, VertexConsumer vc, BlockPos pos) {
        // Insets the box by 0.002 on every side so the edges sit just inside the block's unit
        // cube.
        float x0 = pos.getX() + 0.002f;
        float y0 = pos.getY() + 0.002f;
        float z0 = pos.getZ() + 0.002f;
        float x1 = pos.getX() + 0.998f;
        float y1 = pos.getY() + 0.998f;
        float z1 = pos.getZ() + 0.998f;

        PoseStack.Pose last = pose.last();
        line(vc, last, x0, y0, z0, x1, y0, z0);
        line(vc, last, x0, y0, z0, x0, y1, z0);
        line(vc, last, x0, y0, z0, x0, y0, z1);
        line(vc, last, x1, y0, z0, x1, y1, z0);
        line(vc, last, x1, y0, z0, x1, y0, z1);
        line(vc, last, x0, y1, z0, x1, y1, z0);
        line(vc, last, x0, y1, z0, x0, y1, z1);
        line(vc, last, x0, y0, z1, x1, y0, z1);
        line(vc, last, x0, y0, z1, x0, y1, z1);
        line(vc, last, x1, y1, z0, x1, y1, z1);
        line(vc, last, x1, y0, z1, x1, y1, z1);
        line(vc, last, x0, y1, z1, x1, y1, z1);
    }

    /**
     * Adds one line segment whose normal is its unit direction, which the lines render type uses
     * to orient the line.
     */
    private static void line(VertexConsumer vc, PoseStack.Pose last,
                             float x0, float y0, float z0, float x1, float y1, float z1) {
        float dx = x1 - x0, dy = y1 - y0, dz = z1 - z0;
        float len = (float) Math.sqrt(dx * dx + dy * dy + dz * dz);
        // A zero-length edge would divide by zero below, so it is dropped.
        if (len == 0) return;
        dx /= len;
        dy /= len;
        dz /= len;
        vc.addVertex(last, x0, y0, z0).setColor(HR, HG, HB, HA).setNormal(last, dx, dy, dz);
        vc.addVertex(last, x1, y1, z1).setColor(HR, HG, HB, HA).setNormal(last, dx, dy, dz);
    }

    private static boolean hasFullResoniteArmor(LocalPlayer player) {
        return isResoniteArmor(player.getItemBySlot(EquipmentSlot.HEAD))
                && isResoniteArmor(player.getItemBySlot(EquipmentSlot.CHEST))
                && isResoniteArmor(player.getItemBySlot(EquipmentSlot.LEGS))
                && isResoniteArmor(player.getItemBySlot(EquipmentSlot.FEET));
    }

    private static boolean hasResoniteHelmet(LocalPlayer player) {
        return isResoniteArmor(player.getItemBySlot(EquipmentSlot.HEAD));
    }

    /**
     * True only for a non-empty ArmorItem whose material is the Resonite armor material.
     */
    private static boolean isResoniteArmor(ItemStack stack) {
        if (stack.isEmpty() || !(stack.getItem() instanceof ArmorItem armor)) return false;
        return armor.getMaterial() == GreatStorageModArmorMaterials.RESONITE;
    }

    /**
     * Shortens counts with one decimal: 1234 gives 1.2K and 2500000 gives 2.5M, while values under
     * 1000, including negatives, print whole.
     */
    private static String formatNumber(long n) {
        if (n >= 1_000_000) return String.format("%.1fM", n / 1_000_000.0);
        if (n >= 1_000) return String.format("%.1fK", n / 1_000.0);
        return String.valueOf(n);
    }
}
