package net.solvetro.greatstorage;

import java.util.List;

import com.google.gson.JsonParser;
import com.mojang.authlib.GameProfile;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.Connection;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.ItemInteractionResult;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModList;
import net.neoforged.fml.ModLoader;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.capabilities.BlockCapability;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.client.event.EntityRenderersEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.event.RegisterMenuScreensEvent;
import net.neoforged.neoforge.network.PacketDistributor;

/** The host's part for the tests: starts the mod once per run (registries are global), makes levels and players. */
public final class TestHost {
    public static final IEventBus MOD_BUS = BusBuilder.builder().build();
    public static final List<String> LOADED_MODS = List.of("mekanism", "ars_nouveau", "create", "curios");

    static {
        // The game's config folder (client favourites are saved there) is a fresh temporary folder.
        try {
            FMLPaths.CONFIGDIR.set(java.nio.file.Files.createTempDirectory("great_storage_config"));
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
        LOADED_MODS.forEach(id -> ModList.get().addMod(id, id));
        ModLoader.constructMod(MOD_BUS, GreatStorageMod.class,
                List.of("net.solvetro.greatstorage.init.GreatStorageModBlockEntities",
                        "net.solvetro.greatstorage.init.GreatStorageModScreens"));
        ModLoader.startMod(MOD_BUS);
        // The client's registration events, posted by the client host after startup.
        MOD_BUS.post(new RegisterMenuScreensEvent());
        MOD_BUS.post(new EntityRenderersEvent.RegisterRenderers());
        MOD_BUS.post(new RegisterKeyMappingsEvent(Minecraft.getInstance().options));
    }

    private TestHost() {
    }

    public static ServerLevel level() {
        ServerLevel level = new ServerLevel(new MinecraftServer(), Level.OVERWORLD);
        level.setRecipeManager(new RecipeManager());
        return level;
    }

    /** The host loads a data-pack recipe (its JSON) into the level's recipe manager. */
    public static void recipe(ServerLevel level, String id, String json) {
        level.getRecipeManager().addRecipe(RecipeManager.fromJson(ResourceLocation.parse(id),
                JsonParser.parseString(json).getAsJsonObject(), level.registryAccess()));
    }

    /** A server player with its client player, connected for payloads both ways. */
    public static ServerPlayer player(ServerLevel level) {
        ServerPlayer player = new ServerPlayer(level.getServer(), level, new GameProfile(java.util.UUID.randomUUID(), "Steve"));
        new ServerGamePacketListenerImpl(level.getServer(), new Connection(), player);
        level.addNewPlayer(player);
        ClientLevel clientLevel = new ClientLevel(Level.OVERWORLD, level.registryAccess());
        clientLevel.setRecipeManager(level.getRecipeManager()); // the server sends its recipes to a joining client
        LocalPlayer client = new LocalPlayer(clientLevel, BlockPos.ZERO, player.getGameProfile());
        client.level().setRecipeManager(level.getRecipeManager()); // joining, the client receives the server's recipes
        player.clientPlayer = client;
        Minecraft.getInstance().player = client;
        Minecraft.getInstance().level = clientLevel;
        PacketDistributor.connect(player, client);
        return player;
    }

    /** The player places the block item at pos (an air block, which placing replaces). */
    public static void place(ServerPlayer player, BlockPos pos, ItemLike item) {
        player.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(item));
        BlockHitResult hit = new BlockHitResult(new Vec3(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5), Direction.UP, pos, false);
        item.asItem().useOn(new UseOnContext(player, InteractionHand.MAIN_HAND, hit));
    }

    /** The player uses the block at pos with an empty hand. */
    public static void use(ServerPlayer player, BlockPos pos) {
        player.setItemSlot(EquipmentSlot.MAINHAND, ItemStack.EMPTY);
        BlockHitResult hit = new BlockHitResult(new Vec3(pos.getX() + 0.5, pos.getY() + 1, pos.getZ() + 0.5), Direction.UP, pos, false);
        player.level().getBlockState(pos).useWithoutItem(player.level(), player, hit);
    }

    /** The player uses the stack in hand on the block at pos: the block's useItemOn, then the item's useOn. */
    public static InteractionResult useItemOn(ServerPlayer player, BlockPos pos, ItemStack stack) {
        player.setItemSlot(EquipmentSlot.MAINHAND, stack);
        BlockHitResult hit = new BlockHitResult(new Vec3(pos.getX() + 0.5, pos.getY() + 1, pos.getZ() + 0.5), Direction.UP, pos, false);
        ItemInteractionResult result = player.level().getBlockState(pos).useItemOn(stack, player.level(), player, InteractionHand.MAIN_HAND, hit);
        if (result.consumesAction()) return result.result();
        return stack.getItem().useOn(new UseOnContext(player, InteractionHand.MAIN_HAND, hit));
    }

    /**
     * The player clicks the given face of the block at pos holding stack, as the game does: unless sneaking with an
     * item, the block's useItemOn, then (when it passes to the default) its useWithoutItem; then the item's useOn.
     */
    public static InteractionResult useItemOn(ServerPlayer player, BlockPos pos, Direction face, ItemStack stack) {
        player.setItemSlot(EquipmentSlot.MAINHAND, stack);
        Level level = player.level();
        BlockHitResult hit = new BlockHitResult(new Vec3(pos.getX() + 0.5 + face.getStepX() * 0.5,
                pos.getY() + 0.5 + face.getStepY() * 0.5, pos.getZ() + 0.5 + face.getStepZ() * 0.5), face, pos, false);
        if (!player.isShiftKeyDown() || stack.isEmpty()) {
            ItemInteractionResult result = level.getBlockState(pos).useItemOn(stack, level, player, InteractionHand.MAIN_HAND, hit);
            if (result.consumesAction()) return result.result();
            if (result == ItemInteractionResult.PASS_TO_DEFAULT_BLOCK_INTERACTION) {
                InteractionResult used = level.getBlockState(pos).useWithoutItem(level, player, hit);
                if (used.consumesAction()) return used;
            }
        }
        return stack.isEmpty() ? InteractionResult.PASS : stack.getItem().useOn(new UseOnContext(player, InteractionHand.MAIN_HAND, hit));
    }

    /** Another mod's machine at pos: a block with a block entity whose capability gives handler on every side. */
    public static <T> void machine(ServerLevel level, BlockPos pos, BlockCapability<T, Direction> capability, T handler) {
        Block block = new Block(BlockBehaviour.Properties.of());
        new RegisterCapabilitiesEvent().registerBlock(capability, (l, p, state, be, side) -> handler, block);
        level.setBlock(pos, block.defaultBlockState(), 3);
        level.setBlockEntity(new BlockEntity(
                BlockEntityType.Builder.of((p, s) -> null, block).build(null), pos, block.defaultBlockState()));
    }

    public static void tick(ServerLevel level, int ticks) {
        for (int i = 0; i < ticks; i++) {
            level.tick();
            level.players().forEach(ServerPlayer::tick);
        }
    }
}
