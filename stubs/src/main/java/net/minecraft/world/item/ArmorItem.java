// Stand-in for Minecraft's net.minecraft.world.item.ArmorItem: an armour piece of a material.
package net.minecraft.world.item;

import net.minecraft.core.Holder;

public class ArmorItem extends Item {
    protected final ArmorItem.Type type;
    protected final Holder<ArmorMaterial> material;

    /**
     * Minecraft also derives armour and toughness attribute modifiers from the material here; this
     * stub only stores material and type.
     */
    public ArmorItem(Holder<ArmorMaterial> material, ArmorItem.Type type, Item.Properties properties) {
        super(properties);
        this.material = material;
        this.type = type;
    }

    public Holder<ArmorMaterial> getMaterial() {
        return material;
    }

    public ArmorItem.Type getType() {
        return type;
    }

    public enum Type {
        HELMET(11),
        CHESTPLATE(16),
        LEGGINGS(15),
        BOOTS(13),
        BODY(16);

        private final int baseDurability;

        Type(int baseDurability) {
            this.baseDurability = baseDurability;
        }

        public int getDurability(int multiplier) {
            return baseDurability * multiplier;
        }
    }
}
