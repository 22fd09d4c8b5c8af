// Stand-in for the shader-pack loader's alpha test: a comparison and its reference value.
package net.irisshaders.iris.gl.blending;

public record AlphaTest(AlphaTestFunction function, float reference) {
}
