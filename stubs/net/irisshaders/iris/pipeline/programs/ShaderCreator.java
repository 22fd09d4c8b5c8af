// Stand-in for the shader-pack loader's shader creation: applies the alpha test to the pack's
// fragment stage, hands both stages through the mod's GuestBuild transform that is current (a mixin
// does that in the game), compiles them with attribute locations in the order of the vertex format,
// and binds the pack's texture sampler and the GuestBuild samplers to their units.
package net.irisshaders.iris.pipeline.programs;

import com.google.common.collect.ImmutableSet;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.wf.gemrender.iris.guest.GuestBuild;
import com.wf.gemrender.render.GlPrograms;

import java.io.IOException;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;
import java.util.regex.Pattern;

import net.irisshaders.iris.gl.blending.AlphaTest;
import net.irisshaders.iris.gl.framebuffer.GlFramebuffer;
import net.irisshaders.iris.gl.state.FogMode;
import net.irisshaders.iris.gl.state.ShaderAttributeInputs;
import net.irisshaders.iris.pipeline.IrisRenderingPipeline;
import net.irisshaders.iris.pipeline.transform.PatchShaderType;
import net.irisshaders.iris.shaderpack.loading.ProgramId;
import net.irisshaders.iris.shaderpack.programs.ProgramSource;

import org.lwjgl.opengl.GL33C;

public final class ShaderCreator {
    private static final Pattern FIRST_OUTPUT = Pattern.compile("layout\\s*\\(\\s*location\\s*=\\s*0\\s*\\)\\s*out\\s+vec4\\s+(\\w+)");

    private ShaderCreator() {}

    /**
     * This stub ignores pipeline, programId, inputs, updateNotifier, flipped, fogMode, the four
     * boolean flags and customUniforms, which the loader uses when patching and building the
     * shader.
     */
    public static ExtendedShader create(IrisRenderingPipeline pipeline, String name, ProgramSource source, ProgramId programId,
                                        GlFramebuffer writingToBeforeTranslucent, GlFramebuffer writingToAfterTranslucent,
                                        AlphaTest alpha, VertexFormat vertexFormat, ShaderAttributeInputs inputs,
                                        IrisRenderingPipeline.FrameUpdateNotifier updateNotifier, IrisRenderingPipeline parent,
                                        Supplier<ImmutableSet<Integer>> flipped, FogMode fogMode, boolean isIntensity,
                                        boolean isFullbright, boolean isShadowPass, boolean isLines,
                                        IrisRenderingPipeline.CustomUniforms customUniforms) throws IOException {
        Map<PatchShaderType, String> stages = new EnumMap<>(PatchShaderType.class);
        stages.put(PatchShaderType.VERTEX, source.getVertexSource());
        var fragment = source.getFragmentSource();
        var output = FIRST_OUTPUT.matcher(fragment);
        // The alpha test is added only when the fragment stage declares a location-0 vec4 output
        // that the regex finds; the loader adds it through its own shader patching instead.
        if (output.find()) {
            fragment = fragment.replaceFirst("\\bvoid\\s+main\\s*\\(", "void iris_main(")
                    + "\nvoid main() {\n    iris_main();\n    if (!(" + output.group(1) + ".a " + alpha.function().glsl + " "
                    + alpha.reference() + ")) discard;\n}\n";
        }
        stages.put(PatchShaderType.FRAGMENT, fragment);
        var build = GuestBuild.current();
        if (build != null) stages = build.transform().apply(stages);

        int program = GlPrograms.link(name, stages.get(PatchShaderType.VERTEX), stages.get(PatchShaderType.FRAGMENT));
        var attributes = vertexFormat.getElementAttributeNames();
        for (int i = 0; i < attributes.size(); i++) GL33C.glBindAttribLocation(program, i, attributes.get(i));
        GL33C.glLinkProgram(program);
        if (GL33C.glGetProgrami(program, GL33C.GL_LINK_STATUS) == GL33C.GL_FALSE) {
            var log = GL33C.glGetProgramInfoLog(program);
            GL33C.glDeleteProgram(program);
            throw new IllegalStateException(name + " does not link: " + log);
        }
        var samplers = new HashMap<Integer, String>(Map.of(0, "gtexture"));
        if (build != null) samplers.putAll(build.samplers());
        int previous = GL33C.glGetInteger(GL33C.GL_CURRENT_PROGRAM);
        GL33C.glUseProgram(program);
        samplers.forEach((unit, sampler) -> GL33C.glUniform1i(GL33C.glGetUniformLocation(program, sampler), unit));
        GL33C.glUseProgram(previous);
        return new ExtendedShader(program, writingToBeforeTranslucent, writingToAfterTranslucent, parent);
    }
}
