/*
 * Runs a complete scenario without a game window. It starts the mod on a new event bus and builds
 * a server level with one player, whose client-side twin is paired to it through
 * PacketDistributor. It then places a controller, cable, drive and terminal, puts a storage disk
 * in the drive, opens the terminal and inserts two stacks. Blocks are placed and ticked before the
 * terminal opens, and the client menu's listing is printed only after the ticks that follow the
 * inserts.
 */
package net.solvetro.greatstorage.example;

import java.util.List;
import java.util.UUID;

import com.mojang.authlib.GameProfile;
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
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModLoader;
import net.neoforged.neoforge.network.PacketDistributor;
import net.solvetro.greatstorage.GreatStorageMod;
import net.solvetro.greatstorage.block.entity.UniversalDriveBlockEntity;
import net.solvetro.greatstorage.init.GreatStorageModItems;
import net.solvetro.greatstorage.network.packet.TerminalInteractPacket;
import net.solvetro.greatstorage.world.inventory.TerminalMenu;

/** Does the host's part: starts the mod on the stand-in, places a small network and stores items through a terminal. */
public final class Example {
    public static void main(String[] args) {
        IEventBus modBus = BusBuilder.builder().build();
        ModLoader.constructMod(modBus, GreatStorageMod.class, List.of("net.solvetro.greatstorage.init.GreatStorageModBlockEntities"));
        ModLoader.startMod(modBus);

        ServerLevel level = new ServerLevel(new MinecraftServer(), Level.OVERWORLD);
        ServerPlayer player = new ServerPlayer(level.getServer(), level, new GameProfile(UUID.randomUUID(), "Alex"));
        level.addNewPlayer(player);
        player.clientPlayer = new LocalPlayer(new ClientLevel(Level.OVERWORLD, level.registryAccess()), BlockPos.ZERO, player.getGameProfile());
        // The code below relies on this pairing: the menu opened on the server is later read back
        // as clientPlayer.containerMenu, and sendToServer reaches this player.
        PacketDistributor.connect(player, player.clientPlayer);

        // Layout: controller (0,64,0), cable (1,64,0), drive (2,64,0), terminal (1,64,1). The
        // drive and the terminal touch the controller only through the cable.
        BlockPos controller = new BlockPos(0, 64, 0);
        place(player, controller, GreatStorageModItems.CREATIVE_CONTROLLER.get());
        place(player, controller.east(), GreatStorageModItems.CABLE.get());
        place(player, controller.offset(2, 0, 0), GreatStorageModItems.UNIVERSAL_DRIVE.get());
        place(player, controller.east().south(), GreatStorageModItems.TERMINAL.get());
        ((UniversalDriveBlockEntity) level.getBlockEntity(controller.offset(2, 0, 0))).getItemHandler()
                .insertItem(0, new ItemStack(GreatStorageModItems.STORAGE_DISK_1K.get()), false);
        tick(level, player);

        BlockPos terminal = controller.east().south();
        // (1.5, 65, 1.5) is the centre of the terminal's top face, which matches Direction.UP.
        level.getBlockState(terminal).useWithoutItem(level, player,
                new BlockHitResult(new Vec3(1.5, 65, 1.5), Direction.UP, terminal, false));
        TerminalMenu client = (TerminalMenu) player.clientPlayer.containerMenu;
        // Quartz 40 and ice 3. Each stack is first put on the server menu's cursor, then announced
        // with an INSERT packet. The packet gets a copy, so it does not share the ItemStack object
        // held on the cursor.
        for (ItemStack stack : new ItemStack[] {new ItemStack(Items.QUARTZ, 40), new ItemStack(Items.ICE, 3)}) {
            player.containerMenu.setCarried(stack);
            PacketDistributor.sendToServer(new TerminalInteractPacket(TerminalInteractPacket.InteractAction.INSERT, stack.copy(), 0, false));
        }
        tick(level, player);

        System.out.println("Items in the network, as the terminal lists them:");
        // Prints count and item for each entry, for example "40 x" followed by the quartz item.
        client.getFilteredItems().forEach(s -> System.out.println("  " + s.count() + " x " + s.resource().item()));
    }

    private static void tick(ServerLevel level, ServerPlayer player) {
        // Two rounds, each ticking the level and then the player.
        for (int i = 0; i < 2; i++) {
            level.tick();
            player.tick();
        }
    }

    private static void place(ServerPlayer player, BlockPos pos, ItemLike item) {
        // The item is put in the main hand first, so the UseOnContext built for MAIN_HAND sees
        // that stack. The hit point is the centre of pos, on its UP face.
        player.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(item));
        item.asItem().useOn(new UseOnContext(player, InteractionHand.MAIN_HAND,
                new BlockHitResult(new Vec3(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5), Direction.UP, pos, false)));
    }
}
