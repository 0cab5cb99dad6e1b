// Stand-in for the JEI API: what JEI hands plugins once it runs.
package mezz.jei.api.runtime;

public interface IJeiRuntime {
    IIngredientManager getIngredientManager();
}
