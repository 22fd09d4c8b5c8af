// Stand-in for the game's render system: the shader textures, the matrices and the render thread.
package com.mojang.blaze3d.systems;

import org.joml.Matrix4f;

public final class RenderSystem {
    private static final int[] SHADER_TEXTURES = new int[12];
    private static final Matrix4f MODEL_VIEW = new Matrix4f(), PROJECTION = new Matrix4f();
    private static Thread renderThread;

    private RenderSystem() {}

    public static void initRenderThread() {
        renderThread = Thread.currentThread();
    }

    public static void assertOnRenderThread() {
        if (Thread.currentThread() != renderThread) throw new IllegalStateException("Not on the render thread");
    }

    public static void setShaderTexture(int unit, int texture) {
        // Units outside 0..11 throw here; the game ignores them.
        SHADER_TEXTURES[unit] = texture;
    }

    public static int getShaderTexture(int unit) {
        return SHADER_TEXTURES[unit];
    }

    /** The host sets it in place. */
    public static Matrix4f getModelViewMatrix() {
        return MODEL_VIEW;
    }

    /** The host sets it in place. */
    public static Matrix4f getProjectionMatrix() {
        return PROJECTION;
    }
}
