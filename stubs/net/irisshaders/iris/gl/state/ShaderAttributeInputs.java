// Stand-in for the shader-pack loader's description of a program's vertex inputs.
package net.irisshaders.iris.gl.state;

import com.mojang.blaze3d.vertex.VertexFormat;

public record ShaderAttributeInputs(VertexFormat format, boolean... flags) {
}
