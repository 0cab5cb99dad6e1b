/*
 * Sends the server's view of networked chemicals to the client as a list of chemical identities
 * with their counts. Each entry is encoded as a Mekanism ChemicalStack followed by a separate
 * varlong amount, so counts are not bound by what the stack itself carries. On the client the
 * handler passes the decoded list to the open chemical terminal menu.
 */
package net.solvetro.greatstorage.compat.mekanism.network;

import java.util.ArrayList;
import java.util.List;

import mekanism.api.chemical.ChemicalStack;

import net.solvetro.greatstorage.api.storage.StorageStack;
import net.solvetro.greatstorage.compat.mekanism.client.ChemicalTerminalMenu;
import net.solvetro.greatstorage.compat.mekanism.storage.ChemicalStorageDisk;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.network.handling.IPayloadContext;

public record ChemicalTerminalUpdatePacket(
    List<StorageStack<ChemicalStack>> chemicals
) implements CustomPacketPayload {

    public static final Type<ChemicalTerminalUpdatePacket> TYPE = new Type<>(
        ResourceLocation.fromNamespaceAndPath("great_storage", "chemical_terminal_update")
    );

    public static final StreamCodec<RegistryFriendlyByteBuf, ChemicalTerminalUpdatePacket> STREAM_CODEC = new StreamCodec<>() {
        @Override
        public ChemicalTerminalUpdatePacket decode(RegistryFriendlyByteBuf buf) {
            // The leading varint is the entry count that encode writes, and it sizes the list up
            // front.
            int size = buf.readVarInt();
            List<StorageStack<ChemicalStack>> chemicals = new ArrayList<>(size);
            for (int i = 0; i < size; i++) {
                ChemicalStack chemical = ChemicalStack.STREAM_CODEC.decode(buf);
                // The amount is read even when the chemical is empty, which keeps the buffer
                // aligned for the next entry. For example, three entries with an empty middle one
                // decode to a list of two.
                long amount = buf.readVarLong();
                if (!chemical.isEmpty()) {
                    // toIdentity turns the decoded stack into the form used as a resource key, so
                    // the client list matches keys used elsewhere in storage code.
                    chemicals.add(new StorageStack<>(ChemicalStorageDisk.toIdentity(chemical), amount));
                }
            }
            return new ChemicalTerminalUpdatePacket(chemicals);
        }

        @Override
        public void encode(RegistryFriendlyByteBuf buf, ChemicalTerminalUpdatePacket packet) {
            buf.writeVarInt(packet.chemicals.size());
            for (StorageStack<ChemicalStack> entry : packet.chemicals) {
                ChemicalStack.STREAM_CODEC.encode(buf, entry.resource());
                buf.writeVarLong(entry.count());
            }
        }
    };

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    public static void handle(ChemicalTerminalUpdatePacket packet, IPayloadContext ctx) {
        ctx.enqueueWork(() -> {
            // Updates that arrive after the player has left the chemical terminal menu are
            // dropped.
            if (ctx.player().containerMenu instanceof ChemicalTerminalMenu menu) {
                menu.setNetworkChemicals(packet.chemicals());
            }
        });
    }
}
