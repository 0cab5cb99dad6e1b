package net.solvetro.greatstorage.crafting;

import java.util.Optional;

import javax.annotation.Nullable;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.FluidUtil;

/**
 * 流体容器工具类。
 * <p>
 * 从满桶物品分解为空容器 + 流体的实用工具。
 * 空容器根据容器物品的 CraftingRemainingItem 自动推导。
 */
public final class FluidContainerHelper {

    private FluidContainerHelper() {
        // 工具类
    }

    /**
     * 分解结果：空容器 + 流体
     *
     * @param emptyContainer 分解后的空容器物品
     * @param fluid 容器中的流体
     */
    public record FluidContainerInfo(ItemStack emptyContainer, FluidStack fluid) {
    }

    /**
     * 从满桶物品分解出空容器和流体。
     * <p>
     * 空容器根据 item.getCraftingRemainingItem() 自动获取。
     * <p>
     * 对于原版桶：工作
     * 对于自定义桶（CraftingRemainingItem 设置正确）：可以工作
     * 对于自定义桶（CraftingRemainingItem 不正确）：返回 null — 跳过
     *
     * @param filledContainer 包含流体的容器（如熔岩桶）
     * @return 分解结果，如果无法分解则返回 null
     */
    @Nullable
    public static FluidContainerInfo decompose(ItemStack filledContainer) {
        if (filledContainer.isEmpty()) {
            return null;
        }

        Optional<FluidStack> contained = FluidUtil.getFluidContained(filledContainer);
        if (contained.isEmpty() || contained.get().isEmpty()) {
            return null;
        }

        FluidStack fluid = contained.get();

        Item remainderItem = filledContainer.getItem().getCraftingRemainingItem();
        if (remainderItem == null) {
            return null; // 容器没有设置 remainder
        }
        ItemStack emptyContainer = new ItemStack(remainderItem);

        return new FluidContainerInfo(emptyContainer, fluid);
    }
}
