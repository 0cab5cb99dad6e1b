/*
 * A plain item type that only passes its properties to the base Item.
 */
package net.solvetro.greatstorage.item;

import net.minecraft.world.item.Item;

/**
 * 无限范围卡 - 无线发射器部件在同一维度内不限距离。
 */
public class InfiniteRangeCardItem extends Item {

    public InfiniteRangeCardItem(Properties properties) {
        super(properties);
    }
}
