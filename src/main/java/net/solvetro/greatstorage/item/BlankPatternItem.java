/*
 * An item with no behaviour of its own beyond the base Item class.
 */
package net.solvetro.greatstorage.item;

import net.minecraft.world.item.Item;

/**
 * 空白样板 - 样板编码器把它编码成制作样板。
 */
public class BlankPatternItem extends Item {

    public BlankPatternItem(Properties properties) {
        super(properties);
    }
}
