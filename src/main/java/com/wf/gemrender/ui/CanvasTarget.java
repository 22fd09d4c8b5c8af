package com.wf.gemrender.ui;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;

import org.lwjgl.opengl.GL33C;

/**
 * A small offscreen color framebuffer: an {@code GL_RGBA8} texture attached
 * to a framebuffer, with no depth attachment.
 */
public final class CanvasTarget implements AutoCloseable {

    private int width, height;
    private int framebuffer, texture;
    private boolean linear = true;

    public CanvasTarget(int width, int height) {
        resize(width, height);
    }

    /** Changes the size. If the texture already exists its storage is
     *  re-allocated in place (render thread only); otherwise only the size is
     *  recorded and {@link #ensure()} allocates it later. */
    public void resize(int width, int height) {
        // Non-positive sizes are rejected before any state changes.
        if (width <= 0 || height <= 0) {
            throw new IllegalArgumentException(width + "x" + height);
        }
        // An unchanged size is a no-op and does not reallocate storage.
        if (width == this.width && height == this.height) return;
        this.width = width;
        this.height = height;
        // Before ensure() there is no texture, so only the size is recorded here.
        if (texture != 0) {
            RenderSystem.assertOnRenderThread();
            allocate();
        }
    }

    /** Filter the texture is sampled with: bilinear (the default) or
     *  NEAREST. Takes effect immediately on a live texture and is applied
     *  when the texture is created. */
    public CanvasTarget linear(boolean linear) {
        this.linear = linear;
        if (texture != 0) filter();
        return this;
    }

    /**
     * Lazily creates the texture and framebuffer, restoring the caller's
     * texture and framebuffer bindings. Throws if the framebuffer is
     * incomplete. Render thread only.
     */
    void ensure() {
        // The framebuffer handle marks a finished target. A failed build closes it back to 0, so a
        // later call retries.
        if (framebuffer != 0) return;
        // The caller's 2D binding is saved here because filter() and the wrap parameters need this
        // texture bound.
        int previousTexture = GL33C.glGetInteger(GL33C.GL_TEXTURE_BINDING_2D);

        texture = GL33C.glGenTextures();
        allocate();
        GlStateManager._bindTexture(texture);
        filter();
        GL33C.glTexParameteri(GL33C.GL_TEXTURE_2D, GL33C.GL_TEXTURE_WRAP_S, GL33C.GL_CLAMP_TO_EDGE);
        GL33C.glTexParameteri(GL33C.GL_TEXTURE_2D, GL33C.GL_TEXTURE_WRAP_T, GL33C.GL_CLAMP_TO_EDGE);

        int previousFramebuffer = GL33C.glGetInteger(GL33C.GL_FRAMEBUFFER_BINDING);
        framebuffer = GL33C.glGenFramebuffers();
        GlStateManager._glBindFramebuffer(GL33C.GL_FRAMEBUFFER, framebuffer);
        GL33C.glFramebufferTexture2D(GL33C.GL_FRAMEBUFFER, GL33C.GL_COLOR_ATTACHMENT0,
                GL33C.GL_TEXTURE_2D, texture, 0);
        int status = GL33C.glCheckFramebufferStatus(GL33C.GL_FRAMEBUFFER);
        // Bindings are restored before any throw, so an incomplete target does not leave the
        // caller's framebuffer or texture changed.
        GlStateManager._glBindFramebuffer(GL33C.GL_FRAMEBUFFER, previousFramebuffer);
        GlStateManager._bindTexture(previousTexture);
        if (status != GL33C.GL_FRAMEBUFFER_COMPLETE) {
            // Don't leave a half-built, incomplete target alive.
            close();
            throw new IllegalStateException(
                    "Canvas target incomplete: 0x" + Integer.toHexString(status));
        }
    }

    /** Storage (re)allocation for the current size. Binds {@link #texture}
     *  and restores the previous binding. */
    private void allocate() {
        int previous = GL33C.glGetInteger(GL33C.GL_TEXTURE_BINDING_2D);
        GlStateManager._bindTexture(texture);
        // A null data pointer allocates storage whose contents are undefined until something
        // renders into the target.
        GL33C.glTexImage2D(GL33C.GL_TEXTURE_2D, 0, GL33C.GL_RGBA8,
                width, height, 0, GL33C.GL_RGBA, GL33C.GL_UNSIGNED_BYTE, 0L);
        GlStateManager._bindTexture(previous);
    }

    /** Applies {@link #linear} to {@link #texture}, restoring the previous binding. */
    private void filter() {
        int previous = GL33C.glGetInteger(GL33C.GL_TEXTURE_BINDING_2D);
        GlStateManager._bindTexture(texture);
        int mode = linear ? GL33C.GL_LINEAR : GL33C.GL_NEAREST;
        GL33C.glTexParameteri(GL33C.GL_TEXTURE_2D, GL33C.GL_TEXTURE_MIN_FILTER, mode);
        GL33C.glTexParameteri(GL33C.GL_TEXTURE_2D, GL33C.GL_TEXTURE_MAG_FILTER, mode);
        GlStateManager._bindTexture(previous);
    }

    int framebuffer() { return framebuffer; }

    public int texture() { return texture; }

    public int width() { return width; }

    public int height() { return height; }

    @Override
    public void close() {
        RenderSystem.assertOnRenderThread();
        // Deleting is conditional, so close() can be called repeatedly and before ensure().
        if (framebuffer != 0) GL33C.glDeleteFramebuffers(framebuffer);
        if (texture != 0) GlStateManager._deleteTexture(texture);
        framebuffer = 0;
        texture = 0;
    }
}
