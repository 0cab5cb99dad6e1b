package net.solvetro.greatstorage.world.inventory;

import java.util.Collections;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

import net.solvetro.greatstorage.api.network.INetwork;
import net.solvetro.greatstorage.api.storage.StorageStack;
import net.solvetro.greatstorage.storage.channel.ItemStorageKey;
import net.minecraft.server.level.ServerPlayer;

/**
 * Common contract of every menu that shows the network's item list
 * (terminals, terminal parts, wireless terminals, pattern encoder).
 * The terminal packets only talk to this interface.
 */
public interface ITerminalMenu {

    /** Client: the item snapshot sent by the server. */
    void setNetworkItems(List<StorageStack<ItemStorageKey>> items);

    /** The network this menu reads from and writes to. */
    @Nullable
    INetwork getNetwork();

    /** Server: push a fresh item snapshot to {@code player}. */
    void sendUpdateToPlayer(ServerPlayer player);

    /** Client: keys the network can craft. Menus without craft support ignore it. */
    default void setCraftableKeys(Set<ItemStorageKey> keys) {
    }

    default Set<ItemStorageKey> getCraftableKeys() {
        return Collections.emptySet();
    }
}
