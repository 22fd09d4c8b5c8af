// Stand-in for the game's image: ABGR ints, row by row, as the game stores them.
package com.mojang.blaze3d.platform;

public class NativeImage {
    private final int width, height;
    private final int[] pixels;

    public NativeImage(int width, int height) {
        this.width = width;
        this.height = height;
        pixels = new int[width * height];
    }

    public int getPixelRGBA(int x, int y) {
        return pixels[index(x, y)];
    }

    public void setPixelRGBA(int x, int y, int abgr) {
        pixels[index(x, y)] = abgr;
    }

    private int index(int x, int y) {
        if (x < 0 || x >= width || y < 0 || y >= height) {
            throw new IllegalArgumentException("(" + x + ", " + y + ") out of bounds for " + width + "x" + height);
        }
        return y * width + x;
    }
}
