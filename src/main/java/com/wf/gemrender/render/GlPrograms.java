package com.wf.gemrender.render;

import com.wf.gemrender.Ids;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import net.minecraft.client.Minecraft;

import org.lwjgl.opengl.GL33C;

/** Builds GL programs from source text and reads that text from the resources. */
public final class GlPrograms {
    private GlPrograms() {}

    /** Compiles and links the two stages; throws with the GL log when either fails. */
    public static int link(String name, String vertex, String fragment) {
        // A vertex failure throws here, before anything else exists that would need deleting.
        int vertexShader = compile(name, GL33C.GL_VERTEX_SHADER, vertex);
        int fragmentShader;
        try {
            fragmentShader = compile(name, GL33C.GL_FRAGMENT_SHADER, fragment);
        } catch (RuntimeException e) {
            // Without this, a fragment failure would leave the vertex shader behind.
            GL33C.glDeleteShader(vertexShader);
            throw e;
        }
        int program = GL33C.glCreateProgram();
        GL33C.glAttachShader(program, vertexShader);
        GL33C.glAttachShader(program, fragmentShader);
        // Only flagged for deletion: they stay attached, so the program can be linked again.
        GL33C.glDeleteShader(vertexShader);
        GL33C.glDeleteShader(fragmentShader);
        GL33C.glLinkProgram(program);
        if (GL33C.glGetProgrami(program, GL33C.GL_LINK_STATUS) == GL33C.GL_FALSE) {
            String log = GL33C.glGetProgramInfoLog(program);
            // Deleted before throwing, so a failed link leaves callers no handle to clean up.
            GL33C.glDeleteProgram(program);
            throw new IllegalStateException(name + " does not link: " + log);
        }
        return program;
    }

    /**
     * Returns only a shader that compiled; on failure it deletes the shader and throws with the
     * compile log.
     */
    private static int compile(String name, int type, String source) {
        int shader = GL33C.glCreateShader(type);
        GL33C.glShaderSource(shader, source);
        GL33C.glCompileShader(shader);
        if (GL33C.glGetShaderi(shader, GL33C.GL_COMPILE_STATUS) == GL33C.GL_FALSE) {
            String log = GL33C.glGetShaderInfoLog(shader);
            GL33C.glDeleteShader(shader);
            throw new IllegalStateException(name + " does not compile: " + log);
        }
        return shader;
    }

    /** The text of a resource; {@code IOException} when it is missing. */
    public static String resource(String namespace, String path) throws IOException {
        // The stream is closed even when reading fails; the bytes are decoded as UTF-8.
        try (var in = Minecraft.getInstance().getResourceManager().open(Ids.of(namespace, path))) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
