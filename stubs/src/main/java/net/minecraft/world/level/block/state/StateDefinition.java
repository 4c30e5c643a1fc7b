// Stand-in for Minecraft's StateDefinition: every combination of an owner's property values as a state.
package net.minecraft.world.level.block.state;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import net.minecraft.world.level.block.state.properties.Property;

public class StateDefinition<O, S extends StateHolder<O, S>> {
    private final O owner;
    private final Map<String, Property<?>> propertiesByName;
    private final List<S> states;

    private StateDefinition(O owner, Map<String, Property<?>> properties, Factory<O, S> factory) {
        this.owner = owner;
        // Map.copyOf keeps no order, so getProperties lists properties in no fixed order; the
        // library keeps them sorted by name.
        this.propertiesByName = Map.copyOf(properties);
        List<Map<Property<?>, Comparable<?>>> combinations = new ArrayList<>();
        combinations.add(new LinkedHashMap<>());
        // States are built in the order the properties were added, so each state's values, and its
        // toString output, follow insertion order rather than the name order the library uses.
        for (Property<?> property : properties.values()) {
            List<Map<Property<?>, Comparable<?>>> next = new ArrayList<>();
            for (Map<Property<?>, Comparable<?>> partial : combinations) {
                for (Comparable<?> value : property.getPossibleValues()) {
                    Map<Property<?>, Comparable<?>> extended = new LinkedHashMap<>(partial);
                    extended.put(property, value);
                    next.add(extended);
                }
            }
            combinations = next;
        }
        Map<Map<Property<?>, Comparable<?>>, S> byValues = new HashMap<>();
        List<S> created = new ArrayList<>();
        for (Map<Property<?>, Comparable<?>> values : combinations) {
            S state = factory.create(owner, values);
            byValues.put(new HashMap<>(values), state);
            created.add(state);
        }
        Map<Map<Property<?>, Comparable<?>>, S> siblings = Map.copyOf(byValues);
        created.forEach(state -> state.setSiblings(siblings));
        this.states = List.copyOf(created);
    }

    public O getOwner() { return owner; }
    public List<S> getPossibleStates() { return states; }
    public S any() { return states.getFirst(); }
    public Collection<Property<?>> getProperties() { return propertiesByName.values(); }
    public Property<?> getProperty(String name) { return propertiesByName.get(name); }

    public interface Factory<O, S> {
        S create(O owner, Map<Property<?>, Comparable<?>> values);
    }

    public static class Builder<O, S extends StateHolder<O, S>> {
        private final O owner;
        private final Map<String, Property<?>> properties = new LinkedHashMap<>();

        public Builder(O owner) { this.owner = owner; }

        public Builder<O, S> add(Property<?>... toAdd) {
            for (Property<?> property : toAdd) {
                // Only duplicate names are rejected here; the library also rejects invalid
                // property names and properties with fewer than two possible values.
                if (properties.containsKey(property.getName())) throw new IllegalArgumentException(owner + " has duplicate property " + property.getName());
                properties.put(property.getName(), property);
            }
            return this;
        }

        /**
         * The defaultState function is ignored in this stub; the library uses it when building the
         * state codec.
         */
        public StateDefinition<O, S> create(Function<O, S> defaultState, Factory<O, S> factory) {
            return new StateDefinition<>(owner, properties, factory);
        }
    }
}
