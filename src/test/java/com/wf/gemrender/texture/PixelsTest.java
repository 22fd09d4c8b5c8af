/*
 * Writes one ARGB value into pixel (2, 1) of a 3x2 image and reads it back unchanged, and finds
 * the untouched pixel (1, 1) at 0.
 */
package com.wf.gemrender.texture;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.mojang.blaze3d.platform.NativeImage;

import org.junit.jupiter.api.Test;

class PixelsTest {
    @Test
    void aPixelRoundTripsUnchanged() {
        var image = new NativeImage(3, 2);
        Pixels.set(image, 2, 1, 0x80ff0010);
        assertEquals(0x80ff0010, Pixels.get(image, 2, 1));
        assertEquals(0, Pixels.get(image, 1, 1));
    }
}
