// Stand-in for Minecraft's net.minecraft.server.level.ServerPlayer: the server side player; opens menus, builds their client copy from the extra data and syncs it.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
import java.util.OptionalInt;
import java.util.function.Consumer;

import javax.annotation.Nullable;

import com.mojang.authlib.GameProfile;
import io.netty.buffer.Unpooled;
import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerSynchronizer;
import net.minecraft.world.item.ItemStack;

public class ServerPlayer extends Player {
    public final MinecraftServer server;
    public ServerGamePacketListenerImpl connection;
    /** Host: the client side player of this connection; null builds the client menu on this player's own inventory. */
    @Nullable
    public Player clientPlayer;
    /** Host: the client copy of the open menu, built by its MenuType from the extra data bytes; null when none is open. */
    @Nullable
    public AbstractContainerMenu clientMenu;
    @Nullable
    public Component clientMenuTitle;
    /** Host: every chat / action bar message sent to this player, oldest first. */
    public final List<Component> receivedMessages = new ArrayList<>();
    /** Host: every payload sent to this player through PacketDistributor, oldest first. */
    public final List<CustomPacketPayload> receivedPayloads = new ArrayList<>();
    private int containerCounter;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile gameProfile) {
        super(level, BlockPos.ZERO, 0.0F, gameProfile);
        this.server = server;
    }

    public ServerLevel serverLevel() {
        return (ServerLevel) level();
    }

    @Override
    public void displayClientMessage(Component message, boolean actionBar) {
        receivedMessages.add(message);
        if (clientPlayer != null) clientPlayer.displayClientMessage(message, actionBar);
    }

    @Override
    public void sendSystemMessage(Component message) {
        receivedMessages.add(message);
        if (clientPlayer != null) clientPlayer.sendSystemMessage(message);
    }

    @Override
    public OptionalInt openMenu(@Nullable MenuProvider provider) {
        return openMenu(provider, null);
    }

    /**
     * Builds the server menu, then the client copy: the extra data goes through a fresh buffer into the menu type's
     * factory, as the client would read it from the open-screen packet. The client menu becomes the client player's
     * open menu, and the server menu's changes are pushed into it from then on.
     */
    @Override
    public OptionalInt openMenu(@Nullable MenuProvider provider, @Nullable Consumer<RegistryFriendlyByteBuf> extraDataWriter) {
        if (provider == null) return OptionalInt.empty();
        if (containerMenu != inventoryMenu) closeContainer();
        containerCounter = containerCounter % 100 + 1;
        AbstractContainerMenu menu = provider.createMenu(containerCounter, getInventory(), this);
        if (menu == null) return OptionalInt.empty();

        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer(), registryAccess());
        if (extraDataWriter != null) extraDataWriter.accept(buf);
        Player receiver = clientPlayer != null ? clientPlayer : this;
        AbstractContainerMenu client = menu.getType().create(menu.containerId, receiver.getInventory(), buf);
        clientMenu = client;
        clientMenuTitle = provider.getDisplayName();
        if (clientPlayer != null) clientPlayer.containerMenu = client;

        containerMenu = menu;
        menu.setSynchronizer(new ContainerSynchronizer() {
            @Override
            public void sendSlotChange(AbstractContainerMenu source, int slot, ItemStack stack) {
                // Slots the client copy shares with the server (same level or inventory) already match.
                if (clientMenu == client && slot < client.slots.size() && !ItemStack.matches(client.getSlot(slot).getItem(), stack)) {
                    client.getSlot(slot).set(stack);
                }
            }

            @Override
            public void sendCarriedChange(AbstractContainerMenu source, ItemStack stack) {
                if (clientMenu == client) client.setCarried(stack);
            }

            @Override
            public void sendDataChange(AbstractContainerMenu source, int id, int value) {
                if (clientMenu == client) client.setData(id, value);
            }
        });
        return OptionalInt.of(menu.containerId);
    }

    /** Closes the open menu on both sides. */
    @Override
    public void closeContainer() {
        if (clientPlayer != null && clientMenu != null && clientPlayer.containerMenu == clientMenu) {
            clientPlayer.containerMenu = clientPlayer.inventoryMenu;
        }
        doCloseContainer();
    }

    /** Server side of closing (what the client's close packet triggers): the menu's removed hook, then back to the inventory. */
    public void doCloseContainer() {
        containerMenu.removed(this);
        containerMenu = inventoryMenu;
        clientMenu = null;
        clientMenuTitle = null;
    }

    /** One tick: closes a menu that is no longer valid, otherwise lets it broadcast its changes. */
    @Override
    public void tick() {
        super.tick();
        if (containerMenu != inventoryMenu && !containerMenu.stillValid(this)) {
            closeContainer();
        }
        containerMenu.broadcastChanges();
    }
}
