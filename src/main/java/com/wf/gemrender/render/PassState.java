/*
 * Captures the GL bindings and fixed-function state a guest flush may change in saveDeep, and
 * writes them back in restore, so the flush leaves drawing as it found it. One instance holds one
 * snapshot: a second saveDeep overwrites the first, and restore leaves the fields as they are, so
 * it can be called more than once with the same values. Restore writes through the game's state
 * manager, either directly or through GlState.
 */
package com.wf.gemrender.render;

import com.mojang.blaze3d.platform.GlStateManager;

import java.nio.ByteBuffer;

import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL33C;

/**
 * The GL state a guest flush changes, saved before it and put back after it. Texture bindings are
 * not among it: the pack loader binds its textures through the game's state manager.
 */
public final class PassState {
    private int program, framebuffer, vertexArray, arrayBuffer, activeTexture, depthFunc;
    private boolean blend, depthTest, depthMask, cull;
    private final int[] viewport = new int[4], blendFunc = new int[4];
    /**
     * Sized for the four RGBA flags that glGetBooleanv writes for the colour write mask; restore
     * reads them back by index.
     */
    private final ByteBuffer colorMask = BufferUtils.createByteBuffer(4);

    public void saveDeep() {
        program = GL33C.glGetInteger(GL33C.GL_CURRENT_PROGRAM);
        framebuffer = GL33C.glGetInteger(GL33C.GL_FRAMEBUFFER_BINDING);
        vertexArray = GL33C.glGetInteger(GL33C.GL_VERTEX_ARRAY_BINDING);
        arrayBuffer = GL33C.glGetInteger(GL33C.GL_ARRAY_BUFFER_BINDING);
        depthFunc = GL33C.glGetInteger(GL33C.GL_DEPTH_FUNC);
        blend = GL33C.glIsEnabled(GL33C.GL_BLEND);
        depthTest = GL33C.glIsEnabled(GL33C.GL_DEPTH_TEST);
        cull = GL33C.glIsEnabled(GL33C.GL_CULL_FACE);
        depthMask = GL33C.glGetBoolean(GL33C.GL_DEPTH_WRITEMASK);
        GL33C.glGetBooleanv(GL33C.GL_COLOR_WRITEMASK, colorMask);
        GL33C.glGetIntegerv(GL33C.GL_VIEWPORT, viewport);
        blendFunc[0] = GL33C.glGetInteger(GL33C.GL_BLEND_SRC_RGB);
        blendFunc[1] = GL33C.glGetInteger(GL33C.GL_BLEND_DST_RGB);
        blendFunc[2] = GL33C.glGetInteger(GL33C.GL_BLEND_SRC_ALPHA);
        blendFunc[3] = GL33C.glGetInteger(GL33C.GL_BLEND_DST_ALPHA);
        activeTexture = GlState.activeTexture();
    }

    /**
     * Call only after saveDeep: before it, every field is zero or false, so this would bind
     * program 0 and framebuffer 0 and set an empty viewport. The active unit is stored as
     * GL_TEXTURE0 + n, which is the same form _activeTexture takes, so it needs no conversion.
     */
    public void restore() {
        GlStateManager._activeTexture(activeTexture);
        GlStateManager._glUseProgram(program);
        GlStateManager._glBindFramebuffer(GL33C.GL_FRAMEBUFFER, framebuffer);
        GlStateManager._glBindVertexArray(vertexArray);
        GlStateManager._glBindBuffer(GL33C.GL_ARRAY_BUFFER, arrayBuffer);
        GlStateManager._viewport(viewport[0], viewport[1], viewport[2], viewport[3]);
        GlStateManager._blendFuncSeparate(blendFunc[0], blendFunc[1], blendFunc[2], blendFunc[3]);
        if (blend) GlState.enableBlend(); else GlState.disableBlend();
        if (depthTest) GlStateManager._enableDepthTest(); else GlStateManager._disableDepthTest();
        if (cull) GlStateManager._enableCull(); else GlStateManager._disableCull();
        GlStateManager._depthFunc(depthFunc);
        GlStateManager._depthMask(depthMask);
        GlState.colorMask(colorMask.get(0) != 0, colorMask.get(1) != 0, colorMask.get(2) != 0, colorMask.get(3) != 0);
    }
}
