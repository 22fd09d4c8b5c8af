package com.wf.gemrender.render;

import com.mojang.blaze3d.platform.GlStateManager;

import org.lwjgl.opengl.GL33C;

/** GL state calls shared by the UI canvas and the guest passes. */
public final class GlState {
    private GlState() {}

    public static void colorMask(boolean red, boolean green, boolean blue, boolean alpha) {
        // This and the calls below go through the game's state manager rather than straight to GL.
        GlStateManager._colorMask(red, green, blue, alpha);
    }

    public static void enableBlend() {
        GlStateManager._enableBlend();
    }

    public static void disableBlend() {
        GlStateManager._disableBlend();
    }

    /** The active texture unit, as {@code GL_TEXTURE0 + n}. */
    public static int activeTexture() {
        // The raw enum, not n, so it can go back to _activeTexture unchanged.
        return GL33C.glGetInteger(GL33C.GL_ACTIVE_TEXTURE);
    }
}
