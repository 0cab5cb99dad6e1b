// Stand-in for Minecraft's net.minecraft.nbt.NumericTag: the numeric tag types.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public abstract class NumericTag implements Tag {
    public abstract Number getAsNumber();

    public long getAsLong() {
        return getAsNumber().longValue();
    }

    public int getAsInt() {
        return getAsNumber().intValue();
    }

    public byte getAsByte() {
        return getAsNumber().byteValue();
    }

    @Override
    public Tag copy() {
        return this;
    }

    @Override
    public void write(DataOutput out) throws IOException {
        Number n = getAsNumber();
        switch (getId()) {
            case TAG_BYTE -> out.writeByte(n.byteValue());
            case TAG_SHORT -> out.writeShort(n.shortValue());
            case TAG_INT -> out.writeInt(n.intValue());
            case TAG_LONG -> out.writeLong(n.longValue());
            case TAG_FLOAT -> out.writeFloat(n.floatValue());
            default -> out.writeDouble(n.doubleValue());
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof NumericTag t && t.getId() == getId() && t.getAsNumber().equals(getAsNumber());
    }

    @Override
    public int hashCode() {
        return getAsNumber().hashCode();
    }

    @Override
    public String toString() {
        // Prints the bare number, so 1.5f and 1.5d both read 1.5, unlike Minecraft, whose numeric
        // tags print SNBT with a type suffix such as 1b, 2s, 3L, 1.5f or 1.5d.
        return String.valueOf(getAsNumber());
    }
}
