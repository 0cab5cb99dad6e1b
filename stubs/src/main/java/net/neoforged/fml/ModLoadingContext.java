// Stand-in for FML's net.neoforged.fml.ModLoadingContext: knows which mod is being constructed right now.
package net.neoforged.fml;

public final class ModLoadingContext {
    /**
     * One instance is shared by every thread, unlike FML's context, which is kept per thread.
     */
    private static final ModLoadingContext INSTANCE = new ModLoadingContext();

    private ModContainer activeContainer;

    private ModLoadingContext() {
    }

    public static ModLoadingContext get() {
        return INSTANCE;
    }

    public ModContainer getActiveContainer() {
        if (activeContainer == null) {
            throw new IllegalStateException("No mod is being loaded");
        }
        return activeContainer;
    }

    public void setActiveContainer(ModContainer container) {
        this.activeContainer = container;
    }
}
