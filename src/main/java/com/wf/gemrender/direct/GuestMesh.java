package com.wf.gemrender.direct;

import com.mojang.blaze3d.platform.GlStateManager;
import com.wf.gemrender.render.TextureUnits;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;

import net.irisshaders.iris.vertices.IrisVertexFormats;

import org.lwjgl.opengl.GL33C;

/**
 * A guest copy's mesh: vertices in the {@link IrisVertexFormats#ENTITY} layout, four joints and
 * four weights a vertex, and its bone matrices and morph deltas in buffer textures that are bound
 * on {@link TextureUnits#BONES} and {@link TextureUnits#MORPHS} at draw.
 */
public final class GuestMesh implements DirectGuest.Batch {
    /** Attribute locations of the joints and weights, as shaders/guest/guest.vert declares them. */
    private static final int JOINTS = 14, WEIGHTS = 15;

    private final DirectGuest.Material material;
    private final int texture, vertexCount, vertexArray, bones, morphs;

    /**
     * @param skin   per vertex four unsigned byte joints, then four unsigned byte weights (of 255)
     * @param bones  column-major 4x4 matrices, one a joint
     * @param morphs one xyzw position delta a vertex
     */
    public GuestMesh(DirectGuest.Material material, int texture, ByteBuffer vertices, ByteBuffer skin, FloatBuffer bones,
                     FloatBuffer morphs) {
        this.material = material;
        this.texture = texture;
        // Integer division drops any partial trailing vertex.
        vertexCount = vertices.remaining() / IrisVertexFormats.ENTITY.getVertexSize();
        // The caller's vertex array and array buffer are saved here and restored below, so
        // building a mesh leaves that state as it was.
        int previousArray = GL33C.glGetInteger(GL33C.GL_VERTEX_ARRAY_BINDING);
        int previousBuffer = GL33C.glGetInteger(GL33C.GL_ARRAY_BUFFER_BINDING);
        vertexArray = GL33C.glGenVertexArrays();
        GL33C.glBindVertexArray(vertexArray);
        GL33C.glBindBuffer(GL33C.GL_ARRAY_BUFFER, GL33C.glGenBuffers());
        GL33C.glBufferData(GL33C.GL_ARRAY_BUFFER, vertices, GL33C.GL_STATIC_DRAW);
        // This sets up the ENTITY attributes on the bound vertex array from the bound array
        // buffer, so it must follow the two binds above.
        IrisVertexFormats.ENTITY.setupBufferState();
        GL33C.glBindBuffer(GL33C.GL_ARRAY_BUFFER, GL33C.glGenBuffers());
        GL33C.glBufferData(GL33C.GL_ARRAY_BUFFER, skin, GL33C.GL_STATIC_DRAW);
        GL33C.glEnableVertexAttribArray(JOINTS);
        // Joints stay integers (0..255) for indexing bones. The stride is 8 and the offset 0.
        GL33C.glVertexAttribIPointer(JOINTS, 4, GL33C.GL_UNSIGNED_BYTE, 8, 0L);
        GL33C.glEnableVertexAttribArray(WEIGHTS);
        // Weights are normalized, so 255 reads as 1.0 and 0 as 0.0. The offset is 4.
        GL33C.glVertexAttribPointer(WEIGHTS, 4, GL33C.GL_UNSIGNED_BYTE, true, 8, 4L);
        GL33C.glBindVertexArray(previousArray);
        GL33C.glBindBuffer(GL33C.GL_ARRAY_BUFFER, previousBuffer);
        this.bones = bufferTexture(bones);
        this.morphs = bufferTexture(morphs);
    }

    private static int bufferTexture(FloatBuffer data) {
        int buffer = GL33C.glGenBuffers();
        GL33C.glBindBuffer(GL33C.GL_TEXTURE_BUFFER, buffer);
        GL33C.glBufferData(GL33C.GL_TEXTURE_BUFFER, data, GL33C.GL_STATIC_DRAW);
        GL33C.glBindBuffer(GL33C.GL_TEXTURE_BUFFER, 0);
        int previous = GL33C.glGetInteger(GL33C.GL_TEXTURE_BINDING_BUFFER);
        int texture = GL33C.glGenTextures();
        GL33C.glBindTexture(GL33C.GL_TEXTURE_BUFFER, texture);
        // RGBA32F gives four floats a texel: one texel per morph delta, four per 4x4 bone matrix.
        GL33C.glTexBuffer(GL33C.GL_TEXTURE_BUFFER, GL33C.GL_RGBA32F, buffer);
        GL33C.glBindTexture(GL33C.GL_TEXTURE_BUFFER, previous);
        return texture;
    }

    @Override
    public DirectGuest.Material material() {
        return material;
    }

    @Override
    public int texture() {
        return texture;
    }

    @Override
    public void draw() {
        // The caller must have the program in use. This leaves the active unit on MORPHS and the
        // copy's vertex array bound.
        GlStateManager._activeTexture(GL33C.GL_TEXTURE0 + TextureUnits.BONES);
        GL33C.glBindTexture(GL33C.GL_TEXTURE_BUFFER, bones);
        GlStateManager._activeTexture(GL33C.GL_TEXTURE0 + TextureUnits.MORPHS);
        GL33C.glBindTexture(GL33C.GL_TEXTURE_BUFFER, morphs);
        GlStateManager._glBindVertexArray(vertexArray);
        GL33C.glDrawArrays(GL33C.GL_TRIANGLES, 0, vertexCount);
    }
}
