/*
 * Places a cable part of one fixed type onto a cable that sits next to the block the player
 * clicked. `useOn` checks that the clicked block is not a cable and that the neighbour on the
 * clicked face is a cable with a `CableBlockEntity`. The face of that cable pointing back at the
 * clicked block must be free. `createPart` then builds a fresh part instance from the item's
 * `CablePartType`, and the cable takes it through `addPart`.
 */
package net.solvetro.greatstorage.item;

import net.solvetro.greatstorage.api.cable.CablePartType;
import net.solvetro.greatstorage.api.cable.ICablePart;
import net.solvetro.greatstorage.block.CableBlock;
import net.solvetro.greatstorage.block.entity.CableBlockEntity;
import net.solvetro.greatstorage.cable.part.AdvancedProviderCablePart;
import net.solvetro.greatstorage.cable.part.CraftingTerminalCablePart;
import net.solvetro.greatstorage.cable.part.ExporterCablePart;
import net.solvetro.greatstorage.cable.part.ExternalStorageCablePart;
import net.solvetro.greatstorage.cable.part.ImporterCablePart;
import net.solvetro.greatstorage.cable.part.TerminalCablePart;
import net.solvetro.greatstorage.cable.part.WirelessTransmitterCablePart;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

public class CablePartItem extends Item {
	private final CablePartType partType;

	public CablePartItem(CablePartType partType, Properties properties) {
		// The stack size is forced to 64, whatever the passed properties say.
		super(properties.stacksTo(64));
		this.partType = partType;
	}

	public CablePartType getPartType() {
		return partType;
	}

	@Override
	public InteractionResult useOn(UseOnContext context) {
		Level level = context.getLevel();
		BlockPos clickedPos = context.getClickedPos();
		Direction clickedFace = context.getClickedFace();
		// Clicking a cable directly returns PASS, so the click falls through to other handling.
		// Parts are placed by clicking the block the cable is beside.
		if (level.getBlockState(clickedPos).getBlock() instanceof CableBlock) {
			return InteractionResult.PASS;
		}
		// For example, clicking the top face of a block at (0,64,0) looks at (0,65,0). If a cable
		// is there, the part goes on that cable's DOWN face, facing the clicked block.
		BlockPos cablePos = clickedPos.relative(clickedFace);
		BlockState cableState = level.getBlockState(cablePos);
		if (!(cableState.getBlock() instanceof CableBlock)) {
			return InteractionResult.PASS;
		}
		BlockEntity be = level.getBlockEntity(cablePos);
		if (be instanceof CableBlockEntity cable) {
			Direction cableFace = clickedFace.getOpposite();
			// Each face holds at most one part, so an occupied face fails rather than replacing
			// its part.
			if (cable.hasPart(cableFace)) {
				return InteractionResult.FAIL;
			}
			// A face whose direction property is true in the cable's block state also refuses a
			// part.
			if (cableState.getValue(CableBlock.getPropertyForDirection(cableFace))) {
				return InteractionResult.FAIL;
			}
			// This runs on both client and server. Only the server shrinks the stack, and creative
			// players keep their item.
			cable.addPart(cableFace, createPart());
			if (!level.isClientSide && context.getPlayer() != null
					&& !context.getPlayer().isCreative()) {
				context.getItemInHand().shrink(1);
			}

			// `sidedSuccess` yields SUCCESS on the client, which plays the arm swing, and CONSUME
			// on the server.
			return InteractionResult.sidedSuccess(level.isClientSide);
		}

		// A cable block without a `CableBlockEntity` at its position is left alone.
		return InteractionResult.PASS;
	}

	/**
	 * Every call returns a new instance, so parts never share state. The three provider tiers use
	 * one class, differing only in their type and the number 3, 6 or 9. The switch has no default,
	 * so a new enum constant needs its own case here to compile.
	 */
	public ICablePart createPart() {
		return switch (partType) {
			case TERMINAL -> new TerminalCablePart();
			case IMPORTER -> new ImporterCablePart();
			case EXPORTER -> new ExporterCablePart();
			case EXTERNAL_STORAGE -> new ExternalStorageCablePart();
			case CRAFTING_TERMINAL -> new CraftingTerminalCablePart();
			case WIRELESS_TRANSMITTER -> new WirelessTransmitterCablePart();
			case ADVANCED_PROVIDER -> new AdvancedProviderCablePart(CablePartType.ADVANCED_PROVIDER,
					3);
			case ENHANCED_PROVIDER -> new AdvancedProviderCablePart(CablePartType.ENHANCED_PROVIDER,
					6);
			case ELITE_PROVIDER -> new AdvancedProviderCablePart(CablePartType.ELITE_PROVIDER, 9);
		};
	}
}
