// Stand-in for Minecraft's CycleButton: a button stepping through a list of values (backwards with Shift), showing "name: value".
package net.minecraft.client.gui.components;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Function;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

public class CycleButton<T> extends AbstractButton {
    private final Component name;
    /**
     * A single list; Minecraft's CycleButton can switch to an alternate value list while a
     * supplied condition, such as a held key, is true.
     */
    private final List<T> values;
    private final Function<T, Component> valueStringifier;
    private final OnValueChange<T> onValueChange;
    private final boolean displayOnlyValue;
    private int index;
    private T value;

    CycleButton(int x, int y, int width, int height, Component name, List<T> values, int index, T value,
                Function<T, Component> valueStringifier, OnValueChange<T> onValueChange, boolean displayOnlyValue) {
        super(x, y, width, height, Component.empty());
        this.name = name;
        this.values = values;
        this.index = index;
        this.value = value;
        this.valueStringifier = valueStringifier;
        this.onValueChange = onValueChange;
        this.displayOnlyValue = displayOnlyValue;
        updateMessage();
    }

    public static <T> Builder<T> builder(Function<T, Component> valueStringifier) {
        return new Builder<>(valueStringifier);
    }

    @Override
    public void onPress() {
        cycleValue(Screen.hasShiftDown() ? -1 : 1);
    }

    private void cycleValue(int delta) {
        index = Math.floorMod(index + delta, values.size());
        value = values.get(index);
        updateMessage();
        onValueChange.onValueChange(this, value);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        if (scrollY > 0.0) cycleValue(-1);
        else if (scrollY < 0.0) cycleValue(1);
        return true;
    }

    public void setValue(T value) {
        int found = values.indexOf(value);
        if (found >= 0) index = found;
        this.value = value;
        updateMessage();
    }

    public T getValue() { return value; }

    private void updateMessage() {
        Component shown = valueStringifier.apply(value);
        // Joins name and value with a literal ": ", where Minecraft's builds the translatable
        // options.generic_value component.
        setMessage(displayOnlyValue ? shown : Component.empty().append(name).append(": ").append(shown));
    }

    public interface OnValueChange<T> {
        void onValueChange(CycleButton<T> cycleButton, T value);
    }

    public static class Builder<T> {
        private final Function<T, Component> valueStringifier;
        private final List<T> values = new ArrayList<>();
        private T initialValue;
        private int initialIndex;
        private boolean displayOnlyValue;

        public Builder(Function<T, Component> valueStringifier) {
            this.valueStringifier = valueStringifier;
        }

        public Builder<T> withValues(Collection<T> values) {
            this.values.clear();
            this.values.addAll(values);
            return this;
        }

        @SafeVarargs
        public final Builder<T> withValues(T... values) {
            return withValues(List.of(values));
        }

        public Builder<T> withInitialValue(T initialValue) {
            this.initialValue = initialValue;
            int found = values.indexOf(initialValue);
            if (found >= 0) initialIndex = found;
            return this;
        }

        public Builder<T> displayOnlyValue() {
            this.displayOnlyValue = true;
            return this;
        }

        public CycleButton<T> create(int x, int y, int width, int height, Component name) {
            return create(x, y, width, height, name, (button, value) -> {});
        }

        public CycleButton<T> create(int x, int y, int width, int height, Component name, OnValueChange<T> onValueChange) {
            if (values.isEmpty()) throw new IllegalStateException("No values for cycle button");
            T value = initialValue != null ? initialValue : values.get(initialIndex);
            int index = Math.max(0, values.indexOf(value));
            return new CycleButton<>(x, y, width, height, name, List.copyOf(values), index, value, valueStringifier, onValueChange, displayOnlyValue);
        }
    }
}
