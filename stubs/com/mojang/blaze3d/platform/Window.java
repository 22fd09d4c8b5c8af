// Stand-in for the game's window: a hidden GLFW window with a GL 3.3+ core context.
package com.mojang.blaze3d.platform;

import org.lwjgl.glfw.GLFW;
import org.lwjgl.opengl.GL;

public final class Window {
    private final int height;

    public Window(int width, int height) {
        this.height = height;
        if (!GLFW.glfwInit()) throw new IllegalStateException("GLFW could not start (no display?)");
        GLFW.glfwWindowHint(GLFW.GLFW_VISIBLE, GLFW.GLFW_FALSE);
        GLFW.glfwWindowHint(GLFW.GLFW_CONTEXT_VERSION_MAJOR, 3);
        GLFW.glfwWindowHint(GLFW.GLFW_CONTEXT_VERSION_MINOR, 3);
        GLFW.glfwWindowHint(GLFW.GLFW_OPENGL_PROFILE, GLFW.GLFW_OPENGL_CORE_PROFILE);
        GLFW.glfwWindowHint(GLFW.GLFW_OPENGL_FORWARD_COMPAT, GLFW.GLFW_TRUE);
        long handle = GLFW.glfwCreateWindow(width, height, "gemrender", 0L, 0L);
        if (handle == 0L) throw new IllegalStateException("No GL 3.3 core context");
        GLFW.glfwMakeContextCurrent(handle);
        GL.createCapabilities();
    }

    /**
     * Fixed at construction in this stub, while the game's window updates its height when the
     * window is resized.
     */
    public int getHeight() {
        return height;
    }
}
