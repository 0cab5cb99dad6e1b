// Stand-in for Minecraft's net.minecraft.world.item.TieredItem: an item made of a tool tier, lasting as long as the tier allows.
package net.minecraft.world.item;

public class TieredItem extends Item {
    private final Tier tier;

    public TieredItem(Tier tier, Item.Properties properties) {
        super(properties.durability(tier.getUses()));
        this.tier = tier;
    }

    public Tier getTier() {
        return tier;
    }
}
