/*
 * An item with no behaviour of its own beyond the base Item class.
 */
package net.solvetro.greatstorage.item;

import net.minecraft.world.item.Item;

/**
 * 范围升级 - 装在无线发射器部件上，每个增加无线范围。
 */
public class RangeUpgradeItem extends Item {

    public RangeUpgradeItem(Properties properties) {
        super(properties);
    }
}
