// Stand-in for Minecraft's net.minecraft.world.level.Level: holds block states and block entities by position, entities, and game time.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.lighting.LevelLightEngine;
import net.neoforged.neoforge.capabilities.BlockCapability;
import org.jetbrains.annotations.Nullable;

public abstract class Level implements LevelAccessor {
    public static final ResourceKey<Registry<Level>> DIMENSION_REGISTRY =
            ResourceKey.createRegistryKey(ResourceLocation.withDefaultNamespace("dimension"));
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(DIMENSION_REGISTRY, ResourceLocation.withDefaultNamespace("overworld"));
    public static final ResourceKey<Level> NETHER = ResourceKey.create(DIMENSION_REGISTRY, ResourceLocation.withDefaultNamespace("the_nether"));

    private static final int MAX_UPDATE_DEPTH = 512;

    public final boolean isClientSide;
    private final ResourceKey<Level> dimension;
    private final RegistryAccess registryAccess;
    private final Map<BlockPos, BlockState> states = new HashMap<>();
    private final Map<BlockPos, BlockEntity> blockEntities = new LinkedHashMap<>();
    private final List<BlockEntity> pendingLoad = new ArrayList<>();
    private final List<Entity> entities = new ArrayList<>();
    private final LevelLightEngine lightEngine = new LevelLightEngine();
    @Nullable
    private RecipeManager recipeManager;
    private long gameTime;

    protected Level(ResourceKey<Level> dimension, RegistryAccess registryAccess, boolean isClientSide) {
        this.dimension = dimension;
        this.registryAccess = registryAccess;
        this.isClientSide = isClientSide;
    }

    public ResourceKey<Level> dimension() {
        return dimension;
    }

    @Override
    public boolean isClientSide() {
        return isClientSide;
    }

    public RegistryAccess registryAccess() {
        return registryAccess;
    }

    @Override
    public long getGameTime() {
        return gameTime;
    }

    public RecipeManager getRecipeManager() {
        // Throws until setRecipeManager has run, whereas each of the game's level kinds supplies
        // its own recipe manager.
        if (recipeManager == null) {
            throw new IllegalStateException("No recipe manager was given to " + this);
        }
        return recipeManager;
    }

    /** The host gives the level the recipes it knows. */
    public void setRecipeManager(RecipeManager recipeManager) {
        this.recipeManager = recipeManager;
    }

    @Nullable
    public MinecraftServer getServer() {
        return null;
    }

    public abstract List<? extends Player> players();

    public LevelLightEngine getLightEngine() {
        return lightEngine;
    }

    // ---- blocks ----

    @Override
    public BlockState getBlockState(BlockPos pos) {
        // A position never set reads as air at any height here, while the game gives void air
        // outside the build height.
        BlockState state = states.get(pos);
        return state != null ? state : Blocks.AIR.defaultBlockState();
    }

    public boolean setBlockAndUpdate(BlockPos pos, BlockState state) {
        return setBlock(pos, state, Block.UPDATE_ALL);
    }

    @Override
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        return setBlock(pos, state, flags, MAX_UPDATE_DEPTH);
    }

    /**
     * Puts the state at the position: the old state's onRemove runs (which by default drops a block entity of another
     * block), a block entity is made for an EntityBlock that has none, the new state's onPlace runs; then neighbours are
     * told (neighborChanged with UPDATE_NEIGHBORS, updateShape unless UPDATE_KNOWN_SHAPE).
     */
    public boolean setBlock(BlockPos pos, BlockState state, int flags, int recursionLeft) {
        pos = pos.immutable();
        BlockState old = getBlockState(pos);
        if (old == state) {
            return false;
        }
        if (state.isAir()) {
            states.remove(pos);
        } else {
            states.put(pos, state);
        }
        if (!isClientSide) {
            old.onRemove(this, pos, state, false);
        } else if (old.hasBlockEntity() && !old.is(state.getBlock())) {
            removeBlockEntity(pos);
        }
        if (getBlockState(pos) != state) {
            return false;
        }
        if (state.getBlock() instanceof EntityBlock entityBlock) {
            BlockEntity be = blockEntities.get(pos);
            if (be != null && !be.getType().isValid(state)) {
                removeBlockEntity(pos);
                be = null;
            }
            if (be == null) {
                be = entityBlock.newBlockEntity(pos, state);
                if (be != null) {
                    setBlockEntity(be);
                }
            } else {
                be.setBlockState(state);
            }
        }
        if (!isClientSide) {
            state.onPlace(this, pos, old, false);
        }
        if ((flags & Block.UPDATE_CLIENTS) != 0) {
            sendBlockUpdated(pos, old, state, flags);
        }
        if ((flags & Block.UPDATE_NEIGHBORS) != 0) {
            updateNeighborsAt(pos, state.getBlock());
        }
        // Only the direct neighbours' shapes are updated here; the game also runs the indirect
        // neighbour shape updates of the old and new states.
        if ((flags & Block.UPDATE_KNOWN_SHAPE) == 0 && recursionLeft > 0) {
            int neighbourFlags = flags & ~(Block.UPDATE_NEIGHBORS);
            for (Direction direction : Direction.values()) {
                BlockPos neighborPos = pos.relative(direction);
                BlockState neighbor = getBlockState(neighborPos);
                BlockState updated = neighbor.updateShape(direction.getOpposite(), state, this, neighborPos, pos);
                if (updated != neighbor) {
                    // A neighbour whose updateShape gives air is simply replaced here, with no
                    // drops, while the game destroys it through destroyBlock and drops its items.
                    setBlock(neighborPos, updated, neighbourFlags, recursionLeft - 1);
                }
            }
        }
        return true;
    }

    public boolean removeBlock(BlockPos pos, boolean isMoving) {
        // Always leaves air and ignores isMoving, while the game leaves the block's fluid, such as
        // water from a waterlogged block, and passes isMoving on in the flags.
        return setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
    }

    public boolean destroyBlock(BlockPos pos, boolean dropBlock) {
        return destroyBlock(pos, dropBlock, null);
    }

    /** Breaks the block; with dropBlock the block's item drops (see {@link Block#dropResources}). */
    public boolean destroyBlock(BlockPos pos, boolean dropBlock, @Nullable Entity breaker) {
        BlockState state = getBlockState(pos);
        if (state.isAir()) {
            return false;
        }
        if (dropBlock) {
            ItemStack tool = breaker instanceof LivingEntity living ? living.getMainHandItem() : ItemStack.EMPTY;
            Block.dropResources(state, this, pos, getBlockEntity(pos), breaker, tool);
        }
        return removeBlock(pos, false);
    }

    public void updateNeighborsAt(BlockPos pos, Block sourceBlock) {
        // Neighbours are told in Direction.values() order (down, up, north, south, west, east),
        // unlike the game, which uses west, east, down, up, north, south and also posts a
        // neighbour notify event.
        for (Direction direction : Direction.values()) {
            BlockPos neighborPos = pos.relative(direction);
            getBlockState(neighborPos).handleNeighborChanged(this, neighborPos, sourceBlock, pos, false);
        }
    }

    /** Would send the change to the clients watching the position; there are none here. */
    public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags) {
    }

    // ---- redstone ----

    public int getSignal(BlockPos pos, Direction direction) {
        // Only the block's own signal is read; the game also passes on power that reaches a solid
        // conducting block, so signals through such blocks are not seen here.
        return getBlockState(pos).getSignal(this, pos, direction);
    }

    public boolean hasNeighborSignal(BlockPos pos) {
        return getBestNeighborSignal(pos) > 0;
    }

    public int getBestNeighborSignal(BlockPos pos) {
        int best = 0;
        for (Direction direction : Direction.values()) {
            best = Math.max(best, getSignal(pos.relative(direction), direction));
        }
        return best;
    }

    // ---- block entities ----

    @Override
    @Nullable
    public BlockEntity getBlockEntity(BlockPos pos) {
        BlockEntity be = blockEntities.get(pos);
        return be != null && !be.isRemoved() ? be : null;
    }

    /** Adds a block entity at its position (replacing one there); its onLoad runs on the next tick. */
    public void setBlockEntity(BlockEntity be) {
        BlockPos pos = be.getBlockPos();
        if (!be.getType().isValid(getBlockState(pos))) {
            return;
        }
        BlockEntity previous = blockEntities.put(pos, be);
        if (previous != null && previous != be) {
            previous.setRemoved();
        }
        be.setLevel(this);
        be.clearRemoved();
        pendingLoad.add(be);
    }

    public void removeBlockEntity(BlockPos pos) {
        BlockEntity be = blockEntities.remove(pos);
        if (be != null) {
            be.setRemoved();
            pendingLoad.remove(be);
        }
    }

    public <T, C> T getCapability(BlockCapability<T, C> capability, BlockPos pos, C context) {
        return capability.getCapability(this, pos, null, null, context);
    }

    // ---- entities ----

    public boolean addFreshEntity(Entity entity) {
        // Always returns true, and adding the same entity twice lists it twice, while the game's
        // server level refuses an entity whose UUID it already holds.
        entity.setLevel(this);
        entities.add(entity);
        return true;
    }

    public Iterable<Entity> getAllEntities() {
        return entities;
    }

    // ---- ticking ----

    /** One game tick: pending onLoad calls, then every block entity ticker from its EntityBlock. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void tick() {
        gameTime++;
        List<BlockEntity> loading = new ArrayList<>(pendingLoad);
        pendingLoad.clear();
        for (BlockEntity be : loading) {
            if (!be.isRemoved()) {
                be.onLoad();
            }
        }
        for (BlockEntity be : new ArrayList<>(blockEntities.values())) {
            if (be.isRemoved()) {
                continue;
            }
            BlockState state = getBlockState(be.getBlockPos());
            if (state.getBlock() instanceof EntityBlock entityBlock && be.getType().isValid(state)) {
                BlockEntityTicker ticker = entityBlock.getTicker(this, state, (BlockEntityType) be.getType());
                if (ticker != null) {
                    ticker.tick(this, be.getBlockPos(), state, be);
                }
            }
        }
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + dimension.location() + "]";
    }
}
