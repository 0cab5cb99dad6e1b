// Stand-in for NeoForge's net.neoforged.neoforge.registries.RegisterEvent: fired on the mod bus once per registry; entries go into it.
package net.neoforged.neoforge.registries;

import java.util.function.Supplier;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.Event;

public class RegisterEvent extends Event {
    private final ResourceKey<? extends Registry<?>> registryKey;

    public RegisterEvent(ResourceKey<? extends Registry<?>> registryKey) {
        this.registryKey = registryKey;
    }

    public ResourceKey<? extends Registry<?>> getRegistryKey() {
        return registryKey;
    }

    /**
     * NeoForge's event also has getRegistry and a register overload taking a RegisterHelper
     * consumer; this stub has only the supplier form.
     */
    public <T> void register(ResourceKey<? extends Registry<T>> registryKey, ResourceLocation id, Supplier<T> valueSupplier) {
        if (this.registryKey.equals(registryKey)) {
            BuiltInRegistries.registry(registryKey).register(id, valueSupplier.get());
        }
    }
}
