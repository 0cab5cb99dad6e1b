// Stand-in for the Jade API: a plugin the host calls with the client registration.
package snownee.jade.api;

public interface IWailaPlugin {
    default void registerClient(IWailaClientRegistration registration) {
    }
}
