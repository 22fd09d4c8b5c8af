package com.wf.gemrender.texture;

import com.mojang.blaze3d.platform.NativeImage;

/**
 * Unified pixel access over a {@link NativeImage}.
 *
 * <p>Readers and writers go through these two methods, so the pixel layout
 * choice lives in exactly one place. Values stay in the {@code NativeImage}
 * (ABGR int) domain; the channels are never unpacked here.
 */
public final class Pixels {

    private Pixels() {}

    /** Reads the ABGR pixel at ({@code x}, {@code y}). */
    public static int get(NativeImage image, int x, int y) {
        // Pixels are returned exactly as stored, as ABGR ints. No channel swap happens here.
        return image.getPixelRGBA(x, y);
    }

    /** Writes the ABGR {@code color} at ({@code x}, {@code y}). */
    public static void set(NativeImage image, int x, int y, int color) {
        // The colour must already be in the ABGR layout that get() returns.
        image.setPixelRGBA(x, y, color);
    }
}
