// Stand-in for the shader-pack loader's fog modes.
package net.irisshaders.iris.gl.state;

public enum FogMode { PER_VERTEX }
