/*
 * A plain item type that only passes its properties to the base Item.
 */
package net.solvetro.greatstorage.item;

import net.minecraft.world.item.Item;

/**
 * 维度卡 - 无线发射器部件可跨维度访问 (同时不限距离)。
 */
public class DimensionCardItem extends Item {

    public DimensionCardItem(Properties properties) {
        super(properties);
    }
}
