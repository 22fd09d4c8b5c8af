// Stand-in for the game's option holder.
package net.minecraft.client;

public class OptionInstance<T> {
    private final T value;

    public OptionInstance(T value) {
        this.value = value;
    }

    public T get() {
        return value;
    }
}
