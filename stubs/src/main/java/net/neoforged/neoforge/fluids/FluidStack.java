// Stand-in for NeoForge's net.neoforged.neoforge.fluids.FluidStack: a fluid, an amount in millibuckets and components.
package net.neoforged.neoforge.fluids;

import java.util.LinkedHashMap;
import java.util.Map;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponentPatch;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.Fluids;

public final class FluidStack {
    public static final FluidStack EMPTY = new FluidStack(Fluids.EMPTY, 0);

    public static final Codec<FluidStack> OPTIONAL_CODEC = Codec.of(
            stack -> DataResult.success(NbtOps.INSTANCE.toJava(stack.save())),
            in -> DataResult.success(load(NbtOps.INSTANCE.fromJava(in) instanceof CompoundTag c ? c : new CompoundTag())));
    public static final Codec<FluidStack> CODEC = OPTIONAL_CODEC.comapFlatMap(
            s -> s.isEmpty() ? DataResult.error(() -> "FluidStack must not be empty") : DataResult.success(s), s -> s);
    /**
     * Sends the stack's NBT form, whereas NeoForge's stream codec writes the amount, fluid and
     * component patch directly.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, FluidStack> OPTIONAL_STREAM_CODEC = StreamCodec.of(
            (buf, stack) -> buf.writeNbt(stack.save()), buf -> load(buf.readNbt()));
    public static final StreamCodec<RegistryFriendlyByteBuf, FluidStack> STREAM_CODEC = StreamCodec.of(
            (buf, stack) -> {
                if (stack.isEmpty()) throw new IllegalArgumentException("Empty FluidStack not allowed");
                OPTIONAL_STREAM_CODEC.encode(buf, stack);
            },
            OPTIONAL_STREAM_CODEC::decode);

    private final Fluid fluid;
    private int amount;
    private final Map<DataComponentType<?>, Object> components = new LinkedHashMap<>();

    public FluidStack(Fluid fluid, int amount) {
        this.fluid = fluid;
        this.amount = amount;
    }

    public FluidStack(Holder<Fluid> fluid, int amount, DataComponentPatch components) {
        this(fluid.value(), amount);
        applyComponents(components);
    }

    public boolean isEmpty() {
        return fluid == Fluids.EMPTY || amount <= 0;
    }

    public Fluid getFluid() {
        return isEmpty() ? Fluids.EMPTY : fluid;
    }

    public FluidType getFluidType() {
        return getFluid().getFluidType();
    }

    public int getAmount() {
        return isEmpty() ? 0 : amount;
    }

    public void setAmount(int amount) {
        this.amount = amount;
    }

    public void grow(int n) {
        amount += n;
    }

    public void shrink(int n) {
        amount -= n;
    }

    public FluidStack copy() {
        if (isEmpty()) return EMPTY;
        FluidStack copy = new FluidStack(fluid, amount);
        copy.components.putAll(components);
        return copy;
    }

    public FluidStack copyWithAmount(int n) {
        if (isEmpty()) return EMPTY;
        FluidStack copy = copy();
        copy.amount = n;
        return copy;
    }

    public boolean is(Fluid other) {
        return getFluid() == other;
    }

    public boolean is(TagKey<Fluid> tag) {
        return tag.contains(getFluid());
    }

    public DataComponentPatch getComponentsPatch() {
        return components.isEmpty() ? DataComponentPatch.EMPTY : new DataComponentPatch(components);
    }

    /**
     * Only adds the patch's values; NeoForge applies the whole patch, so component removals in it
     * take effect there.
     */
    public void applyComponents(DataComponentPatch patch) {
        components.putAll(patch.values());
    }

    public static boolean isSameFluid(FluidStack a, FluidStack b) {
        return a.getFluid() == b.getFluid();
    }

    public static boolean isSameFluidSameComponents(FluidStack a, FluidStack b) {
        return isSameFluid(a, b) && a.components.equals(b.components);
    }

    public static boolean matches(FluidStack a, FluidStack b) {
        return a.getAmount() == b.getAmount() && isSameFluidSameComponents(a, b);
    }

    public Component getHoverName() {
        return Component.translatable(getFluidType().getDescriptionId());
    }

    private CompoundTag save() {
        CompoundTag tag = new CompoundTag();
        if (isEmpty()) return tag;
        tag.putString("id", BuiltInRegistries.FLUID.getKey(fluid).toString());
        tag.putInt("amount", amount);
        if (!components.isEmpty()) {
            CompoundTag comps = new CompoundTag();
            components.forEach((type, value) -> comps.put(type.id(), saveComponent(type, value)));
            tag.put("components", comps);
        }
        return tag;
    }

    @SuppressWarnings("unchecked")
    private static <T> net.minecraft.nbt.Tag saveComponent(DataComponentType<T> type, Object value) {
        return type.save((T) value);
    }

    private static FluidStack load(CompoundTag tag) {
        ResourceLocation id = ResourceLocation.tryParse(tag.getString("id"));
        if (id == null || !BuiltInRegistries.FLUID.containsKey(id)) return EMPTY;
        FluidStack stack = new FluidStack(BuiltInRegistries.FLUID.get(id), tag.getInt("amount"));
        CompoundTag comps = tag.getCompound("components");
        for (String key : comps.getAllKeys()) {
            DataComponentType<?> type = DataComponents.byId(key);
            if (type != null) stack.components.put(type, type.load(comps.get(key)));
        }
        return stack;
    }

    @Override
    public String toString() {
        return getAmount() + " " + getFluid();
    }
}
