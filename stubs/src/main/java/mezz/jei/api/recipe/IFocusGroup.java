// Stand-in for the JEI API: the ingredients the player is looking up (the mod only passes it through).
package mezz.jei.api.recipe;

public interface IFocusGroup {
    boolean isEmpty();
}
