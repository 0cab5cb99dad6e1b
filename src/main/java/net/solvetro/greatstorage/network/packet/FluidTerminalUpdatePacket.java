/*
 * Pushes the storage network's fluid contents to a player's open fluid terminal menu. Each entry
 * is written as a FluidStack followed by a separate VarLong count, so totals larger than a
 * FluidStack's int amount still arrive intact. decode rebuilds StorageStack entries, and handle
 * replaces the menu's list through setNetworkFluids.
 */
package net.solvetro.greatstorage.network.packet;

import java.util.ArrayList;
import java.util.List;

import net.solvetro.greatstorage.api.storage.StorageStack;
import net.solvetro.greatstorage.storage.disk.FluidStorageDisk;
import net.solvetro.greatstorage.world.inventory.FluidTerminalMenu;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record FluidTerminalUpdatePacket(List<StorageStack<FluidStack>> fluids) implements CustomPacketPayload {
    public static final Type<FluidTerminalUpdatePacket> TYPE = new Type<>(ResourceLocation.fromNamespaceAndPath("great_storage", "fluid_terminal_update"));

    public static final StreamCodec<RegistryFriendlyByteBuf, FluidTerminalUpdatePacket> STREAM_CODEC = new StreamCodec<>() {
        @Override
        public FluidTerminalUpdatePacket decode(RegistryFriendlyByteBuf buf) {
            int size = buf.readVarInt();
            List<StorageStack<FluidStack>> fluids = new ArrayList<>(size);
            for (int i = 0; i < size; i++) {
                // FluidStack.STREAM_CODEC is the non-optional codec, so each encoded resource must
                // be non-empty. The count is read right after the fluid in every case, which keeps
                // the reads aligned with the stream.
                FluidStack fluid = FluidStack.STREAM_CODEC.decode(buf);
                long amount = buf.readVarLong();
                // An empty stack is skipped only after its count has been read, so the decoded
                // list can be shorter than size.
                if (!fluid.isEmpty()) {
                    // The fluid is passed through FluidStorageDisk.toIdentity before it is
                    // wrapped. The quantity comes from the long amount read above.
                    fluids.add(new StorageStack<>(FluidStorageDisk.toIdentity(fluid), amount));
                }
            }
            return new FluidTerminalUpdatePacket(fluids);
        }

        @Override
        public void encode(RegistryFriendlyByteBuf buf, FluidTerminalUpdatePacket packet) {
            buf.writeVarInt(packet.fluids.size());
            for (StorageStack<FluidStack> entry : packet.fluids) {
                FluidStack.STREAM_CODEC.encode(buf, entry.resource());
                buf.writeVarLong(entry.count());
            }
        }
    };

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(final FluidTerminalUpdatePacket packet, final IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            AbstractContainerMenu menu = ctx.player().containerMenu;
            if (menu instanceof FluidTerminalMenu terminalMenu) {
                terminalMenu.setNetworkFluids(packet.fluids());
            }
        });
    }
}
