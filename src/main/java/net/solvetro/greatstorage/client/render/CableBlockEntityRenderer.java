/*
 * Draws two extra layers for a cable block entity each frame: cover slabs textured from another
 * block's face, then one standalone model per attached part. Covers are built by hand as quads.
 * faceSprite picks a texture from the cover block's model, faceCorners gives the outer face,
 * renderCoverFace insets it by COVER_THICKNESS to form a box, and quad writes each face twice so
 * it shows from both sides. Part models are authored facing south and are rotated about the block
 * centre by applyRotation onto the face they sit on. The network's active flag chooses between the
 * ON and OFF model maps, while covers look the same either way.
 */
package net.solvetro.greatstorage.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import net.solvetro.greatstorage.api.cable.CablePartType;
import net.solvetro.greatstorage.api.cable.ICablePart;
import net.solvetro.greatstorage.block.entity.CableBlockEntity;
import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.block.ModelBlockRenderer;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.client.resources.model.ModelManager;
import net.minecraft.client.resources.model.ModelResourceLocation;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;

import org.joml.Matrix4f;

/**
 * Renders cable "part" overlays (importer/exporter/etc) as separate models on each face,
 * picking an OFF or ON variant based on whether the network is active.
 * Also renders per-face covers (solid panels sampled from the host block) around the core.
 */
public class CableBlockEntityRenderer implements BlockEntityRenderer<CableBlockEntity> {

    // Separate model for each part type, one variant per network activity state.
    private static final Map<CablePartType, ResourceLocation> PART_MODELS_OFF = Map.ofEntries(
            Map.entry(CablePartType.TERMINAL,            ResourceLocation.fromNamespaceAndPath("great_storage", "block/part/terminal_part")),
            Map.entry(CablePartType.IMPORTER,            ResourceLocation.fromNamespaceAndPath("great_storage", "block/part/importer_part")),
            Map.entry(CablePartType.EXPORTER,            ResourceLocation.fromNamespaceAndPath("great_storage", "block/part/exporter_part")),
            Map.entry(CablePartType.EXTERNAL_STORAGE,    ResourceLocation.fromNamespaceAndPath("great_storage", "block/part/external_storage_part")),
            Map.entry(CablePartType.CRAFTING_TERMINAL,   ResourceLocation.fromNamespaceAndPath("great_storage", "block/part/crafting_terminal_part")),
            Map.entry(CablePartType.WIRELESS_TRANSMITTER,ResourceLocation.fromNamespaceAndPath("great_storage", "block/part/wireless_transmitter_part")),
            Map.entry(CablePartType.ADVANCED_PROVIDER,   ResourceLocation.fromNamespaceAndPath("great_storage", "block/part/advanced_provider_part")),
            Map.entry(CablePartType.ENHANCED_PROVIDER,   ResourceLocation.fromNamespaceAndPath("great_storage", "block/part/enhanced_provider_part")),
            Map.entry(CablePartType.ELITE_PROVIDER,      ResourceLocation.fromNamespaceAndPath("great_storage", "block/part/elite_provider_part"))
    );

    /**
     * Only terminal, crafting terminal and wireless transmitter have lit variants here; every
     * other type points at the same model as in the OFF map. A type must appear in both maps, or
     * render skips that part in the missing state.
     */
    private static final Map<CablePartType, ResourceLocation> PART_MODELS_ON = Map.ofEntries(
            Map.entry(CablePartType.TERMINAL,            ResourceLocation.fromNamespaceAndPath("great_storage", "block/part/terminal_part_on")),
            Map.entry(CablePartType.IMPORTER,            ResourceLocation.fromNamespaceAndPath("great_storage", "block/part/importer_part")),
            Map.entry(CablePartType.EXPORTER,            ResourceLocation.fromNamespaceAndPath("great_storage", "block/part/exporter_part")),
            Map.entry(CablePartType.EXTERNAL_STORAGE,    ResourceLocation.fromNamespaceAndPath("great_storage", "block/part/external_storage_part")),
            Map.entry(CablePartType.CRAFTING_TERMINAL,   ResourceLocation.fromNamespaceAndPath("great_storage", "block/part/crafting_terminal_part_on")),
            Map.entry(CablePartType.WIRELESS_TRANSMITTER,ResourceLocation.fromNamespaceAndPath("great_storage", "block/part/wireless_transmitter_part_on")),
            Map.entry(CablePartType.ADVANCED_PROVIDER,   ResourceLocation.fromNamespaceAndPath("great_storage", "block/part/advanced_provider_part")),
            Map.entry(CablePartType.ENHANCED_PROVIDER,   ResourceLocation.fromNamespaceAndPath("great_storage", "block/part/enhanced_provider_part")),
            Map.entry(CablePartType.ELITE_PROVIDER,      ResourceLocation.fromNamespaceAndPath("great_storage", "block/part/elite_provider_part"))
    );

    // Cover slab thickness.
    private static final float COVER_THICKNESS = 0.09375f; // 1.5/16
    /**
     * The context is not kept; the model manager and block renderer are fetched from the Minecraft
     * instance each time render runs.
     */
    public CableBlockEntityRenderer(BlockEntityRendererProvider.Context ctx) {
    }

    @Override
    public void render(CableBlockEntity be, float partialTick, PoseStack poseStack,
                       MultiBufferSource bufferSource, int packedLight, int packedOverlay) {
        // Covers are drawn before the empty-parts return below, so a cable with covers but no
        // parts still shows its covers.
        renderCovers(be, poseStack, bufferSource, packedLight, packedOverlay);
        EnumMap<Direction, ICablePart> parts = be.getParts();
        if (parts.isEmpty()) return;

        // Pick OFF (unlit) or ON (lit) model variant based on active state
        boolean networkActive = be.isNetworkActive();
        Map<CablePartType, ResourceLocation> modelMap = networkActive ? PART_MODELS_ON : PART_MODELS_OFF;

        ModelManager modelManager = Minecraft.getInstance().getModelManager();
        ModelBlockRenderer modelRenderer = Minecraft.getInstance().getBlockRenderer().getModelRenderer();

        // All parts share one cutout buffer, so fully transparent pixels in part textures are
        // discarded rather than blended.
        VertexConsumer consumer = bufferSource.getBuffer(RenderType.cutout());

        // EnumMap iterates in Direction declaration order, so parts are always visited in the same
        // face order.
        for (Map.Entry<Direction, ICablePart> entry : parts.entrySet()) {
            Direction dir = entry.getKey();
            ICablePart part = entry.getValue();

            // A part type with no entry gives null and is not drawn at all.
            ResourceLocation modelRl = modelMap.get(part.getType());
            if (modelRl == null) continue;

            // Looked up by standalone location, which matches models loaded on their own rather
            // than through a block state.
            BakedModel model = modelManager.getModel(ModelResourceLocation.standalone(modelRl));

            // Rotation has to happen about the block centre: translate to (0.5,0.5,0.5), rotate,
            // translate back, so the part stays on the cube instead of swinging around the block's
            // corner. Push and pop keep one face's rotation from leaking into the next part.
            poseStack.pushPose();
            poseStack.translate(0.5D, 0.5D, 0.5D);
            applyRotation(poseStack, dir);
            poseStack.translate(-0.5D, -0.5D, -0.5D);

            // RGB multipliers of 1.0 leave quad colours untinted, and the single packedLight value
            // lights every part of this block entity alike.
            modelRenderer.renderModel(
                    poseStack.last(),
                    consumer,
                    null,       // no blockstate for BER
                    model,
                    1.0f, 1.0f, 1.0f,
                    packedLight,
                    packedOverlay
            );

            poseStack.popPose();
        }
    }

    /**
     * Renders each covered cable face as a solid slab textured from the host block,
     * giving the cloaked-cable look.
     */
    private static void renderCovers(CableBlockEntity be, PoseStack poseStack, MultiBufferSource bufferSource,
                                     int packedLight, int packedOverlay) {
        // Each entry maps a cable face to the block state whose texture covers that face.
        EnumMap<Direction, BlockState> covers = be.getCovers();
        if (covers.isEmpty()) return;

        VertexConsumer consumer = bufferSource.getBuffer(RenderType.solid());
        BlockRenderDispatcher blockRenderer = Minecraft.getInstance().getBlockRenderer();
        // The pose is read once because nothing below pushes or rotates; cover corners from
        // faceCorners are already in block space.
        PoseStack.Pose pose = poseStack.last();
        Matrix4f mat = pose.pose();
        // One random source serves every sprite lookup and is reseeded before each getQuads call.
        RandomSource rand = RandomSource.create();

        for (Map.Entry<Direction, BlockState> entry : covers.entrySet()) {
            Direction dir = entry.getKey();
            BlockState state = entry.getValue();
            TextureAtlasSprite sprite = faceSprite(blockRenderer, state, dir, rand);
            renderCoverFace(consumer, mat, pose, dir, sprite, packedLight, packedOverlay);
        }
    }

    /** Sprite of the host block's model on the given face (falls back to unculled quads, then the particle). */
    private static TextureAtlasSprite faceSprite(BlockRenderDispatcher br, BlockState state, Direction dir, RandomSource rand) {
        BakedModel model = br.getBlockModel(state);
        // A fixed seed makes models with random variants return the same quads every frame, so the
        // cover texture does not flicker.
        rand.setSeed(42L);
        List<BakedQuad> quads = model.getQuads(state, dir, rand);
        // Models whose quads carry no cull direction have none listed for dir, so the unculled
        // list is tried next with the same seed.
        if (quads.isEmpty()) {
            rand.setSeed(42L);
            quads = model.getQuads(state, null, rand);
        }
        // Only the first quad's sprite is used, so a face built from several textures shows just
        // one of them. A model with no quads at all falls back to its particle texture.
        return quads.isEmpty() ? model.getParticleIcon() : quads.get(0).getSprite();
    }

    /**
     * Draws one cover slab: the outer panel, the inner panel and the four side walls,
     * all textured from the same sprite.
     */
    private static void renderCoverFace(VertexConsumer consumer, Matrix4f mat, PoseStack.Pose pose,
                                        Direction dir, TextureAtlasSprite sprite, int light, int overlay) {
        // The sprite's full atlas bounds are used on every slab face, so the thin side walls show
        // the whole texture squeezed to their height.
        float u0 = sprite.getU0(), u1 = sprite.getU1(), v0 = sprite.getV0(), v1 = sprite.getV1();
        // Corner-to-UV mapping for a standard block face, given our corner ordering below.
        float[][] uv = {{u0, v1}, {u1, v1}, {u1, v0}, {u0, v0}};
        // The step values form a unit normal on one axis; for example, UP gives (0,1,0).
        int nx = dir.getStepX(), ny = dir.getStepY(), nz = dir.getStepZ();
        float[][] o = faceCorners(dir);
        float t = COVER_THICKNESS;
        float[][] in = new float[4][3];
        // Each inner corner moves inward against the normal by t. For UP, corner (0,1,1) becomes
        // (0,0.90625,1).
        for (int i = 0; i < 4; i++) {
            in[i][0] = o[i][0] - nx * t;
            in[i][1] = o[i][1] - ny * t;
            in[i][2] = o[i][2] - nz * t;
        }

        // Outer panel on the block face.
        quad(consumer, mat, pose, o[0], o[1], o[2], o[3], uv, light, overlay);
        // Inner panel, inset by the cover thickness.
        quad(consumer, mat, pose, in[0], in[1], in[2], in[3], uv, light, overlay);
        // Four side walls joining the outer and inner panels.
        for (int i = 0; i < 4; i++) {
            // j wraps 3 back to 0, so the last wall joins corner 3 to corner 0 and closes the
            // ring. Corners are ordered outer i, outer j, inner j, inner i.
            int j = (i + 1) % 4;
            quad(consumer, mat, pose, o[i], o[j], in[j], in[i], uv, light, overlay);
        }
    }

    /** Emits a quad in {@code a,b,c,d} order (front-facing), then again reversed so it's double-sided. */
    private static void quad(VertexConsumer consumer, Matrix4f mat, PoseStack.Pose pose,
                             float[] a, float[] b, float[] c, float[] d, float[][] uv, int light, int overlay) {
        // The normal is the cross product of edge a→b and edge a→d and is not normalised here. For
        // the UP outer panel, (1,0,0)×(0,0,-1) gives (0,1,0). A side wall's edges are 1 and t
        // long, so its normal has length t.
        float[][] p = {a, b, c, d};
        // Normal from the quad's own winding.
        float ux = b[0] - a[0], uy = b[1] - a[1], uz = b[2] - a[2];
        float vx = d[0] - a[0], vy = d[1] - a[1], vz = d[2] - a[2];
        float nx = uy * vz - uz * vy, ny = uz * vx - ux * vz, nz = ux * vy - uy * vx;
        // UVs are taken by corner index, so the uv table in renderCoverFace and the corner order
        // from faceCorners must line up.
        for (int i = 0; i < 4; i++) {
            consumer.addVertex(mat, p[i][0], p[i][1], p[i][2])
                    .setColor(255, 255, 255, 255)
                    .setUv(uv[i][0], uv[i][1])
                    .setOverlay(overlay)
                    .setLight(light)
                    .setNormal(pose, nx, ny, nz);
        }
        // The second pass walks the corners backwards with the flipped normal, so the face
        // survives back-face culling from either side. Each corner keeps its UV, so the back shows
        // the texture mirrored.
        for (int i = 3; i >= 0; i--) {
            consumer.addVertex(mat, p[i][0], p[i][1], p[i][2])
                    .setColor(255, 255, 255, 255)
                    .setUv(uv[i][0], uv[i][1])
                    .setOverlay(overlay)
                    .setLight(light)
                    .setNormal(pose, -nx, -ny, -nz);
        }
    }

    /** Corners (a,b,c,d) of the block's outer face in the given direction. */
    private static float[][] faceCorners(Direction dir) {
        // Corner 0 of each face takes (u0,v1), the bottom-left of the texture. For SOUTH, (0,0,1)
        // is the lower-left corner seen from outside. The six cases cover every Direction
        // constant, so no default is needed.
        return switch (dir) {
            case UP    -> new float[][]{{0, 1, 1}, {1, 1, 1}, {1, 1, 0}, {0, 1, 0}};
            case DOWN  -> new float[][]{{0, 0, 0}, {1, 0, 0}, {1, 0, 1}, {0, 0, 1}};
            case NORTH -> new float[][]{{1, 0, 0}, {0, 0, 0}, {0, 1, 0}, {1, 1, 0}};
            case SOUTH -> new float[][]{{0, 0, 1}, {1, 0, 1}, {1, 1, 1}, {0, 1, 1}};
            case WEST  -> new float[][]{{0, 0, 1}, {0, 0, 0}, {0, 1, 0}, {0, 1, 1}};
            case EAST  -> new float[][]{{1, 0, 0}, {1, 0, 1}, {1, 1, 1}, {1, 1, 0}};
        };
    }

    /** Rotates the SOUTH-facing part geometry to face the given direction. */
    private static void applyRotation(PoseStack poseStack, Direction dir) {
        // Signs are chosen so the part's side authored toward +Z ends on the named face. For
        // example, +90° about Y carries (0,0,1) to (1,0,0), which is EAST, and -90° about X
        // carries it to (0,1,0), which is UP.
        switch (dir) {
            case UP -> poseStack.mulPose(Axis.XP.rotationDegrees(-90));   // SOUTH → UP
            case DOWN -> poseStack.mulPose(Axis.XP.rotationDegrees(90));  // SOUTH → DOWN
            case NORTH -> poseStack.mulPose(Axis.YP.rotationDegrees(180)); // SOUTH → NORTH
            case WEST -> poseStack.mulPose(Axis.YP.rotationDegrees(-90)); // SOUTH → WEST
            case EAST -> poseStack.mulPose(Axis.YP.rotationDegrees(90));  // SOUTH → EAST
            case SOUTH -> {} // no rotation needed
        }
    }
}
