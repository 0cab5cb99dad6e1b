/*
 * Registers one plain item, one block, its block entity type and the block's item under the
 * great_storage namespace. init must be given the mod event bus so the deferred registers run and
 * both listeners are added. The holders resolve with get() only after registration. The creative
 * tab listener adds both items to the mod's own tab, and the capability listener exposes the block
 * entity's item handler as the block's item capability.
 */
package net.solvetro.greatstorage.compat.create;

import net.solvetro.greatstorage.compat.create.block.SchematicInterfaceBlock;
import net.solvetro.greatstorage.compat.create.block.SchematicInterfaceBlockEntity;
import net.solvetro.greatstorage.init.GreatStorageModTabs;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

public class CreateCompat {

	public static final DeferredRegister.Items ITEMS = DeferredRegister.createItems("great_storage");
	public static final DeferredRegister.Blocks BLOCKS = DeferredRegister.createBlocks("great_storage");
	public static final DeferredRegister<BlockEntityType<?>> BLOCK_ENTITIES = DeferredRegister.create(BuiltInRegistries.BLOCK_ENTITY_TYPE, "great_storage");

	public static final DeferredHolder<Item, Item> CRUSHED_RESONITE = ITEMS.register("crushed_resonite",
			() -> new Item(new Item.Properties()));

	public static final DeferredHolder<Block, Block> SCHEMATIC_INTERFACE_BLOCK = BLOCKS.register("schematic_interface",
			() -> new SchematicInterfaceBlock());

	/**
	 * SCHEMATIC_INTERFACE_BLOCK is resolved inside the supplier, which runs after blocks are
	 * registered. build(null) passes no data fixer type.
	 */
	public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<SchematicInterfaceBlockEntity>> SCHEMATIC_INTERFACE_BE =
			BLOCK_ENTITIES.register("schematic_interface",
					() -> BlockEntityType.Builder.of(
							SchematicInterfaceBlockEntity::new,
							SCHEMATIC_INTERFACE_BLOCK.get()
					).build(null));

	/**
	 * Uses the block's registry name and places that block.
	 */
	public static final DeferredHolder<Item, Item> SCHEMATIC_INTERFACE_ITEM = ITEMS.register("schematic_interface",
			() -> new BlockItem(SCHEMATIC_INTERFACE_BLOCK.get(), new Item.Properties()));

	public static void init(IEventBus modEventBus) {
		ITEMS.register(modEventBus);
		BLOCKS.register(modEventBus);
		BLOCK_ENTITIES.register(modEventBus);
		modEventBus.addListener(CreateCompat::onBuildCreativeTab);
		modEventBus.addListener(CreateCompat::onRegisterCapabilities);
	}

	private static void onBuildCreativeTab(BuildCreativeModeTabContentsEvent event) {
		// Compares by identity with the mod's tab, so no other tab receives these items.
		if (event.getTab() == GreatStorageModTabs.GREAT_STORAGE.get()) {
			event.accept(CRUSHED_RESONITE.get());
			event.accept(SCHEMATIC_INTERFACE_ITEM.get());
		}
	}

	private static void onRegisterCapabilities(RegisterCapabilitiesEvent event) {
		event.registerBlockEntity(
				Capabilities.ItemHandler.BLOCK,
				SCHEMATIC_INTERFACE_BE.get(),
				(blockEntity, side) -> blockEntity.getItemHandler()
		);
	}
}
