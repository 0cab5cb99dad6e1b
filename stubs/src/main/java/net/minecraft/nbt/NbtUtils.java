// Stand-in for Minecraft's net.minecraft.nbt.NbtUtils: block positions and block states to and from NBT.
package net.minecraft.nbt;

import java.util.Optional;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

public final class NbtUtils {
    private NbtUtils() {
    }

    public static Tag writeBlockPos(BlockPos pos) {
        return new IntArrayTag(new int[] {pos.getX(), pos.getY(), pos.getZ()});
    }

    public static Optional<BlockPos> readBlockPos(CompoundTag tag, String key) {
        int[] a = tag.getIntArray(key);
        return a.length == 3 ? Optional.of(new BlockPos(a[0], a[1], a[2])) : Optional.empty();
    }

    public static CompoundTag writeBlockState(BlockState state) {
        CompoundTag tag = new CompoundTag();
        tag.putString("Name", BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString());
        CompoundTag props = new CompoundTag();
        for (Property<?> p : state.getProperties()) props.putString(p.getName(), valueName(state, p));
        if (!props.isEmpty()) tag.put("Properties", props);
        return tag;
    }

    private static <T extends Comparable<T>> String valueName(BlockState state, Property<T> p) {
        return p.getName(state.getValue(p));
    }

    public static BlockState readBlockState(HolderLookup.RegistryLookup<Block> blocks, CompoundTag tag) {
        ResourceLocation id = ResourceLocation.tryParse(tag.getString("Name"));
        // An id that fails to parse gives air in this stub, whereas Minecraft's readBlockState
        // throws on an invalid id.
        if (id == null) return Blocks.AIR.defaultBlockState();
        Optional<Block> block = blocks.get(ResourceKey.create(Registries.BLOCK, id)).map(h -> h.value());
        if (block.isEmpty()) return Blocks.AIR.defaultBlockState();
        BlockState state = block.get().defaultBlockState();
        CompoundTag props = tag.getCompound("Properties");
        for (Property<?> p : state.getProperties()) {
            if (props.contains(p.getName())) state = withValue(state, p, props.getString(p.getName()));
        }
        return state;
    }

    private static <T extends Comparable<T>> BlockState withValue(BlockState state, Property<T> p, String name) {
        return p.getValue(name).map(v -> state.setValue(p, v)).orElse(state);
    }
}
