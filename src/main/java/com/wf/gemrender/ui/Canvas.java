package com.wf.gemrender.ui;

import com.mojang.blaze3d.platform.GlStateManager;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;
import org.joml.Matrix4f;
import org.lwjgl.opengl.GL33C;
import org.lwjgl.system.MemoryUtil;

/**
 * The UI canvas: rectangles, text, textures and clips gathered between {@link #begin} and
 * {@link #end}, in pixels from the top left, and drawn through {@link CanvasGl} at the end of the
 * frame in batches of up to {@link CanvasGl#SLOTS} textures. A frame draws into the bound
 * framebuffer or, as a deep frame, into a {@link CanvasTarget}.
 */
public final class Canvas implements AutoCloseable {
    /** Fragment modes, as canvas.frag reads them. */
    private static final int COLOR = 0, TEXTURE = 1, INTENSITY = 2;
    /**
     * The box passed for unclipped batches, which go to gl.scissor with the flag false.
     */
    private static final int[] NO_CLIP = new int[4];

    private final CanvasGl gl = new CanvasGl();
    private final CanvasFont font = new CanvasFont();
    /**
     * Room for 1024 quads of four vertices each at first; quad doubles it when full.
     */
    private ByteBuffer vertices = MemoryUtil.memAlloc(1024 * 4 * CanvasGl.STRIDE);
    private int quads;
    private final List<Batch> batches = new ArrayList<>();
    @Nullable
    private Batch batch;
    private int width, height;
    @Nullable
    private CanvasTarget target;
    /** The clip in GL's framebuffer coordinates, or {@code null}. */
    private int @Nullable [] clip;

    /** Quads that share up to {@link CanvasGl#SLOTS} textures and one clip. */
    private static final class Batch {
        final int[] textures = new int[CanvasGl.SLOTS];
        /**
         * firstQuad counts from the start of the frame, so a draw starts at vertex firstQuad * 4.
         */
        int count, firstQuad, quads;
        final int @Nullable [] clip;

        Batch(int firstQuad, int @Nullable [] clip) {
            this.firstQuad = firstQuad;
            this.clip = clip;
        }

        /** The texture's slot; any slot for texture 0, which colour quads do not sample. */
        int slot(int texture) {
            if (texture == 0) return 0;
            for (int i = 0; i < count; i++) {
                if (textures[i] == texture) return i;
            }
            // -1 when the texture is not yet in this batch; quad then adds it or starts a new
            // batch.
            return -1;
        }
    }

    /** Starts a frame on the bound framebuffer, {@code width} x {@code height} pixels, unclipped. */
    public void begin(int width, int height) {
        this.width = width;
        this.height = height;
        target = null;
        clip = null;
    }

    /** Starts a deep frame into {@code target}. */
    public void begin(CanvasTarget target) {
        // begin(int, int) clears target, so it is set only after that call.
        begin(target.width(), target.height());
        this.target = target;
    }

    /** Fills a rectangle with an ARGB colour. */
    public void fill(float x, float y, float width, float height, int argb) {
        quad(x, y, x + width, y + height, 0, 0, 0, 0, argb, 0, COLOR);
    }

    /** Draws a region of a texture ({@code u0, v0} at the top left) into a rectangle. */
    public void texture(int texture, float x, float y, float width, float height, float u0, float v0, float u1, float v1) {
        quad(x, y, x + width, y + height, u0, v0, u1, v1, 0xFFFFFFFF, texture, TEXTURE);
    }

    /** Draws text with the top left of its line at (x, y); returns its advance in pixels. */
    public float text(String text, float x, float y, int argb) {
        font.refresh();
        var set = font.fontSet();
        boolean fishy = font.filterFishy();
        float start = x;
        // Walks code points, so a character outside the basic plane is one glyph, not two halves.
        for (int codepoint : text.codePoints().toArray()) {
            var glyph = font.glyph(set, fishy, codepoint);
            // Empty glyphs draw nothing but still advance x.
            if (!glyph.empty) {
                // The flag bit picks the intensity mode and is masked off before the id is used as
                // a texture.
                int mode = (glyph.texture & CanvasFont.INTENSITY_FLAG) != 0 ? INTENSITY : TEXTURE;
                quad(x + glyph.left, y + glyph.up, x + glyph.right, y + glyph.down, glyph.u0, glyph.v0, glyph.u1, glyph.v1,
                        argb, glyph.texture & ~CanvasFont.INTENSITY_FLAG, mode);
            }
            x += glyph.advance;
        }
        // The sum of the advances: two glyphs of 6 give 12.
        return x - start;
    }

    /** Clips what follows in the frame to a rectangle. */
    public void clip(int x, int y, int width, int height) {
        // Flips y to GL's bottom-left origin: in a 64x32 frame, clip(60, 28, 4, 4) becomes {60, 0,
        // 4, 4}. The clip lasts until the next begin.
        clip = new int[] {x, this.height - y - height, width, height};
    }

    private void quad(float x0, float y0, float x1, float y1, float u0, float v0, float u1, float v1, int argb,
                      int texture, int mode) {
        // Clips are compared by identity. Each clip call makes a new array, so it starts a new
        // batch even for the same rectangle. A texture that is new to a batch whose SLOTS are all
        // taken also starts one.
        if (batch == null || batch.clip != clip || batch.slot(texture) < 0 && batch.count == CanvasGl.SLOTS) {
            batch = new Batch(quads, clip);
            batches.add(batch);
        }
        int slot = batch.slot(texture);
        if (slot < 0) {
            slot = batch.count;
            batch.textures[batch.count++] = texture;
        }
        // Only one quad is added per call, so one doubling always makes room. The buffer may move,
        // which is why its address is taken only in end.
        if (vertices.capacity() < (quads + 1) * 4 * CanvasGl.STRIDE) {
            vertices = MemoryUtil.memRealloc(vertices, vertices.capacity() * 2);
        }
        // Vertex order: top left, bottom left, bottom right, top right.
        int at = quads * 4 * CanvasGl.STRIDE;
        vertex(at, x0, y0, u0, v0, argb, slot, mode);
        vertex(at + CanvasGl.STRIDE, x0, y1, u0, v1, argb, slot, mode);
        vertex(at + 2 * CanvasGl.STRIDE, x1, y1, u1, v1, argb, slot, mode);
        vertex(at + 3 * CanvasGl.STRIDE, x1, y0, u1, v0, argb, slot, mode);
        quads++;
        batch.quads++;
    }

    /** One vertex in the layout of {@link CanvasGl}'s VAO; the four floats at 20 are not used here. */
    private void vertex(int at, float x, float y, float u, float v, int argb, int slot, int mode) {
        // ARGB goes in as R, G, B, A bytes: 0xFF00FF00 writes 00, FF, 00, FF.
        vertices.putFloat(at, x).putFloat(at + 4, y).putFloat(at + 8, u).putFloat(at + 12, v)
                .put(at + 16, (byte) (argb >>> 16)).put(at + 17, (byte) (argb >>> 8)).put(at + 18, (byte) argb)
                .put(at + 19, (byte) (argb >>> 24));
        // Zeroed because the buffer is reused and would still hold an earlier frame's bytes.
        for (int i = 20; i < 36; i += 4) vertices.putInt(at + i, 0);
        // Slot and mode take one byte each, followed by two zero bytes at 38.
        vertices.put(at + 36, (byte) slot).put(at + 37, (byte) mode).putShort(at + 38, (short) 0);
    }

    /** Draws what the frame gathered and puts the GL state back. Draws nothing when the program failed to build. */
    public void end() {
        try {
            // A failed program build also returns here, and the outer finally still drops the
            // frame's quads.
            if (quads == 0 || !gl.ensure()) return;
            if (target != null) target.ensure();
            // Saved before the target is bound, so restore brings back the caller's framebuffer
            // and viewport.
            gl.save(target != null);
            try {
                if (target != null) {
                    GlStateManager._glBindFramebuffer(GL33C.GL_FRAMEBUFFER, target.framebuffer());
                    GlStateManager._viewport(0, 0, width, height);
                }
                int largest = batches.stream().mapToInt(b -> b.quads).max().orElse(0);
                // setOrtho(0, width, height, 0) puts y = 0 at the top, matching the canvas's pixel
                // coordinates.
                int base = gl.bind(new Matrix4f().setOrtho(0, width, height, 0, -1, 1), MemoryUtil.memAddress(vertices),
                        quads * 4, largest, false);
                for (var b : batches) {
                    gl.textures(b.textures, 0, b.count);
                    var box = b.clip == null ? NO_CLIP : b.clip;
                    gl.scissor(b.clip != null, box[0], box[1], box[2], box[3]);
                    gl.draw(base + b.firstQuad * 4, b.quads);
                }
            } finally {
                gl.restore();
            }
        } finally {
            // Reset even when drawing throws, so a failed frame's quads never join the next frame.
            quads = 0;
            batches.clear();
            batch = null;
            target = null;
        }
    }

    /** Call when the window's size changed. */
    public void windowResized() {
        gl.windowResized();
    }

    @Override
    public void close() {
        // Frees the native vertex buffer; the canvas must not be used after this.
        gl.delete();
        MemoryUtil.memFree(vertices);
    }
}
