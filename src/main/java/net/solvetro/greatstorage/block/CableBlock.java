/*
 * Defines the cable block, which has an ACTIVE flag and six per-direction connection flags.
 * Placement and neighbour updates set those flags through canConnect. canConnect reads parts on
 * this cable and on the neighbouring cable, and it links only to block entities that implement
 * INetworkNode. Held facades and facade cutters go through useItemOn, and every other click goes
 * through useWithoutItem. Both paths choose a face with targetFace and change covers or parts on
 * the CableBlockEntity. On real removal the block drops all parts, their contents and all facades,
 * then asks NetworkManager to split the old network.
 */
package net.solvetro.greatstorage.block;

import com.mojang.serialization.MapCodec;

import net.solvetro.greatstorage.api.cable.ICablePart;
import net.solvetro.greatstorage.api.network.INetwork;
import net.solvetro.greatstorage.api.network.INetworkNode;
import net.solvetro.greatstorage.block.entity.CableBlockEntity;
import net.solvetro.greatstorage.init.GreatStorageModBlockEntities;
import net.solvetro.greatstorage.item.CableFacadeItem;
import net.solvetro.greatstorage.item.FacadeCutterItem;
import net.solvetro.greatstorage.network.NetworkManager;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.Containers;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.jetbrains.annotations.Nullable;

/**
 * 线缆 - 连接网络设备，六个面可以装部件 (终端、导入器……) 和伪装板。
 * <p>
 * 连接属性只表示这一面连着网络方块 (有部件的面不连接)；网络本身按方块实体相邻关系构建。
 * 右键部件打开其界面；潜行空手右键取下伪装板或部件；手持伪装板右键装上，手持伪装切割刀右键取下。
 */
public class CableBlock extends BaseEntityBlock {

    /**
     * Starts as false. The six direction flags below also start false, until placement computes
     * them.
     */
    public static final BooleanProperty ACTIVE = BooleanProperty.create("active");
    public static final BooleanProperty NORTH = BooleanProperty.create("north");
    public static final BooleanProperty SOUTH = BooleanProperty.create("south");
    public static final BooleanProperty EAST = BooleanProperty.create("east");
    public static final BooleanProperty WEST = BooleanProperty.create("west");
    public static final BooleanProperty UP = BooleanProperty.create("up");
    public static final BooleanProperty DOWN = BooleanProperty.create("down");

    public CableBlock() {
        super(BlockBehaviour.Properties.of()
                .mapColor(MapColor.METAL)
                .strength(0.5f)
                .sound(SoundType.METAL)
                .noOcclusion());
        registerDefaultState(this.stateDefinition.any()
                .setValue(ACTIVE, false)
                .setValue(NORTH, false).setValue(SOUTH, false)
                .setValue(EAST, false).setValue(WEST, false)
                .setValue(UP, false).setValue(DOWN, false));
    }

    /**
     * The switch expression over the enum must be exhaustive, and it covers all six directions, so
     * no default branch exists.
     */
    public static BooleanProperty getPropertyForDirection(Direction direction) {
        return switch (direction) {
            case NORTH -> NORTH;
            case SOUTH -> SOUTH;
            case EAST -> EAST;
            case WEST -> WEST;
            case UP -> UP;
            case DOWN -> DOWN;
        };
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return MapCodec.unit(this);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(ACTIVE, NORTH, SOUTH, EAST, WEST, UP, DOWN);
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.MODEL;
    }

    @Override
    public @Nullable BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new CableBlockEntity(pos, state);
    }

    @Nullable
    @Override
    public <T extends BlockEntity> BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // No ticker on the client, so CableBlockEntity.tick runs only on the server.
        // createTickerHelper returns a ticker only when the type is the CABLE type.
        if (level.isClientSide) return null;
        return createTickerHelper(type, GreatStorageModBlockEntities.CABLE.get(),
                (lvl, pos, st, be) -> be.tick(lvl, pos, st));
    }

    // ---- connections ----

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // At placement the cable's own block entity normally does not exist yet. The first check
        // in canConnect finds no cable, so only the neighbours decide.
        return withConnections(defaultBlockState(), context.getLevel(), context.getClickedPos());
    }

    @Override
    protected BlockState updateShape(BlockState state, Direction direction, BlockState neighborState, LevelAccessor level,
            BlockPos pos, BlockPos neighborPos) {
        // Only the face toward the changed neighbour is recomputed; the other five flags keep
        // their values.
        return state.setValue(getPropertyForDirection(direction), canConnect(level, pos, direction));
    }

    /**
     * Recomputes all six faces. It is used at placement and after a part is taken off, when any
     * face may have changed.
     */
    private static BlockState withConnections(BlockState state, BlockGetter level, BlockPos pos) {
        for (Direction dir : Direction.values()) {
            state = state.setValue(getPropertyForDirection(dir), canConnect(level, pos, dir));
        }
        return state;
    }

    /** A face connects to a neighbouring network block unless a part sits on either side of it. */
    private static boolean canConnect(BlockGetter level, BlockPos pos, Direction dir) {
        // A part on either side blocks the link. For example, a part on this cable's east face, or
        // on the east neighbour's west face, both make EAST false.
        if (level.getBlockEntity(pos) instanceof CableBlockEntity cable && cable.hasPart(dir)) {
            return false;
        }
        BlockEntity neighbor = level.getBlockEntity(pos.relative(dir));
        if (neighbor instanceof CableBlockEntity other && other.hasPart(dir.getOpposite())) {
            return false;
        }
        // If neither side has a part, the link depends only on the neighbour's block entity. Air
        // or plain blocks have no INetworkNode entity, so they give false.
        return neighbor instanceof INetworkNode;
    }

    // ---- interaction ----

    @Override
    protected ItemInteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos, Player player,
            InteractionHand hand, BlockHitResult hitResult) {
        if (!(level.getBlockEntity(pos) instanceof CableBlockEntity cable)) {
            // Falling through to the default interaction sends the click on to useWithoutItem.
            return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
        }
        if (stack.getItem() instanceof FacadeCutterItem) {
            Direction face = targetFace(hitResult, pos, cable);
            // With no facade on the target face, SKIP_DEFAULT stops the click here, so the cutter
            // never opens a part menu or removes a part.
            if (!cable.hasCover(face)) return ItemInteractionResult.SKIP_DEFAULT_BLOCK_INTERACTION;
            if (!level.isClientSide) {
                takeCover(cable, face, player);
            }
            return ItemInteractionResult.sidedSuccess(level.isClientSide);
        }
        if (stack.getItem() instanceof CableFacadeItem) {
            // Facades go on the clicked side itself, not on the face that targetFace would pick.
            Direction face = hitResult.getDirection();
            Block facade = CableFacadeItem.getBlock(stack);
            // An item with no facade block, or a face that already has a cover, fails without
            // changing anything.
            if (facade == null || cable.hasCover(face)) return ItemInteractionResult.FAIL;
            if (!level.isClientSide) {
                cable.setCover(face, facade.defaultBlockState());
                if (!player.isCreative()) {
                    stack.shrink(1);
                }
            }
            return ItemInteractionResult.sidedSuccess(level.isClientSide);
        }
        // Any other held item falls through to useWithoutItem, so parts can be opened even while
        // the hand holds something.
        return ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult hitResult) {
        if (!(level.getBlockEntity(pos) instanceof CableBlockEntity cable)) {
            return InteractionResult.PASS;
        }
        Direction face = targetFace(hitResult, pos, cable);
        // When sneaking, the cover is removed before the part. A face with both needs two sneak
        // clicks: the first takes the facade, the second takes the part.
        if (player.isShiftKeyDown()) {
            if (cable.hasCover(face)) {
                if (!level.isClientSide) takeCover(cable, face, player);
                return InteractionResult.sidedSuccess(level.isClientSide);
            }
            if (cable.hasPart(face)) {
                if (!level.isClientSide) takePart(level, pos, cable, face, player);
                return InteractionResult.sidedSuccess(level.isClientSide);
            }
            return InteractionResult.PASS;
        }
        ICablePart part = cable.getPart(face);
        if (part == null) return InteractionResult.PASS;
        // The menu opens only on the server and only when the part supplies a provider. A null
        // provider still returns success.
        if (!level.isClientSide) {
            MenuProvider provider = part.createMenuProvider(cable, face);
            if (provider != null) {
                player.openMenu(provider, buf -> part.writeOpenData(buf, pos, face));
            }
        }
        return InteractionResult.sidedSuccess(level.isClientSide);
    }

    /**
     * The face the player aims at: the hit side when a part or facade sits there, else the main axis of the hit
     * point seen from the block centre (the same rule as the Jade tooltip).
     */
    private static Direction targetFace(BlockHitResult hit, BlockPos pos, CableBlockEntity cable) {
        Direction side = hit.getDirection();
        // A part or cover on the hit side always wins over the geometric rule below.
        if (cable.hasPart(side) || cable.hasCover(side)) return side;
        Vec3 v = hit.getLocation();
        double dx = v.x - (pos.getX() + 0.5);
        double dy = v.y - (pos.getY() + 0.5);
        double dz = v.z - (pos.getZ() + 0.5);
        double ax = Math.abs(dx), ay = Math.abs(dy), az = Math.abs(dz);
        // Example: a hit at pos + (0.9, 0.6, 0.5) gives dx=0.4, dy=0.1, dz=0, so the result is
        // EAST. Ties go to X, then Y, then Z. A hit exactly at the centre gives WEST, because dx >
        // 0 is false.
        if (ax >= ay && ax >= az) return dx > 0 ? Direction.EAST : Direction.WEST;
        if (ay >= az) return dy > 0 ? Direction.UP : Direction.DOWN;
        return dz > 0 ? Direction.SOUTH : Direction.NORTH;
    }

    private static void takeCover(CableBlockEntity cable, Direction face, Player player) {
        BlockState cover = cable.removeCover(face);
        // removeCover returning null gives nothing back. Creative players get no facade item.
        if (cover != null && !player.isCreative()) {
            player.getInventory().placeItemBackInInventory(CableFacadeItem.of(cover.getBlock()));
        }
    }

    private static void takePart(Level level, BlockPos pos, CableBlockEntity cable, Direction face, Player player) {
        ICablePart part = cable.removePart(face);
        if (part == null) return;
        // The part's contents drop at the cable's position before its item goes back to the
        // player.
        part.dropContents(level, pos);
        if (!player.isCreative()) {
            player.getInventory().placeItemBackInInventory(new ItemStack(part.getDropItem()));
        }
        // 这一面空出来后可能连上相邻的网络方块
        BlockState state = level.getBlockState(pos);
        BlockState updated = withConnections(state, level, pos);
        // BlockState objects are shared per property combination, so != means some flag really
        // changed. setBlock runs only then, with UPDATE_CLIENTS alone, which sends the change to
        // clients.
        if (updated != state) {
            level.setBlock(pos, updated, Block.UPDATE_CLIENTS);
        }
    }

    // ---- removal ----

    @Override
    protected void onRemove(BlockState state, Level level, BlockPos pos, BlockState newState, boolean movedByPiston) {
        // The same block with a new state, such as a connection flag or ACTIVE changing, keeps its
        // parts, covers and network.
        if (state.is(newState.getBlock())) {
            super.onRemove(state, level, pos, newState, movedByPiston);
            return;
        }
        INetwork network = null;
        if (level.getBlockEntity(pos) instanceof CableBlockEntity cable) {
            // Each part drops its contents and then its own item. Each cover then drops as a
            // facade item.
            for (ICablePart part : cable.getParts().values()) {
                part.dropContents(level, pos);
                Containers.dropItemStack(level, pos.getX(), pos.getY(), pos.getZ(), new ItemStack(part.getDropItem()));
            }
            for (BlockState cover : cable.getCovers().values()) {
                Containers.dropItemStack(level, pos.getX(), pos.getY(), pos.getZ(), CableFacadeItem.of(cover.getBlock()));
            }
            // Read before super.onRemove, which removes the block entity when the block changes.
            network = cable.getNetwork();
        }
        super.onRemove(state, level, pos, newState, movedByPiston);
        // 线缆断开可能把网络分成几段：从控制器重新构建
        if (network != null) {
            NetworkManager.get().splitNetwork(level, network);
        }
    }
}
