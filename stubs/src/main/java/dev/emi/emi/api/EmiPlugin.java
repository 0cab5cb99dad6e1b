// Stand-in for the EMI API: a plugin the host calls once with the registry.
package dev.emi.emi.api;

public interface EmiPlugin {
    void register(EmiRegistry registry);
}
