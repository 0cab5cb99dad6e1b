// Stand-in for the Mekanism API: Action, whether a transfer is only simulated or really executed.
package mekanism.api;

public enum Action {
    EXECUTE,
    SIMULATE;

    public boolean execute() {
        return this == EXECUTE;
    }
}
