package net.solvetro.greatstorage.api.security;

import net.minecraft.nbt.CompoundTag;

/**
 * Security permissions for a player's access to the network.
 * Each action type has independent permission settings.
 */
public record SecurityPermissions(
    /** Can access (open GUI / read-only) */
    boolean read,
    /** Write access */
    boolean write,
    /** Can access item storage */
    boolean items,
    /** Can access fluid storage */
    boolean fluids,
    /** Can access chemical storage */
    boolean chemicals,
    /** Can access source storage */
    boolean source,
    /** Can place/remove blocks in the network */
    boolean blocks,
    /** Can manage the Security Station */
    boolean security
) {
    /** Full permissions */
    public static final SecurityPermissions FULL = new SecurityPermissions(true, true, true, true, true, true, true, true);
    /** Default permissions for a new user */
    public static final SecurityPermissions DEFAULT = new SecurityPermissions(true, true, true, true, true, true, true, false);
    /** No permissions */
    public static final SecurityPermissions NONE = new SecurityPermissions(false, false, false, false, false, false, false, false);

    // Permission indices for generic get/set
    public static final int PERM_READ = 0;
    public static final int PERM_WRITE = 1;
    public static final int PERM_ITEMS = 2;
    public static final int PERM_FLUIDS = 3;
    public static final int PERM_CHEMICALS = 4;
    public static final int PERM_SOURCE = 5;
    public static final int PERM_BLOCKS = 6;
    public static final int PERM_SECURITY = 7;
    public static final int PERM_COUNT = 8;

    /** Get permission by index */
    public boolean get(int permIndex) {
        return switch (permIndex) {
            case PERM_READ -> read;
            case PERM_WRITE -> write;
            case PERM_ITEMS -> items;
            case PERM_FLUIDS -> fluids;
            case PERM_CHEMICALS -> chemicals;
            case PERM_SOURCE -> source;
            case PERM_BLOCKS -> blocks;
            case PERM_SECURITY -> security;
            default -> false;
        };
    }

    /** Create a copy with one permission changed */
    public SecurityPermissions with(int permIndex, boolean value) {
        return new SecurityPermissions(
            permIndex == PERM_READ ? value : this.read,
            permIndex == PERM_WRITE ? value : this.write,
            permIndex == PERM_ITEMS ? value : this.items,
            permIndex == PERM_FLUIDS ? value : this.fluids,
            permIndex == PERM_CHEMICALS ? value : this.chemicals,
            permIndex == PERM_SOURCE ? value : this.source,
            permIndex == PERM_BLOCKS ? value : this.blocks,
            permIndex == PERM_SECURITY ? value : this.security
        );
    }

    /** Check if player can access a storage channel */
    public boolean canAccessChannel(String channelId) {
        return switch (channelId) {
            case "great_storage:items" -> items;
            case "great_storage:fluids" -> fluids;
            case "great_storage:chemicals" -> chemicals;
            case "great_storage:source" -> source;
            default -> true;
        };
    }

    /** Save to NBT */
    public CompoundTag save() {
        var tag = new CompoundTag();
        tag.putBoolean("Read", read);
        tag.putBoolean("Write", write);
        tag.putBoolean("Items", items);
        tag.putBoolean("Fluids", fluids);
        tag.putBoolean("Chemicals", chemicals);
        tag.putBoolean("Source", source);
        tag.putBoolean("Blocks", blocks);
        tag.putBoolean("Security", security);
        return tag;
    }

    /** Load from NBT */
    public static SecurityPermissions load(CompoundTag tag) {
        return new SecurityPermissions(
            tag.getBoolean("Read"),
            tag.getBoolean("Write"),
            tag.getBoolean("Items"),
            tag.getBoolean("Fluids"),
            tag.getBoolean("Chemicals"),
            tag.getBoolean("Source"),
            tag.getBoolean("Blocks"),
            tag.getBoolean("Security")
        );
    }

    /** Encode to a bitmask for network packets */
    public int toBitmask() {
        int mask = 0;
        if (read) mask |= 1;
        if (write) mask |= 2;
        if (items) mask |= 4;
        if (fluids) mask |= 8;
        if (chemicals) mask |= 16;
        if (source) mask |= 32;
        if (blocks) mask |= 64;
        if (security) mask |= 128;
        return mask;
    }

    /** Decode from a bitmask */
    public static SecurityPermissions fromBitmask(int mask) {
        return new SecurityPermissions(
            (mask & 1) != 0,
            (mask & 2) != 0,
            (mask & 4) != 0,
            (mask & 8) != 0,
            (mask & 16) != 0,
            (mask & 32) != 0,
            (mask & 64) != 0,
            (mask & 128) != 0
        );
    }
}
