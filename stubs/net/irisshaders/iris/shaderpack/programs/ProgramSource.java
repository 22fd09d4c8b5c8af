// Stand-in for the shader-pack loader's program source: both stages and the directives read from
// the fragment stage.
package net.irisshaders.iris.shaderpack.programs;

import java.util.regex.Pattern;

public class ProgramSource {
    private static final Pattern DRAW_BUFFERS = Pattern.compile("/\\*\\s*DRAWBUFFERS:(\\d+)\\s*\\*/");

    private final String name, vertex, fragment;
    private final ProgramDirectives directives;

    public ProgramSource(String name, String vertex, String fragment) {
        this.name = name;
        this.vertex = vertex;
        this.fragment = fragment;
        // Reads only a DRAWBUFFERS comment of single digits; the loader also reads RENDERTARGETS
        // and other directives.
        var drawBuffers = DRAW_BUFFERS.matcher(fragment);
        directives = new ProgramDirectives(drawBuffers.find() ? drawBuffers.group(1).chars().map(c -> c - '0').toArray() : null);
    }

    public String getName() {
        return name;
    }

    public String getVertexSource() {
        return vertex;
    }

    public String getFragmentSource() {
        return fragment;
    }

    public ProgramDirectives getDirectives() {
        return directives;
    }
}
