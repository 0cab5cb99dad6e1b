// Stand-in for the JEI API (host side): a transfer error keeping its message and the slots it names.
package mezz.jei.api.standin;

import java.util.List;

import mezz.jei.api.gui.ingredient.IRecipeSlotView;
import mezz.jei.api.recipe.transfer.IRecipeTransferError;
import net.minecraft.network.chat.Component;

public record TransferError(Type type, Component message, List<IRecipeSlotView> slots) implements IRecipeTransferError {
    @Override
    public Type getType() {
        return type;
    }
}
