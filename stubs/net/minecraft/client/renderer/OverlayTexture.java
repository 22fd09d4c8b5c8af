// Stand-in for the game's hurt/flash overlay: the stand-in packs sample no overlay, so there is none to bind.
package net.minecraft.client.renderer;

public class OverlayTexture {
    public void setupOverlayColor() {
    }

    public void teardownOverlayColor() {
    }
}
