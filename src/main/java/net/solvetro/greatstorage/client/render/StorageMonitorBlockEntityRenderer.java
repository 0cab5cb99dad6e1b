/*
 * Draws the monitored item and its stored amount on the four vertical sides of a storage monitor
 * block. The item model is resolved once per frame and reused for every side. Each side is reached
 * by rotating the pose around the block centre in 90-degree steps. The amount is the block
 * entity's cached value while the block state is ACTIVE, and a dash otherwise. Nothing is drawn
 * when no item is set.
 */
package net.solvetro.greatstorage.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import net.solvetro.greatstorage.block.StorageMonitorBlock;
import net.solvetro.greatstorage.block.entity.StorageMonitorBlockEntity;
import net.solvetro.greatstorage.client.gui.DisplayUtil;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.entity.ItemRenderer;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.world.item.ItemStack;

/**
 * Storage monitor: on each of the four sides, the monitored item and, while the network
 * is active, the amount stored in it.
 */
public class StorageMonitorBlockEntityRenderer implements BlockEntityRenderer<StorageMonitorBlockEntity> {

    /**
     * 0.501 puts the drawing 0.001 past the face, which lies 0.5 from the centre, so it does not
     * fight with the block surface.
     */
    private static final float FACE_OFFSET = 0.501f;   // just in front of the block face
    private static final float ITEM_SCALE = 0.45f;
    /**
     * At 1/64, each font pixel is one sixty-fourth of a block.
     */
    private static final float TEXT_SCALE = 1f / 64f;
    private static final int TEXT_COLOR = 0xFFFFFF;

    private final ItemRenderer itemRenderer;
    private final Font font;

    public StorageMonitorBlockEntityRenderer(BlockEntityRendererProvider.Context ctx) {
        this.itemRenderer = ctx.getItemRenderer();
        this.font = ctx.getFont();
    }

    @Override
    public void render(StorageMonitorBlockEntity be, float partialTick, PoseStack poseStack,
                       MultiBufferSource bufferSource, int packedLight, int packedOverlay) {
        ItemStack item = be.getMonitoredItem();
        if (item.isEmpty()) return;

        boolean active = be.getBlockState().getValue(StorageMonitorBlock.ACTIVE);
        String amount = active ? DisplayUtil.formatCount(be.getCachedAmount()) : "-";
        BakedModel model = itemRenderer.getModel(item, be.getLevel(), null, 0);

        for (int side = 0; side < 4; side++) {
            poseStack.pushPose();
            poseStack.translate(0.5, 0.5, 0.5);
            // Sides are drawn at 0, 90, 180 and 270 degrees about the vertical axis, each starting
            // from the block centre.
            poseStack.mulPose(Axis.YP.rotationDegrees(side * 90f));
            poseStack.translate(0, 0, FACE_OFFSET);

            // Item, flattened against the face, in the upper part
            poseStack.pushPose();
            poseStack.translate(0, 0.08, 0);
            // The z scale of 0.01 flattens the model onto the face, and the following -0.5 shift
            // centres the unit-sized model on the current origin.
            poseStack.scale(ITEM_SCALE, ITEM_SCALE, 0.01f);
            poseStack.translate(-0.5, -0.5, -0.5);
            Minecraft.getInstance().getBlockRenderer().getModelRenderer().renderModel(poseStack.last(),
                    bufferSource.getBuffer(RenderType.cutout()), null, model, 1f, 1f, 1f,
                    LightTexture.FULL_BRIGHT, packedOverlay);
            poseStack.popPose();

            // Amount, centred under the item (text runs along +x, y down)
            poseStack.pushPose();
            poseStack.translate(0, -0.28, 0.001);
            // y is negated because font coordinates grow downward while world y grows upward.
            poseStack.scale(TEXT_SCALE, -TEXT_SCALE, TEXT_SCALE);
            // An x offset of minus half the text width centres the amount on the face; for
            // example, a 20-pixel string starts at -10.
            font.drawInBatch(amount, -font.width(amount) / 2f, 0, TEXT_COLOR, false, poseStack.last().pose(),
                    bufferSource, Font.DisplayMode.NORMAL, 0, LightTexture.FULL_BRIGHT);
            poseStack.popPose();

            poseStack.popPose();
        }
    }
}
