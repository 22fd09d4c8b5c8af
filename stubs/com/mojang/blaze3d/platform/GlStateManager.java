// Stand-in for the game's GL state manager: each call goes straight to GL.
package com.mojang.blaze3d.platform;

import org.lwjgl.opengl.GL33C;

/**
 * Nothing here caches state, so no call is ever skipped, unlike the game's manager, which skips
 * calls such as enabling blend or setting the active texture when its cached value already
 * matches.
 */
public final class GlStateManager {
    private GlStateManager() {}

    public static void _enableBlend() { GL33C.glEnable(GL33C.GL_BLEND); }
    public static void _disableBlend() { GL33C.glDisable(GL33C.GL_BLEND); }
    public static void _blendFuncSeparate(int srcRgb, int dstRgb, int srcAlpha, int dstAlpha) { GL33C.glBlendFuncSeparate(srcRgb, dstRgb, srcAlpha, dstAlpha); }
    public static void _enableDepthTest() { GL33C.glEnable(GL33C.GL_DEPTH_TEST); }
    public static void _disableDepthTest() { GL33C.glDisable(GL33C.GL_DEPTH_TEST); }
    public static void _depthFunc(int function) { GL33C.glDepthFunc(function); }
    public static void _blendEquation(int equation) { GL33C.glBlendEquation(equation); }
    public static void _depthMask(boolean mask) { GL33C.glDepthMask(mask); }
    public static void _enableCull() { GL33C.glEnable(GL33C.GL_CULL_FACE); }
    public static void _disableCull() { GL33C.glDisable(GL33C.GL_CULL_FACE); }
    public static void _enableScissorTest() { GL33C.glEnable(GL33C.GL_SCISSOR_TEST); }
    public static void _disableScissorTest() { GL33C.glDisable(GL33C.GL_SCISSOR_TEST); }
    public static void _scissorBox(int x, int y, int width, int height) { GL33C.glScissor(x, y, width, height); }
    public static void _viewport(int x, int y, int width, int height) { GL33C.glViewport(x, y, width, height); }
    public static void _glUseProgram(int program) { GL33C.glUseProgram(program); }
    public static void _glBindVertexArray(int vao) { GL33C.glBindVertexArray(vao); }
    public static void _glBindBuffer(int target, int buffer) { GL33C.glBindBuffer(target, buffer); }
    public static void _glBindFramebuffer(int target, int framebuffer) { GL33C.glBindFramebuffer(target, framebuffer); }
    public static void _activeTexture(int unit) { GL33C.glActiveTexture(unit); }
    public static void _bindTexture(int texture) { GL33C.glBindTexture(GL33C.GL_TEXTURE_2D, texture); }
    public static void _deleteTexture(int texture) { GL33C.glDeleteTextures(texture); }
    public static void _colorMask(boolean red, boolean green, boolean blue, boolean alpha) { GL33C.glColorMask(red, green, blue, alpha); }
}
