/*
 * Supplies the controller's block entity renderer, which adds nothing to the frame: the
 * constructor ignores its context and render has an empty body, so every argument goes unused and
 * no buffer is written.
 */
package net.solvetro.greatstorage.client.render;

import com.mojang.blaze3d.vertex.PoseStack;

import net.solvetro.greatstorage.block.entity.ControllerBlockEntity;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;

/**
 * Block entity renderer for the controller; currently draws nothing.
 */
public class ControllerBlockEntityRenderer implements BlockEntityRenderer<ControllerBlockEntity> {

    public ControllerBlockEntityRenderer(BlockEntityRendererProvider.Context ctx) {
    }

    @Override
    public void render(ControllerBlockEntity be, float partialTick, PoseStack poseStack,
                       MultiBufferSource bufferSource, int packedLight, int packedOverlay) {
    }
}
