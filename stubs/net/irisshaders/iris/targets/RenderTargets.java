// Stand-in for the shader-pack loader's render targets: RGBA8 colour textures and one depth
// texture. It keeps one texture per buffer, so no buffer is ever flipped to an alternate.
package net.irisshaders.iris.targets;

import com.google.common.collect.ImmutableSet;

import java.util.Arrays;

import net.irisshaders.iris.gl.framebuffer.GlFramebuffer;

import org.lwjgl.opengl.GL33C;

public class RenderTargets {
    private final int width, height, depth;
    private final int[] colors;

    public RenderTargets(int width, int height, int buffers) {
        this.width = width;
        this.height = height;
        depth = texture(GL33C.GL_DEPTH_COMPONENT24, GL33C.GL_DEPTH_COMPONENT, GL33C.GL_FLOAT);
        colors = new int[buffers];
        // Every buffer is RGBA8 here; the loader takes each buffer's format from the pack's
        // settings.
        for (int i = 0; i < buffers; i++) colors[i] = texture(GL33C.GL_RGBA8, GL33C.GL_RGBA, GL33C.GL_UNSIGNED_BYTE);
    }

    private int texture(int internalFormat, int format, int type) {
        int previous = GL33C.glGetInteger(GL33C.GL_TEXTURE_BINDING_2D);
        int texture = GL33C.glGenTextures();
        GL33C.glBindTexture(GL33C.GL_TEXTURE_2D, texture);
        GL33C.glTexImage2D(GL33C.GL_TEXTURE_2D, 0, internalFormat, width, height, 0, format, type, 0L);
        GL33C.glTexParameteri(GL33C.GL_TEXTURE_2D, GL33C.GL_TEXTURE_MIN_FILTER, GL33C.GL_NEAREST);
        GL33C.glTexParameteri(GL33C.GL_TEXTURE_2D, GL33C.GL_TEXTURE_MAG_FILTER, GL33C.GL_NEAREST);
        GL33C.glBindTexture(GL33C.GL_TEXTURE_2D, previous);
        return texture;
    }

    public GlFramebuffer createGbufferFramebuffer(ImmutableSet<Integer> stageWritesToAlt, int[] drawBuffers) {
        return new GlFramebuffer(depth, Arrays.stream(drawBuffers).map(buffer -> colors[buffer]).toArray());
    }

    public int getDepthTexture() {
        return depth;
    }

    /**
     * Fixed at construction; the loader's targets resize with the window.
     */
    public int getCurrentWidth() {
        return width;
    }

    public int getCurrentHeight() {
        return height;
    }
}
