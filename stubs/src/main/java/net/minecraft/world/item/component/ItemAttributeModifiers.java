// Stand-in for Minecraft's net.minecraft.world.item.component.ItemAttributeModifiers: the attack bonuses a held item gives.
package net.minecraft.world.item.component;

public record ItemAttributeModifiers(double attackDamage, double attackSpeed) {
}
