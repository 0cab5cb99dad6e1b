package net.solvetro.greatstorage;

import java.util.List;

import com.mojang.authlib.GameProfile;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.item.crafting.RecipeManager;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModList;
import net.neoforged.fml.ModLoader;
import net.neoforged.neoforge.network.PacketDistributor;

/** The host's part for the tests: starts the mod once per run (registries are global), makes levels and players. */
public final class TestHost {
    public static final IEventBus MOD_BUS = BusBuilder.builder().build();
    public static final List<String> LOADED_MODS = List.of("mekanism", "ars_nouveau", "create", "curios");

    static {
        LOADED_MODS.forEach(id -> ModList.get().addMod(id, id));
        ModLoader.constructMod(MOD_BUS, GreatStorageMod.class,
                List.of("net.solvetro.greatstorage.init.GreatStorageModBlockEntities"));
        ModLoader.startMod(MOD_BUS);
    }

    private TestHost() {
    }

    public static ServerLevel level() {
        ServerLevel level = new ServerLevel(new MinecraftServer(), Level.OVERWORLD);
        level.setRecipeManager(new RecipeManager());
        return level;
    }

    /** A server player with its client player, connected for payloads both ways. */
    public static ServerPlayer player(ServerLevel level) {
        ServerPlayer player = new ServerPlayer(level.getServer(), level, new GameProfile(java.util.UUID.randomUUID(), "Steve"));
        level.addNewPlayer(player);
        LocalPlayer client = new LocalPlayer(new ClientLevel(Level.OVERWORLD, level.registryAccess()), BlockPos.ZERO, player.getGameProfile());
        player.clientPlayer = client;
        Minecraft.getInstance().player = client;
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

    public static void tick(ServerLevel level, int ticks) {
        for (int i = 0; i < ticks; i++) {
            level.tick();
            level.players().forEach(ServerPlayer::tick);
        }
    }
}
