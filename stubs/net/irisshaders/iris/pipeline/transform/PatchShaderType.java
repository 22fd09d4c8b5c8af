// Stand-in for the shader-pack loader's shader stages.
package net.irisshaders.iris.pipeline.transform;

public enum PatchShaderType { VERTEX, FRAGMENT }
