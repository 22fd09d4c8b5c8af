// Stand-in for the game's renderer: only the camera it hands out.
package net.minecraft.client.renderer;

import net.minecraft.client.Camera;

public class GameRenderer {
    private final Camera camera = new Camera();

    public Camera getMainCamera() {
        return camera;
    }
}
