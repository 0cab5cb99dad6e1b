// Stand-in for NeoForge's net.neoforged.neoforge.common.ModConfigSpec: typed config values built by path; loading gives each its default.
package net.neoforged.neoforge.common;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.neoforged.fml.config.IConfigSpec;

public class ModConfigSpec implements IConfigSpec {
    private final List<ConfigValue<?>> values;
    private boolean loaded;

    private ModConfigSpec(List<ConfigValue<?>> values) {
        this.values = values;
    }

    @Override
    public void load() {
        for (ConfigValue<?> value : values) {
            value.reset();
        }
        loaded = true;
    }

    @Override
    public boolean isLoaded() {
        return loaded;
    }

    public static class Builder {
        private final List<String> currentPath = new ArrayList<>();
        private final List<ConfigValue<?>> values = new ArrayList<>();
        private ModConfigSpec spec;

        public Builder push(String path) {
            for (String part : path.split("\\.")) {
                currentPath.add(part);
            }
            return this;
        }

        public Builder pop() {
            if (currentPath.isEmpty()) {
                throw new IllegalStateException("Cannot pop the root of a config");
            }
            currentPath.remove(currentPath.size() - 1);
            return this;
        }

        /**
         * Drops the text; NeoForge attaches it to the next defined value and writes it to the
         * config file.
         */
        public Builder comment(String comment) {
            return this;
        }

        public BooleanValue define(String path, boolean defaultValue) {
            return add(new BooleanValue(this, fullPath(path), defaultValue));
        }

        public IntValue defineInRange(String path, int defaultValue, int min, int max) {
            return add(new IntValue(this, fullPath(path), checkRange(defaultValue, min, max), min, max));
        }

        public LongValue defineInRange(String path, long defaultValue, long min, long max) {
            return add(new LongValue(this, fullPath(path), checkRange(defaultValue, min, max), min, max));
        }

        /**
         * The newElementSupplier argument is ignored here; NeoForge uses it to make new elements
         * for the list.
         */
        public <T> ConfigValue<List<? extends T>> defineListAllowEmpty(String path, List<? extends T> defaultValue,
                Supplier<T> newElementSupplier, Predicate<Object> elementValidator) {
            Predicate<List<? extends T>> check = list -> list != null && list.stream().allMatch(elementValidator);
            return add(new ConfigValue<>(this, fullPath(path), List.copyOf(defaultValue), check));
        }

        public ModConfigSpec build() {
            if (!currentPath.isEmpty()) {
                throw new IllegalStateException("Config path not popped back to the root: " + currentPath);
            }
            spec = new ModConfigSpec(List.copyOf(values));
            return spec;
        }

        private <V extends ConfigValue<?>> V add(V value) {
            if (spec != null) {
                throw new IllegalStateException("Config already built");
            }
            for (ConfigValue<?> existing : values) {
                if (existing.getPath().equals(value.getPath())) {
                    throw new IllegalArgumentException("Config value defined twice: " + value.getPath());
                }
            }
            values.add(value);
            return value;
        }

        private List<String> fullPath(String path) {
            List<String> full = new ArrayList<>(currentPath);
            for (String part : path.split("\\.")) {
                full.add(part);
            }
            return List.copyOf(full);
        }

        private static <N extends Comparable<N>> N checkRange(N value, N min, N max) {
            if (min.compareTo(max) > 0 || value.compareTo(min) < 0 || value.compareTo(max) > 0) {
                throw new IllegalArgumentException("Default " + value + " outside range [" + min + ", " + max + "]");
            }
            return value;
        }
    }

    public static class ConfigValue<T> implements Supplier<T> {
        private final Builder parent;
        private final List<String> path;
        private final T defaultValue;
        private final Predicate<T> validator;
        private T value;

        ConfigValue(Builder parent, List<String> path, T defaultValue, Predicate<T> validator) {
            this.parent = parent;
            this.path = path;
            this.defaultValue = defaultValue;
            this.validator = validator;
        }

        public List<String> getPath() {
            return path;
        }

        @Override
        public T get() {
            if (parent.spec == null || !parent.spec.isLoaded()) {
                throw new IllegalStateException("Cannot get config value before config is loaded: " + String.join(".", path));
            }
            return value;
        }

        public void set(T newValue) {
            if (!validator.test(newValue)) {
                throw new IllegalArgumentException("Invalid value " + newValue + " for " + String.join(".", path));
            }
            value = newValue;
        }

        void reset() {
            value = defaultValue;
        }
    }

    public static class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(Builder parent, List<String> path, boolean defaultValue) {
            super(parent, path, defaultValue, v -> v != null);
        }
    }

    public static class IntValue extends ConfigValue<Integer> {
        IntValue(Builder parent, List<String> path, int defaultValue, int min, int max) {
            super(parent, path, defaultValue, v -> v != null && v >= min && v <= max);
        }
    }

    public static class LongValue extends ConfigValue<Long> {
        LongValue(Builder parent, List<String> path, long defaultValue, long min, long max) {
            super(parent, path, defaultValue, v -> v != null && v >= min && v <= max);
        }
    }
}
