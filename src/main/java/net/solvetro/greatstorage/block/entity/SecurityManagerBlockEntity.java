/*
 * Decides what each player may do on the network by looking up their UUID in a map of card
 * policies, falling back to one shared default policy. The map is kept beside nine card slots.
 * Every slot change runs rebuildCardPolicies, which gives newly bound players full access and
 * drops players whose card is gone. After that, togglePermission and the setters edit individual
 * entries. As a network node it copies the network's active flag onto its ACTIVE block state, and
 * it saves slots, default and card policies to NBT.
 */
package net.solvetro.greatstorage.block.entity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.solvetro.greatstorage.api.network.INetwork;
import net.solvetro.greatstorage.api.network.INetworkNode;
import net.solvetro.greatstorage.api.security.SecurityPermissions;
import net.solvetro.greatstorage.block.SecurityManagerBlock;
import net.solvetro.greatstorage.init.GreatStorageModBlockEntities;
import net.solvetro.greatstorage.item.SecurityCardItem;
import net.solvetro.greatstorage.network.Network;
import net.solvetro.greatstorage.network.NetworkManager;
import net.solvetro.greatstorage.world.inventory.SecurityManagerMenu;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.Containers;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.items.ItemStackHandler;

/**
 * Security Manager Block Entity — manages per-player permissions on the network.
 * Holds up to 9 security cards and maintains a map of bound player UUID → SecurityPermissions.
 *
 * -1 slot index on togglePermission = default policy (applies to players without a card).
 */
public class SecurityManagerBlockEntity extends BlockEntity implements INetworkNode, MenuProvider {

    /**
     * togglePermission, rebuildCardPolicies, getCardEntries and drops all iterate exactly this
     * many slots.
     */
    public static final int CARD_SLOTS = 9;

    @Nullable
    private INetwork network;
    private boolean removing = false;

    // Default permissions for players without a card
    private SecurityPermissions defaultPolicy = SecurityPermissions.DEFAULT;

    // Per-card permissions: bound player UUID → permissions
    private final Map<UUID, SecurityPermissions> cardPolicies = new LinkedHashMap<>();

    // Card slots
    private final ItemStackHandler cardHandler = new ItemStackHandler(CARD_SLOTS) {
        // Handler insertions accept only Security Cards that are already bound, so an occupied
        // slot normally yields a player UUID. setStackInSlot does not go through this check.
        @Override
        public boolean isItemValid(int slot, ItemStack stack) {
            return stack.getItem() instanceof SecurityCardItem && SecurityCardItem.isBound(stack);
        }

        @Override
        protected void onContentsChanged(int slot) {
            setChanged();
            // After the entity is marked dirty, the policy map is resynced with the cards now
            // present on every slot edit.
            rebuildCardPolicies();
        }
    };

    public SecurityManagerBlockEntity(BlockPos pos, BlockState state) {
        super(GreatStorageModBlockEntities.SECURITY_MANAGER.get(), pos, state);
    }

    // ── Permission Queries ──

    /**
     * Gets the effective permissions for a player (by their UUID).
     * If they have a card inserted, use card permissions. Otherwise, default.
     */
    public SecurityPermissions getPermissions(UUID playerUUID) {
        // A plain map lookup. Two cards bound to the same player share one entry, and taking out
        // one of them keeps that entry while the other card remains.
        SecurityPermissions cardPerms = cardPolicies.get(playerUUID);
        return cardPerms != null ? cardPerms : defaultPolicy;
    }

    public SecurityPermissions getDefaultPolicy() {
        return defaultPolicy;
    }

    public void setDefaultPolicy(SecurityPermissions policy) {
        this.defaultPolicy = policy;
        setChanged();
    }

    public void setCardPolicy(UUID playerUUID, SecurityPermissions policy) {
        // Can add an entry for a UUID with no card inserted. Such an entry lasts only until the
        // next slot change, when rebuildCardPolicies drops it.
        cardPolicies.put(playerUUID, policy);
        setChanged();
    }

    /**
     * Toggles a permission for a given card slot.
     * cardSlot = -1 means "default policy".
     */
    public void togglePermission(int cardSlot, int permIndex, boolean value) {
        // Example: togglePermission(-1, 2, false) changes index 2 of the policy every cardless
        // player gets, while togglePermission(4, 2, false) changes only the player bound to the
        // card in slot 4.
        if (cardSlot == -1) {
            defaultPolicy = defaultPolicy.with(permIndex, value);
            setChanged();
        } else if (cardSlot >= 0 && cardSlot < CARD_SLOTS) {
            ItemStack card = cardHandler.getStackInSlot(cardSlot);
            UUID uuid = SecurityCardItem.getBoundPlayerUUID(card);
            // An empty or unbound slot gives null here, and the toggle is ignored. Slot values
            // other than -1 that fall outside 0 to 8 never get this far.
            if (uuid != null) {
                // When no entry exists yet, for example after a load whose saved list lacks this
                // player, the toggle builds on DEFAULT.
                SecurityPermissions current = cardPolicies.getOrDefault(uuid, SecurityPermissions.DEFAULT);
                cardPolicies.put(uuid, current.with(permIndex, value));
                setChanged();
            }
        }
    }

    public Map<UUID, SecurityPermissions> getCardPolicies() {
        // The returned view is read-only but live, so callers see later changes and cannot edit
        // the map.
        return Collections.unmodifiableMap(cardPolicies);
    }

    /**
     * Rebuilds the card policy map when card slots change.
     * Removes entries for removed cards, adds defaults for new cards.
     */
    private void rebuildCardPolicies() {
        // Collect UUIDs of all current cards
        Set<UUID> currentCardUUIDs = new HashSet<>();
        // Two cards bound to the same player add a single UUID and share one policy entry.
        for (int i = 0; i < CARD_SLOTS; i++) {
            ItemStack card = cardHandler.getStackInSlot(i);
            UUID uuid = SecurityCardItem.getBoundPlayerUUID(card);
            // putIfAbsent keeps an existing policy, so moving a card between slots does not reset
            // it. The keySet retainAll that follows removes whole map entries for players whose
            // card is gone.
            if (uuid != null) {
                currentCardUUIDs.add(uuid);
                // Ensure new cards get a policy entry (start with full access)
                cardPolicies.putIfAbsent(uuid, SecurityPermissions.FULL);
            }
        }

        // Remove entries for cards that are no longer inserted
        cardPolicies.keySet().retainAll(currentCardUUIDs);
    }

    public ItemStackHandler getCardHandler() {
        return cardHandler;
    }

    /**
     * Gets an ordered list of (slot, uuid, name, permissions) entries.
     * Only includes slots that have a bound card.
     */
    public List<CardEntry> getCardEntries() {
        // Entries come out in slot order and skip cards lacking either a UUID or a name. A bound
        // player with no map entry is reported with DEFAULT.
        List<CardEntry> entries = new ArrayList<>();
        for (int i = 0; i < CARD_SLOTS; i++) {
            ItemStack card = cardHandler.getStackInSlot(i);
            UUID uuid = SecurityCardItem.getBoundPlayerUUID(card);
            String name = SecurityCardItem.getBoundPlayerName(card);
            if (uuid != null && name != null) {
                SecurityPermissions perms = cardPolicies.getOrDefault(uuid, SecurityPermissions.DEFAULT);
                entries.add(new CardEntry(i, uuid, name, perms));
            }
        }
        return entries;
    }

    /**
     * A per-call snapshot of one occupied slot, carrying the slot index so callers can pass it
     * back to togglePermission.
     */
    public record CardEntry(int slot, UUID uuid, String name, SecurityPermissions permissions) {}

    // ── INetworkNode ──

    @Override
    public BlockPos getNodePos() {
        return worldPosition;
    }

    @Override
    public Level getNodeLevel() {
        return level;
    }

    @Nullable
    @Override
    public INetwork getNetwork() {
        return network;
    }

    @Override
    public void setNetwork(@Nullable INetwork network) {
        // Ignored during removal. Otherwise the new network is stored and, on the server, ACTIVE
        // is set to whether that network exists and reports itself active.
        if (removing) return;
        this.network = network;
        if (level != null && !level.isClientSide) {
            // A null network counts as inactive.
            boolean active = network != null && network.isActive();
            BlockState state = getBlockState();
            if (state.hasProperty(SecurityManagerBlock.ACTIVE)) {
                boolean current = state.getValue(SecurityManagerBlock.ACTIVE);
                if (current != active) {
                    level.setBlock(worldPosition, state.setValue(SecurityManagerBlock.ACTIVE, active), Block.UPDATE_CLIENTS);
                }
            }
        }
    }

    @Override
    public void onNetworkStateChanged(boolean active) {
        // Applies the same ACTIVE update as setNetwork, but takes the flag straight from the
        // network's notification.
        if (removing || level == null || level.isClientSide) return;
        BlockState state = getBlockState();
        if (state.hasProperty(SecurityManagerBlock.ACTIVE)) {
            boolean current = state.getValue(SecurityManagerBlock.ACTIVE);
            if (current != active) {
                level.setBlock(worldPosition, state.setValue(SecurityManagerBlock.ACTIVE, active), Block.UPDATE_CLIENTS);
            }
        }
    }

    @Override
    public void onNetworkTick() {
    }

    @Override
    public int getEnergyUsage() {
        // A constant usage reported to the network, whether or not any cards are inserted.
        return 2;
    }

    @Override
    public void setRemoved() {
        // removing goes up first, so setNetwork calls made while the network drops this node are
        // ignored.
        removing = true;
        if (network instanceof Network net) {
            net.removeNode(this);
        }
        super.setRemoved();
    }

    @Override
    public void onLoad() {
        // Only a server-side entity that has no network yet looks around. The first networked
        // neighbour in Direction order has its network handed to NetworkManager.splitNetwork, and
        // the loop ends there.
        super.onLoad();
        if (level == null || level.isClientSide) return;
        if (network != null) return;
        for (Direction dir : Direction.values()) {
            BlockEntity neighbor = level.getBlockEntity(worldPosition.relative(dir));
            if (neighbor instanceof INetworkNode node && node.getNetwork() != null) {
                NetworkManager.get().splitNetwork(level, node.getNetwork());
                return;
            }
        }
    }

    // ── MenuProvider ──

    @Override
    public Component getDisplayName() {
        return Component.translatable("block.great_storage.security_manager");
    }

    @Nullable
    @Override
    public AbstractContainerMenu createMenu(int containerId, Inventory playerInv, Player player) {
        return new SecurityManagerMenu(containerId, playerInv, this);
    }

    // ── NBT ──

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        // The card stacks are saved first, then the default policy, then one compound per map
        // entry.
        tag.put("Cards", cardHandler.serializeNBT(registries));
        tag.put("DefaultPolicy", defaultPolicy.save());
        ListTag policiesList = new ListTag();
        for (var entry : cardPolicies.entrySet()) {
            // Each entry reuses the permissions compound and adds the UUID as two longs beside it,
            // so loadAdditional reads both from the same compound.
            CompoundTag policyTag = entry.getValue().save();
            policyTag.putLong("UUIDMost", entry.getKey().getMostSignificantBits());
            policyTag.putLong("UUIDLeast", entry.getKey().getLeastSignificantBits());
            policiesList.add(policyTag);
        }
        tag.put("CardPolicies", policiesList);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        if (tag.contains("Cards")) {
            // Cards are restored before the policy map is refilled from its own list below.
            cardHandler.deserializeNBT(registries, tag.getCompound("Cards"));
        }
        if (tag.contains("DefaultPolicy")) {
            defaultPolicy = SecurityPermissions.load(tag.getCompound("DefaultPolicy"));
        }
        // The map is cleared and refilled only from the saved list, so nothing from the map's
        // earlier contents survives. With no CardPolicies tag it stays empty, and every player
        // gets defaultPolicy until a slot change rebuilds it.
        cardPolicies.clear();
        if (tag.contains("CardPolicies")) {
            // 10 is the NBT compound tag type, so the list is read only when it holds compounds.
            ListTag list = tag.getList("CardPolicies", 10);
            for (int i = 0; i < list.size(); i++) {
                CompoundTag entry = list.getCompound(i);
                // Rejoins the two halves written by saveAdditional. A missing half reads as 0.
                UUID uuid = new UUID(entry.getLong("UUIDMost"), entry.getLong("UUIDLeast"));
                cardPolicies.put(uuid, SecurityPermissions.load(entry));
            }
        }
    }

    public void drops(Level level, BlockPos pos) {
        // Copies the card stacks into a temporary container for Containers.dropContents. The card
        // slots themselves are left as they are.
        SimpleContainer inv = new SimpleContainer(CARD_SLOTS);
        for (int i = 0; i < CARD_SLOTS; i++) {
            inv.setItem(i, cardHandler.getStackInSlot(i));
        }
        Containers.dropContents(level, pos, inv);
    }
}
