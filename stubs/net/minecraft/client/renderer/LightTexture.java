// Stand-in for the game's lightmap: the stand-in packs sample no lightmap, so there is none to bind.
package net.minecraft.client.renderer;

public class LightTexture {
    public void turnOnLightLayer() {
    }

    public void turnOffLightLayer() {
    }
}
