// Stand-in for Minecraft's net.minecraft.world.level.block.state.StateDefinition: the properties of a block and its interned states.
package net.minecraft.world.level.block.state;

import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BiFunction;
import net.minecraft.world.level.block.state.properties.Property;

public class StateDefinition<O, S> {
    private final O owner;
    private final Map<String, Property<?>> propertiesByName;
    private final BiFunction<O, Map<Property<?>, Comparable<?>>, S> factory;
    private final Map<Map<Property<?>, Comparable<?>>, S> states = new HashMap<>();

    private StateDefinition(O owner, Map<String, Property<?>> properties, BiFunction<O, Map<Property<?>, Comparable<?>>, S> factory) {
        this.owner = owner;
        this.propertiesByName = properties;
        this.factory = factory;
    }

    public Collection<Property<?>> getProperties() {
        return propertiesByName.values();
    }

    /** The state with the first possible value of every property. */
    public S any() {
        Map<Property<?>, Comparable<?>> values = new LinkedHashMap<>();
        for (Property<?> property : propertiesByName.values()) {
            values.put(property, property.getPossibleValues().get(0));
        }
        return getState(values);
    }

    /** The one state instance for these property values (states compare by identity, as in the game). */
    public synchronized S getState(Map<Property<?>, Comparable<?>> values) {
        if (!values.keySet().equals(new HashSet<>(propertiesByName.values()))) {
            throw new IllegalArgumentException("Values " + values + " do not match the properties of " + owner);
        }
        // States are made on first request and cached here, whereas the game builds every
        // combination of values when the definition is created.
        S state = states.get(values);
        if (state == null) {
            Map<Property<?>, Comparable<?>> copy = Collections.unmodifiableMap(new LinkedHashMap<>(values));
            state = factory.apply(owner, copy);
            states.put(copy, state);
        }
        return state;
    }

    public static class Builder<O, S> {
        private final O owner;
        private final Map<String, Property<?>> properties = new LinkedHashMap<>();

        public Builder(O owner) {
            this.owner = owner;
        }

        public Builder<O, S> add(Property<?>... toAdd) {
            for (Property<?> property : toAdd) {
                // Only a repeated name is rejected in this stub; the game also checks each name
                // against its allowed pattern and needs more than one possible value.
                if (properties.containsKey(property.getName())) {
                    throw new IllegalArgumentException(owner + " already has a property named " + property.getName());
                }
                properties.put(property.getName(), property);
            }
            return this;
        }

        public StateDefinition<O, S> create(BiFunction<O, Map<Property<?>, Comparable<?>>, S> factory) {
            return new StateDefinition<>(owner, Collections.unmodifiableMap(new LinkedHashMap<>(properties)), factory);
        }
    }
}
