// Stand-in for Minecraft's net.minecraft.nbt.ByteTag: a byte value.
package net.minecraft.nbt;

public final class ByteTag extends NumericTag {
    private final byte value;

    private ByteTag(byte value) {
        this.value = value;
    }

    /**
     * Makes a new tag on each call; Minecraft returns cached instances, one for each of the 256
     * byte values.
     */
    public static ByteTag valueOf(byte value) {
        return new ByteTag(value);
    }

    @Override
    public byte getId() {
        return TAG_BYTE;
    }

    @Override
    public Number getAsNumber() {
        return value;
    }
}
