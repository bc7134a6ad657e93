// Stand-in for Minecraft's CycleButton: each click moves to the next of its values and reports it.
package net.minecraft.client.gui.components;

import net.minecraft.network.chat.Component;

import java.util.Collection;
import java.util.List;
import java.util.function.Function;

public class CycleButton<T> extends AbstractWidget {
    private final Component caption;
    private final List<T> values;
    private final Function<T, Component> toText;
    private final OnValueChange<T> onChange;
    private T value;

    private CycleButton(int x, int y, int width, int height, Component caption, List<T> values, T value,
                        Function<T, Component> toText, OnValueChange<T> onChange) {
        super(x, y, width, height, Component.empty());
        this.caption = caption;
        this.values = values;
        this.toText = toText;
        this.onChange = onChange;
        this.value = value;
        updateMessage();
    }

    public static <T> Builder<T> builder(Function<T, Component> toText) {
        return new Builder<>(toText);
    }

    public static Builder<Boolean> onOffBuilder(boolean initialValue) {
        return new Builder<Boolean>(on -> Component.literal(on ? "ON" : "OFF")).withValues(false, true).withInitialValue(initialValue);
    }

    public T getValue() {
        return value;
    }

    /** The next value; from a value not among them, the first. */
    @Override
    public void onClick(double mouseX, double mouseY) {
        // Clicks always step forward here; Minecraft's CycleButton steps back on a shift-click and
        // also cycles with the mouse wheel.
        value = values.get((values.indexOf(value) + 1) % values.size());
        updateMessage();
        onChange.onValueChange(this, value);
    }

    private void updateMessage() {
        setMessage(Component.literal(caption.getString() + ": " + toText.apply(value).getString()));
    }

    @FunctionalInterface
    public interface OnValueChange<T> {
        void onValueChange(CycleButton<T> button, T value);
    }

    public static class Builder<T> {
        private final Function<T, Component> toText;
        private List<T> values = List.of();
        private T initial;

        Builder(Function<T, Component> toText) {
            this.toText = toText;
        }

        public Builder<T> withValues(Collection<T> values) {
            this.values = List.copyOf(values);
            return this;
        }

        @SafeVarargs
        public final Builder<T> withValues(T... values) {
            return withValues(List.of(values));
        }

        public Builder<T> withInitialValue(T value) {
            this.initial = value;
            return this;
        }

        public CycleButton<T> create(int x, int y, int width, int height, Component caption, OnValueChange<T> onChange) {
            return new CycleButton<>(x, y, width, height, caption, values, initial != null ? initial : values.getFirst(), toText, onChange);
        }
    }
}
