// Stand-in for the JEI API: why a recipe cannot be moved into a menu.
package mezz.jei.api.recipe.transfer;

public interface IRecipeTransferError {
    Type getType();

    enum Type {
        INTERNAL, USER_FACING, COSMETIC
    }
}
