// Stand-in for the game's GL state manager: each call goes straight to GL.
package com.mojang.blaze3d.platform;

import org.lwjgl.opengl.GL33C;

public final class GlStateManager {
    private GlStateManager() {}

    public static void _enableBlend() { GL33C.glEnable(GL33C.GL_BLEND); }
    public static void _disableBlend() { GL33C.glDisable(GL33C.GL_BLEND); }
    public static void _colorMask(boolean red, boolean green, boolean blue, boolean alpha) { GL33C.glColorMask(red, green, blue, alpha); }
}
