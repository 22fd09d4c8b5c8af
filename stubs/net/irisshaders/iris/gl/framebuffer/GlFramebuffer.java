// Stand-in for the shader-pack loader's framebuffer: colour textures on attachments 0.., all drawn
// to, and a depth texture.
package net.irisshaders.iris.gl.framebuffer;

import org.lwjgl.opengl.GL33C;

public class GlFramebuffer {
    private final int id = GL33C.glGenFramebuffers();

    /**
     * The loader's framebuffer is built empty and attached through later calls; this stub attaches
     * everything here.
     */
    public GlFramebuffer(int depthTexture, int... colorTextures) {
        int previous = GL33C.glGetInteger(GL33C.GL_FRAMEBUFFER_BINDING);
        bind();
        GL33C.glFramebufferTexture2D(GL33C.GL_FRAMEBUFFER, GL33C.GL_DEPTH_ATTACHMENT, GL33C.GL_TEXTURE_2D, depthTexture, 0);
        int[] drawBuffers = new int[colorTextures.length];
        for (int i = 0; i < colorTextures.length; i++) {
            drawBuffers[i] = GL33C.GL_COLOR_ATTACHMENT0 + i;
            GL33C.glFramebufferTexture2D(GL33C.GL_FRAMEBUFFER, drawBuffers[i], GL33C.GL_TEXTURE_2D, colorTextures[i], 0);
        }
        GL33C.glDrawBuffers(drawBuffers);
        GL33C.glBindFramebuffer(GL33C.GL_FRAMEBUFFER, previous);
    }

    public void bind() {
        GL33C.glBindFramebuffer(GL33C.GL_FRAMEBUFFER, id);
    }

    public void destroy() {
        GL33C.glDeleteFramebuffers(id);
    }
}
