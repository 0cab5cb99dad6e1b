/*
 * Registers four Jade block providers on the client, each tied to one block class so it runs only
 * when that kind of block is looked at. It also defines a private provider for cables that swaps
 * the tooltip's object name for the name of the cable part being looked at. That provider finds
 * the part by first checking the face Jade reports as hit, then falling back to the axis along
 * which the hit point lies furthest from the block centre.
 */
package net.solvetro.greatstorage.compat.jade;

import net.solvetro.greatstorage.api.cable.ICablePart;
import net.solvetro.greatstorage.block.CableBlock;
import net.solvetro.greatstorage.block.CrystalGrowthBasinBlock;
import net.solvetro.greatstorage.block.NetworkInfuserBlock;
import net.solvetro.greatstorage.block.ResonanceForgeControllerBlock;
import net.solvetro.greatstorage.block.entity.CableBlockEntity;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import snownee.jade.api.BlockAccessor;
import snownee.jade.api.IBlockComponentProvider;
import snownee.jade.api.ITooltip;
import snownee.jade.api.IWailaClientRegistration;
import snownee.jade.api.IWailaPlugin;
import snownee.jade.api.JadeIds;
import snownee.jade.api.WailaPlugin;
import snownee.jade.api.config.IPluginConfig;

@WailaPlugin("great_storage")
public class GreatStorageJadePlugin implements IWailaPlugin {

    @Override
    public void registerClient(IWailaClientRegistration registration) {
        // Each provider still checks the block entity type itself, so this binding only limits
        // when it is called.
        registration.registerBlockComponent(CablePartComponentProvider.INSTANCE, CableBlock.class);
        registration.registerBlockComponent(BasinComponentProvider.INSTANCE, CrystalGrowthBasinBlock.class);
        registration.registerBlockComponent(InfuserComponentProvider.INSTANCE, NetworkInfuserBlock.class);
        registration.registerBlockComponent(ForgeComponentProvider.INSTANCE, ResonanceForgeControllerBlock.class);
    }

    /**
     * 电缆部件的显示：Jade 中显示所看向部件本身的名字，
     * 而不是电缆的名字。
     */
    private enum CablePartComponentProvider implements IBlockComponentProvider {
        INSTANCE;

        private static final ResourceLocation UID =
                ResourceLocation.fromNamespaceAndPath("great_storage", "cable_part");

        @Override
        public void appendTooltip(ITooltip tooltip, BlockAccessor accessor, IPluginConfig config) {
            // The block entity is read to find which parts are attached on each face.
            if (!(accessor.getBlockEntity() instanceof CableBlockEntity cable)) return;
            Direction face = detectFace(accessor, cable);
            ICablePart part = cable.getPart(face);
            // If there is no part on the chosen face, the default cable name stays in place.
            if (part == null) return;
            // The title becomes the translated name of the item the part drops.
            tooltip.replace(JadeIds.CORE_OBJECT_NAME,
                    Component.translatable(part.getDropItem().getDescriptionId()));
        }

        /**
         * Jade's reported side is used as is when a part sits there. Otherwise the face is taken
         * from the hit point's position relative to the block centre.
         */
        private static Direction detectFace(BlockAccessor accessor, CableBlockEntity cable) {
            Direction hitDir = accessor.getSide();
            if (cable.hasPart(hitDir)) return hitDir;

            // 命中面上没有部件时，按命中点相对方块中心的主轴方向判断
            BlockHitResult hit = (BlockHitResult) accessor.getHitResult();
            BlockPos pos = accessor.getPosition();
            Vec3 hitVec = hit.getLocation();

            // The hit point becomes an offset from the block centre, so each component tells how
            // far toward a face along that axis the hit lies.
            double dx = hitVec.x - (pos.getX() + 0.5);
            double dy = hitVec.y - (pos.getY() + 0.5);
            double dz = hitVec.z - (pos.getZ() + 0.5);

            double ax = Math.abs(dx), ay = Math.abs(dy), az = Math.abs(dz);
            // Ties go to X before Y, and Y before Z. For example, offsets (0.1, 0.4, -0.2) make Y
            // the largest, which gives UP.
            if (ax >= ay && ax >= az) return dx > 0 ? Direction.EAST : Direction.WEST;
            if (ay >= ax && ay >= az) return dy > 0 ? Direction.UP : Direction.DOWN;
            return dz > 0 ? Direction.SOUTH : Direction.NORTH;
        }

        @Override
        public ResourceLocation getUid() {
            return UID;
        }
    }
}
