// Stand-in for the game's renderer: the camera, lightmap and overlay it hands out.
package net.minecraft.client.renderer;

import net.minecraft.client.Camera;

public class GameRenderer {
    private final Camera camera = new Camera();
    private final LightTexture lightTexture = new LightTexture();
    private final OverlayTexture overlayTexture = new OverlayTexture();

    public Camera getMainCamera() {
        return camera;
    }

    public LightTexture lightTexture() {
        return lightTexture;
    }

    public OverlayTexture overlayTexture() {
        return overlayTexture;
    }
}
