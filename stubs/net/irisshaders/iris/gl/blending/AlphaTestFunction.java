// Stand-in for the shader-pack loader's alpha test comparisons, with their GLSL operator.
package net.irisshaders.iris.gl.blending;

public enum AlphaTestFunction {
    GREATER(">");

    public final String glsl;

    AlphaTestFunction(String glsl) {
        this.glsl = glsl;
    }
}
