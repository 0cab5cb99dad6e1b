/*
 * Draws the drive's inserted disks as part of the block's rendering. It first turns the pose to
 * match the block's FACING property, then walks the eight bay slots of the block entity and
 * translates to each occupied bay. There it renders one shared disk model tinted by diskColor,
 * plus a flat, fully lit LED quad whose colour ledColor picks from the disk's used-to-capacity
 * ratio. The pose stack is pushed once for the whole block and once per disk, and each push is
 * popped again, so callers get the stack back unchanged.
 */
package net.solvetro.greatstorage.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import javax.annotation.Nullable;

import net.solvetro.greatstorage.block.UniversalDriveBlock;
import net.solvetro.greatstorage.block.entity.UniversalDriveBlockEntity;
import net.solvetro.greatstorage.compat.arsnouveau.ArsNouveauCompat;
import net.solvetro.greatstorage.compat.mekanism.MekanismCompat;
import net.solvetro.greatstorage.init.GreatStorageModItems;
import net.solvetro.greatstorage.world.inventory.UniversalDriveMenu;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LightTexture;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.ModelBlockRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix4f;

public class UniversalDriveBlockEntityRenderer implements BlockEntityRenderer<UniversalDriveBlockEntity> {

    /**
     * Standalone model shared by every bay; render fetches it through
     * ModelResourceLocation.standalone each frame and only tints it, so all disk types have the
     * same shape.
     */
    public static final ResourceLocation DISK_MODEL =
            ResourceLocation.fromNamespaceAndPath("great_storage", "block/drive_disk");

    // Layout constants in model pixel space (1/16 block units)
    // Bay left-edge X positions, one per column
    private static final float[] BAY_X       = { 1.0f, 8.5f };
    // Bay bottom-edge Y positions, top row first
    private static final float[] BAY_Y       = { 11.5f, 8.0f, 4.5f, 1.0f };
    // Inset of the disk model from the bay corner, in pixels
    private static final float   BAY_CLEARANCE = 0.25f;

    // LED rect x1,x2,y1,y2,z in pixel space, relative to the disk origin
    private static final float   LED_X1 = 4.75f,  LED_X2 = 5.50f;
    /**
     * The LED rectangle is 0.75 pixels square (4.75 to 5.50 by 0.875 to 1.625); render divides
     * these by 16 to get block units.
     */
    private static final float   LED_Y1 = 0.875f,  LED_Y2 = 1.625f;
    /**
     * Sits a hundredth of a pixel past -1 along Z, and the quad's normal points to -Z.
     */
    private static final float   LED_Z  = -1.01f;

    // LED colors by disk usage
    private static final int[] LED_GREEN  = { 48,  221, 48  };
    private static final int[] LED_YELLOW = { 221, 221, 48  };
    private static final int[] LED_RED    = { 221, 48,  48  };

    // Item disk colors
    private static final int[] C_ITEM_1K  = { 192, 192, 192 };
    /**
     * Each triple is 0–255 RGB; render divides disk colours by 255 because renderModel takes float
     * tints, whereas LED triples go to setColor as ints.
     */
    private static final int[] C_ITEM_4K  = { 48,  208, 80  };
    private static final int[] C_ITEM_16K = { 48,  144, 255 };
    private static final int[] C_ITEM_64K = { 255, 128, 16  };

    // Fluid disk colors
    private static final int[] C_FLUID_64B  = { 96,  192, 255 };
    private static final int[] C_FLUID_256B = { 32,  160, 255 };
    private static final int[] C_FLUID_1024B = { 96,  96,  255 };
    private static final int[] C_FLUID_4096B = { 192, 96,  255 };

    // Chemical disk colors (Mekanism)
    private static final int[] C_CHEM_64B  = { 128, 255, 64  };
    private static final int[] C_CHEM_256B = { 192, 255, 0   };
    private static final int[] C_CHEM_1024B = { 255, 208, 0   };
    private static final int[] C_CHEM_4096B = { 255, 128, 0   };

    // Source disk colors (Ars Nouveau)
    private static final int[] C_SRC_10K  = { 176, 128, 255 };
    private static final int[] C_SRC_50K  = { 144, 96,  221 };
    private static final int[] C_SRC_200K = { 112, 64,  187 };
    private static final int[] C_SRC_1M   = { 255, 128, 255 };

    // Fallback
    private static final int[] C_UNKNOWN  = { 128, 128, 128 };

    /**
     * The context is not kept; every resource is fetched from Minecraft.getInstance() inside
     * render.
     */
    public UniversalDriveBlockEntityRenderer(BlockEntityRendererProvider.Context ctx) {}

    @Override
    public void render(UniversalDriveBlockEntity be, float partialTick, PoseStack poseStack,
                       MultiBufferSource bufferSource, int packedLight, int packedOverlay) {
        Minecraft mc = Minecraft.getInstance();
        BakedModel disk = mc.getModelManager()
                .getModel(ModelResourceLocation.standalone(DISK_MODEL));

        ModelBlockRenderer modelRenderer = mc.getBlockRenderer().getModelRenderer();
        // One cutout buffer serves both the tinted disk models and the LED quads.
        VertexConsumer consumer = bufferSource.getBuffer(RenderType.cutout());

        // white_concrete is used only as a flat white texel for the LED quads, so the vertex
        // colour alone decides what shows.
        TextureAtlasSprite white = mc.getModelManager()
                .getAtlas(TextureAtlas.LOCATION_BLOCKS)
                .getSprite(ResourceLocation.withDefaultNamespace("block/white_concrete"));
        // Sampling the sprite's centre keeps every LED vertex on one texel, away from neighbouring
        // sprites in the atlas.
        float u = (white.getU0() + white.getU1()) * 0.5f;
        float v = (white.getV0() + white.getV1()) * 0.5f;

        Direction facing = be.getBlockState().getValue(UniversalDriveBlock.FACING);
        poseStack.pushPose();
        // Rotating about the block centre (translate to 0.5, rotate, translate back) keeps the
        // model inside the block; rotating about the corner would swing it into the next block.
        poseStack.translate(0.5, 0.5, 0.5);
        // NORTH and any other value fall to default with no rotation, so the layout constants
        // describe a north-facing front.
        switch (facing) {
            case EAST  -> poseStack.mulPose(Axis.YP.rotationDegrees(-90f));
            case SOUTH -> poseStack.mulPose(Axis.YP.rotationDegrees(180f));
            case WEST  -> poseStack.mulPose(Axis.YP.rotationDegrees(90f));
            default    -> {}
        }
        poseStack.translate(-0.5, -0.5, -0.5);

        // BAY_X.length * BAY_Y.length = 2 * 4 = 8 slots, numbered row by row from the top.
        for (int i = 0; i < BAY_X.length * BAY_Y.length; i++) {
            ItemStack stack = be.getDiskStack(i);
            if (stack.isEmpty()) continue;

            // Per-disk push so one bay's translation does not carry into the next.
            poseStack.pushPose();
            // Column is i % 2 and row is i / 2, which assumes exactly two columns. For i = 5
            // (column 1, row 2): x = (8.5 + 0.25) / 16 = 0.546875 and y = (4.5 + 0.25) / 16 =
            // 0.296875 block units, with z left at 0.
            poseStack.translate(
                    (BAY_X[i % 2] + BAY_CLEARANCE) / 16f,
                    (BAY_Y[i / 2] + BAY_CLEARANCE) / 16f,
                    0f);

            int[] c = diskColor(stack.getItem());
            // The tint is the triple scaled to 0–1; for example, C_ITEM_16K gives about 0.188,
            // 0.565, 1.0.
            modelRenderer.renderModel(poseStack.last(), consumer, null, disk,
                    c[0] / 255f, c[1] / 255f, c[2] / 255f, packedLight, packedOverlay);

            int[] led = ledColor(stack);
            // A null from ledColor (capacity zero or below) leaves the disk without an LED.
            if (led != null) {
                // Drawn in the disk's local coordinates, fully lit
                PoseStack.Pose pose = poseStack.last();
                Matrix4f mat = pose.pose();
                float x1 = LED_X1 / 16f, y1 = LED_Y1 / 16f, x2 = LED_X2 / 16f, y2 = LED_Y2 / 16f;
                float z  = LED_Z  / 16f;
                // Vertices go (x1,y1), (x1,y2), (x2,y2), (x2,y1); this winding fixes which side is
                // the front face, so reordering them can get the quad culled from the viewing
                // side.
                vtx(consumer, mat, pose, x1, y1, z, led, u, v, packedOverlay, 0, 0, -1);
                vtx(consumer, mat, pose, x1, y2, z, led, u, v, packedOverlay, 0, 0, -1);
                vtx(consumer, mat, pose, x2, y2, z, led, u, v, packedOverlay, 0, 0, -1);
                vtx(consumer, mat, pose, x2, y1, z, led, u, v, packedOverlay, 0, 0, -1);
            }

            poseStack.popPose();
        }

        // Matches the pushPose before the facing rotation.
        poseStack.popPose();
    }

    /**
     * Writes one LED vertex: the position goes through the disk's pose matrix and the normal
     * through the pose. Light is FULL_BRIGHT, so the LED looks the same in darkness as in
     * daylight, and alpha is always 255.
     */
    private static void vtx(VertexConsumer vc, Matrix4f mat, PoseStack.Pose pose, float x, float y, float z,
                             int[] col, float u, float v, int overlay, float nx, float ny, float nz) {
        vc.addVertex(mat, x, y, z)
          .setColor(col[0], col[1], col[2], 255)
          .setUv(u, v)
          .setOverlay(overlay)
          .setLight(LightTexture.FULL_BRIGHT)
          .setNormal(pose, nx, ny, nz);
    }

    /**
     * Picks the colour from used / capacity as read through UniversalDriveMenu. The thresholds are
     * strict, so exactly 0.9 is yellow and exactly 0.75 is green. Example: 800 of 1000 gives 0.8,
     * yellow; 950 of 1000 gives 0.95, red.
     */
    @Nullable
    private static int[] ledColor(ItemStack stack) {
        long used = UniversalDriveMenu.getDiskUsed(stack);
        long cap  = UniversalDriveMenu.getDiskCapacity(stack);
        // Avoids dividing by zero and returns null, so no LED is drawn.
        if (cap <= 0) return null;
        // The cast to float comes before the division, so long division cannot truncate partial
        // usage to 0.
        float pct = (float) used / cap;
        if (pct > 0.9f)  return LED_RED;
        if (pct > 0.75f) return LED_YELLOW;
        return LED_GREEN;
    }

    /**
     * Matches the item by identity against registered holders; the first match wins and anything
     * unmatched gets C_UNKNOWN.
     */
    private static int[] diskColor(Item item) {
        if (item == GreatStorageModItems.STORAGE_DISK_1K.get())  return C_ITEM_1K;
        if (item == GreatStorageModItems.STORAGE_DISK_4K.get())  return C_ITEM_4K;
        if (item == GreatStorageModItems.STORAGE_DISK_16K.get()) return C_ITEM_16K;
        if (item == GreatStorageModItems.STORAGE_DISK_64K.get()) return C_ITEM_64K;
        if (item == GreatStorageModItems.FLUID_DISK_64B.get())   return C_FLUID_64B;
        if (item == GreatStorageModItems.FLUID_DISK_256B.get())  return C_FLUID_256B;
        if (item == GreatStorageModItems.FLUID_DISK_1024B.get()) return C_FLUID_1024B;
        if (item == GreatStorageModItems.FLUID_DISK_4096B.get()) return C_FLUID_4096B;
        // If a compat class cannot be loaded, the NoClassDefFoundError is caught and matching
        // moves on to the next group instead of aborting the frame.
        try {
            if (item == MekanismCompat.CHEMICAL_DISK_64B.get())   return C_CHEM_64B;
            if (item == MekanismCompat.CHEMICAL_DISK_256B.get())  return C_CHEM_256B;
            if (item == MekanismCompat.CHEMICAL_DISK_1024B.get()) return C_CHEM_1024B;
            if (item == MekanismCompat.CHEMICAL_DISK_4096B.get()) return C_CHEM_4096B;
        } catch (NoClassDefFoundError ignored) {}
        // Same fallback for the Ars Nouveau group.
        try {
            if (item == ArsNouveauCompat.SOURCE_DISK_10K.get())  return C_SRC_10K;
            if (item == ArsNouveauCompat.SOURCE_DISK_50K.get())  return C_SRC_50K;
            if (item == ArsNouveauCompat.SOURCE_DISK_200K.get()) return C_SRC_200K;
            if (item == ArsNouveauCompat.SOURCE_DISK_1M.get())   return C_SRC_1M;
        } catch (NoClassDefFoundError ignored) {}
        return C_UNKNOWN;
    }

}
