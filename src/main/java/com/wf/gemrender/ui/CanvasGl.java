package com.wf.gemrender.ui;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.vertex.BufferUploader;
import com.wf.gemrender.GemRender;
import com.wf.gemrender.render.GlPrograms;
import com.wf.gemrender.render.GlState;

import java.io.IOException;
import java.nio.IntBuffer;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL33C;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.MemoryUtil;

/**
 * The {@link Canvas} GL back end: program, streamed vertex ring, quad index
 * buffer and VAO, kept out of {@link Canvas} itself.
 *
 * <p>Every frame captures the GL state it touches ({@link #save}) and puts it
 * back afterwards ({@link #restore}), unbinding its VAO/VBO and invalidating
 * vanilla's {@link BufferUploader} so the next vanilla draw rebinds its own
 * buffers.
 *
 * <p>{@link #textures} binds one texture per unit, starting at unit 0, and
 * resets each unit's sampler object to 0 so the texture's own parameters
 * apply.
 */
final class CanvasGl {

    /** 40 bytes per vertex: xy, uv, rgba8, four floats, two integer bytes. */
    static final int STRIDE = 40;
    /** Number of texture units the program samples ({@code uTex0..uTex7}). */
    static final int SLOTS = 8;

    private int program;
    private int matrixLoc;
    private int vao, vbo, ibo;
    private int indexQuads;
    private boolean failed;

    /** Initial ring size; buffers persist at their largest-seen size. */
    private static final long INITIAL_RING = 640L << 10;

    /** The ring's capacity; doubles on demand and is kept for the session. */
    private long ringBytes;
    /** Next free byte offset in the vertex ring. */
    private long cursor;

    // GL state captured/restored around every frame.
    private int savedProgram, savedFramebuffer;
    /** Whether the current frame captured the deep state (decides restore). */
    private boolean savedDeep;
    /** The captured viewport may be outdated and must be read again. */
    private boolean viewportStale = true;
    private int savedActiveTexture;
    private boolean savedBlend;
    private int savedSrcRgb, savedDstRgb, savedSrcAlpha, savedDstAlpha;
    private boolean savedDepthTest, savedDepthMask, savedCull;
    final int[] savedScissor = new int[4];
    boolean savedScissorTest;
    final int[] savedViewport = new int[4];

    /**
     * This builds lazily on first use. After a failure it returns false until delete() clears the
     * failed flag.
     */
    boolean ensure() {
        if (program != 0) return true;
        if (failed) return false;
        try {
            program = GlPrograms.link("gemrender:ui/canvas",
                    GlPrograms.resource("gemrender", "shaders/ui/canvas.vert"),
                    GlPrograms.resource("gemrender", "shaders/ui/canvas.frag"));
        } catch (IOException | RuntimeException e) {
            // Never crash the game's UI over a shader: degrade to "no canvas".
            failed = true;
            GemRender.LOGGER.error("UI canvas disabled: its program failed to build", e);
            return false;
        }
        matrixLoc = GL33C.glGetUniformLocation(program, "uMatrix");
        // The sampler uniforms can only be set while the program is in use. The caller's program
        // is restored afterwards.
        int previous = GL33C.glGetInteger(GL33C.GL_CURRENT_PROGRAM);
        GlStateManager._glUseProgram(program);
        for (int i = 0; i < SLOTS; i++) {
            GL33C.glUniform1i(GL33C.glGetUniformLocation(program, "uTex" + i), i);
        }
        GlStateManager._glUseProgram(previous);

        int previousVao = GL33C.glGetInteger(GL33C.GL_VERTEX_ARRAY_BINDING);
        int previousBuffer = GL33C.glGetInteger(GL33C.GL_ARRAY_BUFFER_BINDING);
        vao = GL33C.glGenVertexArrays();
        ibo = GL33C.glGenBuffers();
        // The VAO must be bound before the attribute pointers and the element buffer are set,
        // because both are stored in the VAO.
        GL33C.glBindVertexArray(vao);
        allocateVertexBuffer(INITIAL_RING);
        GL33C.glBindBuffer(GL33C.GL_ELEMENT_ARRAY_BUFFER, ibo);
        indexQuads = 0;
        // The index buffer is bound through the VAO here. This is what lets later growIndices
        // calls write to it while the VAO is bound.
        growIndices(1024);        // 1024 quads up front
        GL33C.glBindVertexArray(previousVao);
        GL33C.glBindBuffer(GL33C.GL_ARRAY_BUFFER, previousBuffer);
        // Vanilla's BufferUploader must rebind its own buffers before its
        // next draw.
        BufferUploader.invalidate();
        return true;
    }

    /** (Re)creates the vertex ring at {@code ringBytes} and programs the VAO
     *  attributes; assumes {@link #vao} is already bound. Growth discards the
     *  old contents. */
    private void allocateVertexBuffer(long ringBytes) {
        // A fresh buffer replaces the old one, and the VAO attribute pointers are re-pointed at it
        // below.
        if (vbo != 0) GL33C.glDeleteBuffers(vbo);
        vbo = GL33C.glGenBuffers();
        GL33C.glBindBuffer(GL33C.GL_ARRAY_BUFFER, vbo);
        GL33C.nglBufferData(GL33C.GL_ARRAY_BUFFER, ringBytes, 0L, GL33C.GL_STREAM_DRAW);
        this.ringBytes = ringBytes;
        cursor = 0;
        GL33C.glEnableVertexAttribArray(0);
        GL33C.glVertexAttribPointer(0, 2, GL33C.GL_FLOAT, false, STRIDE, 0L);
        GL33C.glEnableVertexAttribArray(1);
        GL33C.glVertexAttribPointer(1, 2, GL33C.GL_FLOAT, false, STRIDE, 8L);
        GL33C.glEnableVertexAttribArray(2);
        // Colors arrive as 4 normalized u8.
        GL33C.glVertexAttribPointer(2, 4, GL33C.GL_UNSIGNED_BYTE, true, STRIDE, 16L);
        GL33C.glEnableVertexAttribArray(3);
        GL33C.glVertexAttribPointer(3, 4, GL33C.GL_FLOAT, false, STRIDE, 20L);
        GL33C.glEnableVertexAttribArray(4);
        // The integer attribute uses the IPointer form, so the shader receives raw byte values,
        // not floats.
        GL33C.glVertexAttribIPointer(4, 2, GL33C.GL_UNSIGNED_BYTE, STRIDE, 36L);
    }

    /** Streams {@code vertexCount} vertices into the vertex ring, returning the
     *  {@code baseVertex} for {@code glDrawElementsBaseVertex}. The ring is
     *  grown first if the upload needs more than a quarter of it, and the
     *  cursor wraps to the start when the upload would not fit at its end. */
    private int upload(long vertices, int vertexCount) {
        long bytes = (long) vertexCount * STRIDE;
        // Example: with a 655360-byte ring, an upload of 200000 bytes needs 800000 > 655360, so
        // the ring doubles once to 1310720.
        if (bytes * 4 > ringBytes) {
            long size = ringBytes;
            while (bytes * 4 > size) size *= 2;
            allocateVertexBuffer(size);
        }
        // Wrapping to the start overwrites earlier data in the ring. Each upload is at most a
        // quarter of the ring, so it always fits at offset 0.
        if (cursor + bytes > ringBytes) cursor = 0;
        GL33C.nglBufferSubData(GL33C.GL_ARRAY_BUFFER, cursor, bytes, vertices);
        // The ring size and every upload are multiples of STRIDE, so the division is exact. For
        // example, 655360 / 40 = 16384 vertices.
        int base = (int) (cursor / STRIDE);
        cursor += bytes;
        return base;
    }

    /** Grows (rebuilds) the quad index buffer to cover {@code quads} quads. */
    private void growIndices(int quads) {
        if (quads <= indexQuads) return;
        // Capacity at least doubles. For example, 1024 quads asked to cover 1500 become 2048.
        int capacity = Math.max(quads, indexQuads * 2);
        // There are six 32-bit indices per quad, matching GL_UNSIGNED_INT in draw(). The quad
        // count must stay below 2^29 for the int size not to overflow.
        IntBuffer indices = MemoryUtil.memAllocInt(capacity * 6);
        try {
            for (int q = 0; q < capacity; q++) {
                int v = q * 4;
                // Two triangles per quad: (0,1,2) (0,2,3).
                indices.put(v).put(v + 1).put(v + 2).put(v).put(v + 2).put(v + 3);
            }
            indices.flip();
            // This writes to whichever element buffer is bound, so it must run with this VAO
            // bound.
            GL33C.glBufferData(GL33C.GL_ELEMENT_ARRAY_BUFFER, indices, GL33C.GL_STATIC_DRAW);
        } finally {
            MemoryUtil.memFree(indices);
        }
        indexQuads = capacity;
    }

    /** Captures the GL state a frame touches, mostly from the GlShadow
     *  mirror; {@code deep} frames also capture the framebuffer binding.
     *  Scissor box and viewport are read from GL only when needed. */
    void save(boolean deep) {
        // A negative shadow value is stored as program 0.
        savedProgram = Math.max(GlShadow.program(), 0);
        savedActiveTexture = GlState.activeTexture();
        savedBlend = GlShadow.blend();
        savedSrcRgb = GlShadow.srcRgb();
        savedDstRgb = GlShadow.dstRgb();
        savedSrcAlpha = GlShadow.srcAlpha();
        savedDstAlpha = GlShadow.dstAlpha();
        savedDepthTest = GlShadow.depthTest();
        savedDepthMask = GlShadow.depthMask();
        savedCull = GlShadow.cull();
        savedScissorTest = GlShadow.scissor();
        savedDeep = deep;
        if (deep) savedFramebuffer = GL33C.glGetInteger(GL33C.GL_FRAMEBUFFER_BINDING);
        // The viewport is reread only on deep frames, or when it is marked stale. After a deep
        // frame it stays stale, so the next save reads it again.
        if (deep || savedScissorTest || viewportStale) {
            try (MemoryStack stack = MemoryStack.stackPush()) {
                IntBuffer rect = stack.mallocInt(4);
                if (savedScissorTest) {
                    GL33C.glGetIntegerv(GL33C.GL_SCISSOR_BOX, rect);
                    rect.get(savedScissor);
                }
                IntBuffer viewport = stack.mallocInt(4);
                GL33C.glGetIntegerv(GL33C.GL_VIEWPORT, viewport);
                viewport.get(savedViewport);
            }
            // A non-deep save clears the stale mark. Later non-deep saves then skip the viewport
            // query until windowResized() or a deep frame.
            viewportStale = deep;
        }
    }

    /** Marks the captured viewport as stale so the next {@link #save} reads
     *  it again; call when the window size changes. */
    void windowResized() {
        viewportStale = true;
    }

    void restore() {
        // The VAO is unbound before the array buffer is unbound, so the VAO's own state is left
        // unchanged.
        GlStateManager._glUseProgram(savedProgram);
        // Unbind our VAO/VBO.
        GlStateManager._glBindVertexArray(0);
        GlStateManager._glBindBuffer(GL33C.GL_ARRAY_BUFFER, 0);
        // Vanilla's BufferUploader must rebind its own buffers.
        BufferUploader.invalidate();
        if (savedDeep) {
            // Only deep frames captured the framebuffer and viewport, so only they restore them.
            GlStateManager._glBindFramebuffer(GL33C.GL_FRAMEBUFFER, savedFramebuffer);
            GlStateManager._viewport(savedViewport[0], savedViewport[1], savedViewport[2], savedViewport[3]);
        }
        GlStateManager._blendFuncSeparate(savedSrcRgb, savedDstRgb, savedSrcAlpha, savedDstAlpha);
        if (savedBlend) GlState.enableBlend(); else GlState.disableBlend();
        GlStateManager._depthMask(savedDepthMask);
        if (savedDepthTest) GlStateManager._enableDepthTest(); else GlStateManager._disableDepthTest();
        if (savedCull) GlStateManager._enableCull(); else GlStateManager._disableCull();
        if (savedScissorTest) {
            GlStateManager._enableScissorTest();
            GlStateManager._scissorBox(savedScissor[0], savedScissor[1], savedScissor[2], savedScissor[3]);
        } else {
            GlStateManager._disableScissorTest();
        }
        // Put back the active texture unit captured in save().
        GlStateManager._activeTexture(savedActiveTexture);
    }

    /**
     * Pre-draw setup: program + matrix uniform, index buffer growth, streamed
     * vertex upload, blending ({@code maskAlpha} selects the alpha-clearing
     * mode), depth/cull off. Returns the buffer-relative {@code baseVertex}
     * for {@link #draw}.
     */
    int bind(Matrix4f matrix, long vertices, int vertexCount, int maxBatchQuads, boolean maskAlpha) {
        GlStateManager._glUseProgram(program);
        try (MemoryStack stack = MemoryStack.stackPush()) {
            GL33C.glUniformMatrix4fv(matrixLoc, false, matrix.get(stack.mallocFloat(16)));
        }
        GlStateManager._glBindVertexArray(vao);
        // The VAO is bound first so that the index buffer being grown is this canvas's own.
        growIndices(maxBatchQuads);
        GlStateManager._glBindBuffer(GL33C.GL_ARRAY_BUFFER, vbo);
        int base = upload(vertices, vertexCount);
        GlState.enableBlend();
        if (maskAlpha) {
            // Keep the destination colour and clear its alpha.
            GlStateManager._blendFuncSeparate(GL33C.GL_ZERO, GL33C.GL_ONE, GL33C.GL_ZERO, GL33C.GL_ZERO);
        } else {
            // Straight alpha for colour; ONE / ONE_MINUS_SRC_ALPHA for alpha.
            GlStateManager._blendFuncSeparate(
                    GL33C.GL_SRC_ALPHA, GL33C.GL_ONE_MINUS_SRC_ALPHA, GL33C.GL_ONE, GL33C.GL_ONE_MINUS_SRC_ALPHA);
        }
        // GUI drawing: no depth test, no depth writes, no culling.
        GlStateManager._disableDepthTest();
        GlStateManager._depthMask(false);
        GlStateManager._disableCull();
        return base;
    }

    /** Binds {@code count} textures to units 0.. and resets each unit's
     *  sampler object to 0. */
    void textures(int[] ids, int offset, int count) {
        for (int i = 0; i < count; i++) {
            // Textures take units 0..count-1 in order, matching uTex0..uTex7. The count must not
            // exceed SLOTS.
            GlStateManager._activeTexture(GL33C.GL_TEXTURE0 + i);
            GlStateManager._bindTexture(ids[offset + i]);
            // Sampler 0 is bound so that each texture's own filtering parameters apply.
            GL33C.glBindSampler(i, 0);
        }
    }

    /** Applies a scissor state; {@code enabled == false} clears any
     *  previous scissor. */
    void scissor(boolean enabled, int x, int y, int width, int height) {
        if (enabled) {
            GlStateManager._enableScissorTest();
            GlStateManager._scissorBox(x, y, width, height);
        } else {
            GlStateManager._disableScissorTest();
        }
    }

    /** One indexed draw: {@code quads} quads of the index buffer at
     *  {@code firstVertex} (from the {@link #bind} in effect). */
    void draw(int firstVertex, int quads) {
        // Indices start at offset 0. The quad count must not exceed what bind() grew the index
        // buffer to.
        GL33C.glDrawElementsBaseVertex(GL33C.GL_TRIANGLES, quads * 6, GL33C.GL_UNSIGNED_INT,
                0L, firstVertex);
    }

    void delete() {
        // VAO + both buffers are deleted together with the program.
        if (program != 0) {
            GL33C.glDeleteProgram(program);
            GL33C.glDeleteVertexArrays(vao);
            GL33C.glDeleteBuffers(vbo);
            GL33C.glDeleteBuffers(ibo);
        }
        // Handles are zeroed whether or not they existed, so a later ensure() rebuilds everything
        // from scratch.
        program = ibo = vbo = vao = 0;
        ringBytes = 0;
        indexQuads = 0;
        failed = false;  // let ensure() try again
    }
}
