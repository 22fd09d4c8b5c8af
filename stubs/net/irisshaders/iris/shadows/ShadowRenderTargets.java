// Stand-in for the shader-pack loader's shadow targets: two shadow colour textures and a shadow depth.
package net.irisshaders.iris.shadows;

import com.google.common.collect.ImmutableSet;

import net.irisshaders.iris.gl.framebuffer.GlFramebuffer;
import net.irisshaders.iris.targets.RenderTargets;

public class ShadowRenderTargets extends RenderTargets {
    public ShadowRenderTargets(int width, int height) {
        super(width, height, 2);
    }

    public GlFramebuffer createShadowFramebuffer(ImmutableSet<Integer> stageWritesToAlt, int[] drawBuffers) {
        return createGbufferFramebuffer(stageWritesToAlt, drawBuffers);
    }
}
