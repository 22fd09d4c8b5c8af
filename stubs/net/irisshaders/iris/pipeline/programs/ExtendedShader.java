// Stand-in for the shader-pack loader's shader: on apply it binds its program, its framebuffer for
// the current stage, the shader texture of unit 0 and the ModelViewMat and ProjMat uniforms.
package net.irisshaders.iris.pipeline.programs;

import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.VertexFormat;

import net.irisshaders.iris.gl.framebuffer.GlFramebuffer;
import net.irisshaders.iris.pipeline.IrisRenderingPipeline;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL33C;
import org.lwjgl.system.MemoryStack;

public class ExtendedShader {
    private final int program;
    private final GlFramebuffer before, after;
    private final IrisRenderingPipeline pipeline;
    private final Matrix4f modelView = new Matrix4f(), projection = new Matrix4f();

    ExtendedShader(int program, GlFramebuffer before, GlFramebuffer after, IrisRenderingPipeline pipeline) {
        this.program = program;
        this.before = before;
        this.after = after;
        this.pipeline = pipeline;
    }

    /**
     * Ignores mode and window; the game's version also sets uniforms such as screen size from
     * them.
     */
    public void setDefaultUniforms(VertexFormat.Mode mode, Matrix4f modelView, Matrix4f projection, Window window) {
        this.modelView.set(modelView);
        this.projection.set(projection);
    }

    public void apply() {
        GL33C.glUseProgram(program);
        (pipeline.isBeforeTranslucent ? before : after).bind();
        GL33C.glActiveTexture(GL33C.GL_TEXTURE0);
        GL33C.glBindTexture(GL33C.GL_TEXTURE_2D, RenderSystem.getShaderTexture(0));
        try (var stack = MemoryStack.stackPush()) {
            GL33C.glUniformMatrix4fv(GL33C.glGetUniformLocation(program, "ModelViewMat"), false, modelView.get(stack.mallocFloat(16)));
            GL33C.glUniformMatrix4fv(GL33C.glGetUniformLocation(program, "ProjMat"), false, projection.get(stack.mallocFloat(16)));
        }
    }

    /**
     * Only unbinds the program; the loader's shader also rebinds the game's main target.
     */
    public void clear() {
        GL33C.glUseProgram(0);
    }

    public void close() {
        GL33C.glDeleteProgram(program);
    }
}
