// Stand-in for the Mekanism API: ChemicalStack, an amount (mB) of one chemical, with its codecs.
package mekanism.api.chemical;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import mekanism.api.MekanismAPI;

import net.minecraft.core.Holder;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;

public final class ChemicalStack {

    public static final ChemicalStack EMPTY = new ChemicalStack(MekanismAPI.EMPTY_CHEMICAL, 0);

    /**
     * Takes any long amount, zero and negatives included, whereas Mekanism's CODEC accepts only a
     * positive amount of a non-empty chemical.
     */
    public static final Codec<ChemicalStack> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            MekanismAPI.CHEMICAL_REGISTRY.byNameCodec().fieldOf("id").forGetter(ChemicalStack::getChemical),
            Codec.LONG.fieldOf("amount").forGetter(ChemicalStack::getAmount)
    ).apply(instance, ChemicalStack::new));

    // Amount first; an empty stack is just amount 0, otherwise the chemical's id follows.
    public static final StreamCodec<RegistryFriendlyByteBuf, ChemicalStack> STREAM_CODEC = new StreamCodec<>() {
        @Override
        public ChemicalStack decode(RegistryFriendlyByteBuf buf) {
            long amount = buf.readVarLong();
            if (amount <= 0) {
                return EMPTY;
            }
            ResourceLocation id = buf.readResourceLocation();
            Chemical chemical = MekanismAPI.CHEMICAL_REGISTRY.getOptional(id)
                    .orElseThrow(() -> new IllegalArgumentException("Unknown chemical " + id));
            return new ChemicalStack(chemical, amount);
        }

        @Override
        public void encode(RegistryFriendlyByteBuf buf, ChemicalStack stack) {
            if (stack.isEmpty()) {
                buf.writeVarLong(0);
                return;
            }
            buf.writeVarLong(stack.getAmount());
            buf.writeResourceLocation(stack.getTypeRegistryName());
        }
    };

    private final Chemical chemical;
    private long amount;

    public ChemicalStack(Chemical chemical, long amount) {
        this.chemical = chemical == null ? MekanismAPI.EMPTY_CHEMICAL : chemical;
        this.amount = amount;
    }

    public ChemicalStack(Holder<Chemical> chemical, long amount) {
        this(chemical.value(), amount);
    }

    public boolean isEmpty() {
        return amount <= 0 || chemical.isEmptyType();
    }

    public long getAmount() {
        return isEmpty() ? 0 : amount;
    }

    public void setAmount(long amount) {
        if (this == EMPTY) {
            throw new IllegalStateException("Can't modify the empty stack");
        }
        this.amount = amount;
    }

    public Chemical getChemical() {
        return isEmpty() ? MekanismAPI.EMPTY_CHEMICAL : chemical;
    }

    public Holder<Chemical> getChemicalHolder() {
        return MekanismAPI.CHEMICAL_REGISTRY.wrapAsHolder(getChemical());
    }

    public ResourceLocation getTypeRegistryName() {
        return getChemical().getRegistryName();
    }

    public Component getTextComponent() {
        return getChemical().getTextComponent();
    }

    public boolean is(Chemical other) {
        return getChemical() == other;
    }

    public boolean is(TagKey<Chemical> tag) {
        return getChemicalHolder().is(tag);
    }

    public ChemicalStack copy() {
        return isEmpty() ? EMPTY : new ChemicalStack(chemical, amount);
    }

    public ChemicalStack copyWithAmount(long amount) {
        return isEmpty() || amount <= 0 ? EMPTY : new ChemicalStack(chemical, amount);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof ChemicalStack other)) return false;
        return getAmount() == other.getAmount() && getChemical() == other.getChemical();
    }

    @Override
    public int hashCode() {
        return 31 * System.identityHashCode(getChemical()) + Long.hashCode(getAmount());
    }

    @Override
    public String toString() {
        return getAmount() + " mB " + getTypeRegistryName();
    }
}
