// Stand-in for the shader-pack loader's vertex formats: the entity layout, 36 bytes a vertex.
package net.irisshaders.iris.vertices;

import com.mojang.blaze3d.vertex.VertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat.Element;

import org.lwjgl.opengl.GL33C;

public final class IrisVertexFormats {
    /**
     * Lacks the entity id, mid-texture-coordinate and tangent attributes of the loader's format.
     */
    public static final VertexFormat ENTITY = new VertexFormat(
            new Element("Position", 3, GL33C.GL_FLOAT, 12, false, false),
            new Element("Color", 4, GL33C.GL_UNSIGNED_BYTE, 4, true, false),
            new Element("UV0", 2, GL33C.GL_FLOAT, 8, false, false),
            new Element("UV1", 2, GL33C.GL_SHORT, 4, false, true),
            new Element("UV2", 2, GL33C.GL_SHORT, 4, false, true),
            new Element("Normal", 3, GL33C.GL_BYTE, 4, true, false));

    private IrisVertexFormats() {}
}
