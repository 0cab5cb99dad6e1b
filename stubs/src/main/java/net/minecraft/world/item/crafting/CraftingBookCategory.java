// Stand-in for Minecraft's net.minecraft.world.item.crafting.CraftingBookCategory: recipe book tab of a crafting recipe.
package net.minecraft.world.item.crafting;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import java.util.Locale;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;

public enum CraftingBookCategory {
    BUILDING,
    REDSTONE,
    EQUIPMENT,
    MISC;

    public static final Codec<CraftingBookCategory> CODEC = Codec.STRING.comapFlatMap(CraftingBookCategory::byName,
            c -> c.name().toLowerCase(Locale.ROOT));
    public static final StreamCodec<FriendlyByteBuf, CraftingBookCategory> STREAM_CODEC = StreamCodec.of(
            FriendlyByteBuf::writeEnum, buf -> buf.readEnum(CraftingBookCategory.class));

    private static DataResult<CraftingBookCategory> byName(String name) {
        for (CraftingBookCategory c : values()) {
            if (c.name().toLowerCase(Locale.ROOT).equals(name)) return DataResult.success(c);
        }
        return DataResult.error(() -> "Unknown crafting book category: " + name);
    }
}
