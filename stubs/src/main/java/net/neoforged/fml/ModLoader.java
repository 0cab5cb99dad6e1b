// Host-side stand-in for FML's mod loading: constructs a @Mod class (one that a META-INF/neoforge.mods.toml declares) with
// its mod bus, registers its @EventBusSubscriber classes, loads its configs, then posts the startup events on the mod bus in order.
package net.neoforged.fml;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.CreativeModeTab;
import net.minecraft.world.item.ItemStack;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.lifecycle.FMLClientSetupEvent;
import net.neoforged.fml.event.lifecycle.FMLCommonSetupEvent;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.fluids.capability.wrappers.FluidBucketWrapper;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent;
import net.neoforged.neoforge.registries.DeferredRegister;
import net.neoforged.neoforge.registries.RegisterEvent;

public final class ModLoader {
    private static final Map<CreativeModeTab, List<ItemStack>> TAB_ADDITIONS = new IdentityHashMap<>();

    private ModLoader() {
    }

    // Step 1: builds the mod (its constructor takes the mod bus), registers the named subscriber classes
    // (those of another mod id, or not for FMLEnvironment.dist, are skipped) and loads the configs it registered.
    public static Object constructMod(IEventBus modBus, Class<?> modClass, List<String> subscriberClassNames) {
        Mod mod = modClass.getAnnotation(Mod.class);
        if (mod == null) {
            throw new IllegalArgumentException(modClass + " is not annotated with @Mod");
        }
        if (!declared(mod.value(), modClass.getClassLoader())) {
            throw new IllegalStateException("No META-INF/neoforge.mods.toml declares the mod " + mod.value());
        }
        ModContainer container = ModList.get().addMod(mod.value(), mod.value());
        ModLoadingContext.get().setActiveContainer(container);
        Object instance;
        try {
            instance = modClass.getConstructor(IEventBus.class).newInstance(modBus);
        } catch (InvocationTargetException e) {
            throw rethrow(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot construct " + modClass, e);
        } finally {
            ModLoadingContext.get().setActiveContainer(null);
        }
        for (String name : subscriberClassNames) {
            registerSubscriber(mod.value(), modBus, loadClass(name, modClass.getClassLoader()));
        }
        for (ModConfig config : container.getConfigs()) {
            config.load();
        }
        return instance;
    }

    // Whether a META-INF/neoforge.mods.toml on the class path has a [[mods]] entry with this modId.
    private static boolean declared(String modId, ClassLoader loader) {
        try {
            for (URL url : Collections.list(loader.getResources("META-INF/neoforge.mods.toml"))) {
                try (InputStream in = url.openStream()) {
                    boolean inMods = false;
                    for (String line : new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\\R")) {
                        line = line.strip();
                        if (line.startsWith("[")) {
                            inMods = line.equals("[[mods]]");
                        } else if (inMods && line.replace(" ", "").equals("modId=\"" + modId + "\"")) {
                            return true;
                        }
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return false;
    }

    private static void registerSubscriber(String modId, IEventBus modBus, Class<?> type) {
        EventBusSubscriber subscriber = type.getAnnotation(EventBusSubscriber.class);
        if (subscriber == null) {
            throw new IllegalArgumentException(type + " is not annotated with @EventBusSubscriber");
        }
        if (!subscriber.modid().isEmpty() && !subscriber.modid().equals(modId)) {
            return;
        }
        if (!Arrays.asList(subscriber.value()).contains(FMLEnvironment.dist)) {
            return;
        }
        (subscriber.bus() == EventBusSubscriber.Bus.MOD ? modBus : NeoForge.EVENT_BUS).register(type);
    }

    // Step 2: fills the registries, then posts capability, payload, creative tab and setup events.
    // Client registration events (menu screens, key mappings, renderers, models) are posted by the client host,
    // after this and before using client code.
    public static void startMod(IEventBus modBus) {
        for (ResourceKey<? extends Registry<?>> key : DeferredRegister.registryKeysInUse()) {
            modBus.post(new RegisterEvent(key));
        }
        RegisterCapabilitiesEvent capabilities = new RegisterCapabilitiesEvent();
        FluidBucketWrapper.register(capabilities); // NeoForge's own providers of the vanilla buckets
        modBus.post(capabilities);
        modBus.post(new RegisterPayloadHandlersEvent());
        for (CreativeModeTab tab : BuiltInRegistries.CREATIVE_MODE_TAB) {
            List<ItemStack> added = modBus.post(new BuildCreativeModeTabContentsEvent(tab)).getEntries();
            TAB_ADDITIONS.computeIfAbsent(tab, t -> new ArrayList<>()).addAll(added);
        }
        modBus.post(new FMLCommonSetupEvent());
        if (FMLEnvironment.dist.isClient()) {
            modBus.post(new FMLClientSetupEvent());
        }
    }

    // The items BuildCreativeModeTabContentsEvent listeners added to a tab.
    public static List<ItemStack> getTabAdditions(CreativeModeTab tab) {
        return TAB_ADDITIONS.getOrDefault(tab, List.of());
    }

    private static Class<?> loadClass(String name, ClassLoader loader) {
        try {
            return Class.forName(name, true, loader);
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException("No subscriber class " + name, e);
        }
    }

    private static RuntimeException rethrow(Throwable cause) {
        if (cause instanceof RuntimeException runtime) {
            throw runtime;
        }
        if (cause instanceof Error error) {
            throw error;
        }
        return new IllegalStateException(cause);
    }
}
