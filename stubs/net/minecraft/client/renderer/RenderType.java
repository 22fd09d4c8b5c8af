// Stand-in for the game's render type: a name and the texture its render state binds.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.systems.RenderSystem;

public class RenderType {
    private final String name;
    private final int texture;

    public RenderType(String name, int texture) {
        this.name = name;
        this.texture = texture;
    }

    public void setupRenderState() {
        RenderSystem.setShaderTexture(0, texture);
    }

    /**
     * Leaves render state as it is, unlike the game, which resets it.
     */
    public void clearRenderState() {
    }

    @Override
    public String toString() {
        return name;
    }
}
