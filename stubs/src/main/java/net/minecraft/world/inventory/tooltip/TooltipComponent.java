// Stand-in for Minecraft's net.minecraft.world.inventory.tooltip.TooltipComponent: marker for extra tooltip content (an image part).
package net.minecraft.world.inventory.tooltip;

public interface TooltipComponent {
}
