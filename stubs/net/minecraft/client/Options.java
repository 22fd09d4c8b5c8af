// Stand-in for the game's options: the field of view, 70 degrees as the game starts.
package net.minecraft.client;

public class Options {
    private final OptionInstance<Integer> fov = new OptionInstance<>(70);

    public OptionInstance<Integer> fov() {
        return fov;
    }
}
