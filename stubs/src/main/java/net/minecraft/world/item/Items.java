// Stand-in for Minecraft's net.minecraft.world.item.Items: the vanilla items the mod names, registered under their ids.
package net.minecraft.world.item;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;

public final class Items {
    public static final Item AIR = register("air", new Item.Properties());
    public static final Item BUCKET = register("bucket", new Item.Properties().stacksTo(16));
    public static final Item WATER_BUCKET = register("water_bucket", new Item.Properties().stacksTo(1).craftRemainder(BUCKET));
    public static final Item LAVA_BUCKET = register("lava_bucket", new Item.Properties().stacksTo(1).craftRemainder(BUCKET));
    public static final Item AMETHYST_BLOCK = register("amethyst_block", new Item.Properties());
    public static final Item DEEPSLATE = register("deepslate", new Item.Properties());
    public static final Item ICE = register("ice", new Item.Properties());
    public static final Item QUARTZ = register("quartz", new Item.Properties());

    private Items() {
    }

    private static Item register(String name, Item.Properties properties) {
        // Every entry is a plain Item in this stub; in Minecraft these are block, bucket and air
        // items with their own behaviour.
        return BuiltInRegistries.ITEM.register(ResourceLocation.withDefaultNamespace(name), new Item(properties));
    }
}
