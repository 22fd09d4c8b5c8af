// Stand-in for the shader-pack loader's program directives: the DRAWBUFFERS list, buffer 0 when
// the pack gives none.
package net.irisshaders.iris.shaderpack.programs;

import org.jetbrains.annotations.Nullable;

public record ProgramDirectives(int @Nullable [] drawBuffers) {
    public boolean hasUnknownDrawBuffers() {
        return drawBuffers == null;
    }

    public int[] getDrawBuffers() {
        return drawBuffers == null ? new int[] {0} : drawBuffers;
    }
}
