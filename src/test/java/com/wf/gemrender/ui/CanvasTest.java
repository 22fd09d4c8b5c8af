/*
 * Draws through a real Canvas into off-screen CanvasTargets and reads pixels and GL state back. It
 * checks where fills, text and clips land, that a frame leaves the GL state it found, that targets
 * reject empty sizes and stay usable after a resize, and how CanvasFont versions and caches its
 * glyphs.
 */
package com.wf.gemrender.ui;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.wf.gemrender.example.Example;

import net.minecraft.client.Minecraft;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.lwjgl.opengl.GL33C;

class CanvasTest {
    @BeforeAll
    static void start() {
        Example.start();
    }

    /** The RGBA bytes at (x, y) from the top left of the target, as an int (red lowest). */
    private static int pixel(CanvasTarget target, int x, int y) {
        GL33C.glBindFramebuffer(GL33C.GL_FRAMEBUFFER, target.framebuffer());
        int[] pixel = new int[1];
        // GL counts rows from the bottom, so row y from the top is height - 1 - y; in a 32-pixel
        // target, y 8 reads row 23.
        GL33C.glReadPixels(x, target.height() - 1 - y, 1, 1, GL33C.GL_RGBA, GL33C.GL_UNSIGNED_BYTE, pixel);
        GL33C.glBindFramebuffer(GL33C.GL_FRAMEBUFFER, 0);
        return pixel[0];
    }

    @Test
    void rectangleTextAndClipLandWhereExpected() {
        try (var canvas = new Canvas(); var target = new CanvasTarget(64, 32)) {
            canvas.begin(target);
            canvas.fill(0, 0, 64, 32, 0xFF000000);
            canvas.fill(4, 4, 16, 8, 0xFF00FF00);
            float advance = canvas.text("W", 32, 8, 0xFFFFFFFF);
            // Canvas turns this into the GL box {60, 32 - 28 - 4 = 0, 4, 4}, which is the
            // bottom-right 4x4 corner, so only that corner turns red.
            canvas.clip(60, 28, 4, 4);
            canvas.fill(0, 0, 64, 32, 0xFFFF0000);
            canvas.end();
            // (10, 8) lies inside the green fill, which spans x 4-19 and y 4-11, and (10, 14) lies
            // below it.
            assertEquals(0xFF00FF00, pixel(target, 10, 8));
            assertEquals(0xFF000000, pixel(target, 10, 14));
            int white = 0;
            for (int x = 32; x < 32 + advance; x++) {
                for (int y = 8; y < 24; y++) if (pixel(target, x, y) == 0xFFFFFFFF) white++;
            }
            assertTrue(white > 10, white + " white pixels");
            // Red is the lowest byte of the int that is read, so ARGB 0xFFFF0000 reads as
            // 0xFF0000FF; (58, 30) is just left of the clip and stays black.
            assertEquals(0xFF0000FF, pixel(target, 62, 30));
            assertEquals(0xFF000000, pixel(target, 58, 30));
        }
    }

    /**
     * Takes a snapshot of 20 values: eight integer queries, four enable flags, then the scissor
     * box and the viewport at four values each. GL_DEPTH_WRITEMASK read as an integer gives 0 or
     * 1.
     */
    private static int[] state() {
        int[] ints = {GL33C.GL_CURRENT_PROGRAM, GL33C.GL_BLEND_SRC_RGB, GL33C.GL_BLEND_DST_RGB, GL33C.GL_BLEND_SRC_ALPHA,
                GL33C.GL_BLEND_DST_ALPHA, GL33C.GL_FRAMEBUFFER_BINDING, GL33C.GL_ACTIVE_TEXTURE, GL33C.GL_DEPTH_WRITEMASK};
        int[] flags = {GL33C.GL_BLEND, GL33C.GL_DEPTH_TEST, GL33C.GL_CULL_FACE, GL33C.GL_SCISSOR_TEST};
        int[] state = new int[ints.length + flags.length + 8];
        for (int i = 0; i < ints.length; i++) state[i] = GL33C.glGetInteger(ints[i]);
        for (int i = 0; i < flags.length; i++) state[ints.length + i] = GL33C.glIsEnabled(flags[i]) ? 1 : 0;
        int[] box = new int[4];
        GL33C.glGetIntegerv(GL33C.GL_SCISSOR_BOX, box);
        System.arraycopy(box, 0, state, ints.length + flags.length, 4);
        GL33C.glGetIntegerv(GL33C.GL_VIEWPORT, box);
        System.arraycopy(box, 0, state, ints.length + flags.length + 4, 4);
        return state;
    }

    @Test
    void framesPutTheGlStateBack() {
        // Every state below is set away from its default, so a frame that restored defaults
        // instead of what it found would fail the comparison.
        try (var canvas = new Canvas(); var into = new CanvasTarget(16, 16); var bound = new CanvasTarget(8, 8)) {
            bound.ensure();
            GL33C.glBindFramebuffer(GL33C.GL_FRAMEBUFFER, bound.framebuffer());
            GL33C.glViewport(1, 2, 5, 6);
            GL33C.glEnable(GL33C.GL_BLEND);
            GL33C.glBlendFuncSeparate(GL33C.GL_SRC_COLOR, GL33C.GL_DST_COLOR, GL33C.GL_ONE, GL33C.GL_ZERO);
            GL33C.glEnable(GL33C.GL_DEPTH_TEST);
            GL33C.glEnable(GL33C.GL_CULL_FACE);
            GL33C.glEnable(GL33C.GL_SCISSOR_TEST);
            GL33C.glScissor(1, 1, 3, 3);
            GL33C.glActiveTexture(GL33C.GL_TEXTURE5);
            int[] before = state();
            // A deep, clipped frame and then a plain frame on the bound framebuffer are each
            // checked against the same snapshot.
            canvas.begin(into);
            canvas.clip(2, 2, 4, 4);
            canvas.text("a", 0, 0, 0xFFFFFFFF);
            canvas.end();
            assertArrayEquals(before, state());
            canvas.begin(8, 8);
            canvas.fill(0, 0, 8, 8, 0xFF00FF00);
            canvas.end();
            assertArrayEquals(before, state());
            GL33C.glBindFramebuffer(GL33C.GL_FRAMEBUFFER, 0);
            GL33C.glViewport(0, 0, 320, 240);
            GL33C.glDisable(GL33C.GL_SCISSOR_TEST);
            GL33C.glDisable(GL33C.GL_CULL_FACE);
            GL33C.glDisable(GL33C.GL_DEPTH_TEST);
            GL33C.glDisable(GL33C.GL_BLEND);
            GL33C.glActiveTexture(GL33C.GL_TEXTURE0);
        }
    }

    @Test
    void targetsRejectAnEmptySizeAndStayCompleteAfterAResize() {
        // A zero side is rejected both at construction and on resize, and a resize to 32x16 must
        // leave a complete framebuffer whose texture is 32 wide.
        assertThrows(IllegalArgumentException.class, () -> new CanvasTarget(0, 4));
        try (var target = new CanvasTarget(8, 8)) {
            target.ensure();
            assertThrows(IllegalArgumentException.class, () -> target.resize(8, 0));
            target.resize(32, 16);
            GL33C.glBindFramebuffer(GL33C.GL_FRAMEBUFFER, target.framebuffer());
            assertEquals(GL33C.GL_FRAMEBUFFER_COMPLETE, GL33C.glCheckFramebufferStatus(GL33C.GL_FRAMEBUFFER));
            GL33C.glBindFramebuffer(GL33C.GL_FRAMEBUFFER, 0);
            GL33C.glBindTexture(GL33C.GL_TEXTURE_2D, target.texture());
            assertEquals(32, GL33C.glGetTexLevelParameteri(GL33C.GL_TEXTURE_2D, 0, GL33C.GL_TEXTURE_WIDTH));
            GL33C.glBindTexture(GL33C.GL_TEXTURE_2D, 0);
        }
    }

    @Test
    void fontBumpsItsVersionOnAReloadAndServesHighCodepointsUncached() {
        // The version stays the same across refreshes without a reload and rises by one after a
        // resource reload. 'A' comes back as the same cached glyph object, while two different
        // high codepoints return one shared object that is not the one for 'A'.
        var font = new CanvasFont();
        font.refresh();
        int version = font.version;
        font.refresh();
        assertEquals(version, font.version);
        Minecraft.getInstance().getResourceManager().reload();
        font.refresh();
        assertEquals(version + 1, font.version);
        var set = font.fontSet();
        assertSame(font.glyph(set, false, 'A'), font.glyph(set, false, 'A'));
        var high = font.glyph(set, false, 0x1F600);
        assertSame(high, font.glyph(set, false, 0x1F601));
        assertNotSame(high, font.glyph(set, false, 'A'));
    }
}
