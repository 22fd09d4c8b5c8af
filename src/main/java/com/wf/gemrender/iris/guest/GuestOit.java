/*
 * Keeps, for each transparency layout, the float textures, three framebuffers and composite
 * program that blended guest copies use, and generates the fragment main for each of the three
 * producer passes. The passes need prepare before they draw into depthRangeFbo, coefficientsFbo
 * and accumulateFbo, in that order. Each pass needs bindProducerTextures before it draws and
 * unbindProducerTextures after. Composite comes last, with the destination framebuffer bound.
 * Layouts with equal sets and buffers share one Targets until release deletes them all.
 */
package com.wf.gemrender.iris.guest;

import com.mojang.blaze3d.platform.GlStateManager;
import com.wf.gemrender.render.GlPrograms;
import com.wf.gemrender.render.GlState;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.lwjgl.opengl.GL33C;

/**
 * Order-independent transparency for blended guest copies. Per pixel, the depth range between the
 * nearest and the farthest transparent fragment ({@link OitPass#DEPTH_RANGE}, MAX blending) is cut
 * into four bins per coefficient set; each fragment adds its absorbance to its bin
 * ({@link OitPass#COEFFICIENTS}), then adds its colour weighted by the transmittance of the bins in
 * front of it ({@link OitPass#EVALUATE}). The composite lays that sum over what is behind, dimmed
 * by the total transmittance.
 */
final class GuestOit {
    /** The depth range's unit (25 is left to the blue noise GuestPrograms names, which no pass samples); set n on 26 + n, then the accumulated buffers. */
    static final int DEPTH_RANGE_UNIT = 24, FIRST_COEFFICIENT_UNIT = 26;
    /**
     * Vertex ids 0, 1 and 2 map to (-1,-1), (3,-1) and (-1,3): one triangle covering the whole
     * viewport, so the composite needs no vertex data.
     */
    private static final String COMPOSITE_VERTEX = "#version 330 core\nvoid main() {\n"
            + "    gl_Position = vec4(vec2(gl_VertexID & 1, gl_VertexID >> 1) * 4.0 - 1.0, 0.0, 1.0);\n}\n";
    /**
     * Keyed by the record's value, so every program whose layout has the same sets and buffers
     * counts reuses one Targets.
     */
    private static final Map<ForwardOit, Targets> TARGETS = new HashMap<>();

    private GuestOit() {
    }

    /** Whether the layout's textures fit the fragment stage's texture units. */
    static boolean supports(ForwardOit oit) {
        // Units are used from 26 upwards: with 2 sets and 4 buffers the last texture sits on unit
        // 31, which needs 32 units.
        return FIRST_COEFFICIENT_UNIT + oit.sets() + oit.buffers() <= GL33C.glGetInteger(GL33C.GL_MAX_TEXTURE_IMAGE_UNITS);
    }

    static void release() {
        // Deletes every layout's GL objects and forgets them, so the next targets call builds
        // fresh ones.
        TARGETS.values().forEach(Targets::close);
        TARGETS.clear();
    }

    static Targets targets(ForwardOit oit) {
        return TARGETS.computeIfAbsent(oit, Targets::new);
    }

    /** The main of an OIT producer: runs the pack's demoted main, then writes what the pass needs of its outputs. */
    static String producer(OitPass pass, ForwardOit oit, List<String> outputs) {
        // Example: 2 sets give 8 bins, and the coefficient pass writes _gr_oitOut0 =
        // _gr_oitAbsorbance(alpha, 0, 8); and the same for set 1 into _gr_oitOut1.
        int bins = 4 * oit.sets();
        int written = switch (pass) {
            case DEPTH_RANGE -> 1;
            case COEFFICIENTS -> oit.sets();
            case EVALUATE -> oit.buffers();
        };
        var source = new StringBuilder(pass == OitPass.EVALUATE ? coefficientSamplers(oit) : "");
        for (int i = 0; i < written; i++) {
            source.append("layout(location = " + i + ") out vec4 _gr_oitOut" + i + ";\n");
        }
        // Alpha comes from the pack's output at the lowest location, so outputs must not be empty.
        source.append("void main() {\n    _gr_main();\n    float alpha = " + outputs.get(0) + ".a;\n");
        switch (pass) {
            // Under MAX blending, red ends as the greatest -z, which is minus the nearest depth,
            // and green ends as the farthest depth.
            case DEPTH_RANGE -> source.append("    _gr_oitOut0 = vec4(-gl_FragCoord.z, gl_FragCoord.z, 0.0, 0.0);\n");
            case COEFFICIENTS -> {
                for (int set = 0; set < oit.sets(); set++) {
                    source.append("    _gr_oitOut" + set + " = _gr_oitAbsorbance(alpha, " + set + ", " + bins + ");\n");
                }
            }
            case EVALUATE -> {
                source.append("    float absorbed = 0.0;\n");
                for (int set = 0; set < oit.sets(); set++) {
                    source.append("    absorbed += _gr_oitBefore(_gr_oitCoefficients" + set + ", " + set + ", " + bins + ");\n");
                }
                // A fragment of alpha 0.5 with absorbance 0.693 in front of it keeps weight 0.5 x
                // 0.5 = 0.25.
                source.append("    float weight = alpha * exp(-absorbed);\n");
                for (int i = 0; i < oit.buffers(); i++) {
                    // Each of the pack's draw buffers gets its colour premultiplied by the weight,
                    // with the weight in alpha; the composite reads only the rgb.
                    source.append("    _gr_oitOut" + i + " = vec4(" + outputs.get(i) + ".rgb * weight, weight);\n");
                }
            }
        }
        return source.append("}\n").toString();
    }

    private static String coefficientSamplers(ForwardOit oit) {
        var samplers = new StringBuilder();
        for (int set = 0; set < oit.sets(); set++) {
            // These names must match the ones the Targets constructor binds to units for the
            // composite.
            samplers.append("uniform sampler2D _gr_oitCoefficients" + set + ";\n");
        }
        return samplers.toString();
    }

    static void bindProducerTextures(ForwardOit oit, OitPass pass) {
        var targets = targets(oit);
        // The depth-range pass renders into the depth-range texture, so only the later passes
        // sample it.
        if (pass != OitPass.DEPTH_RANGE) {
            bind(DEPTH_RANGE_UNIT, targets.depthRange);
        }
        if (pass == OitPass.EVALUATE) {
            for (int set = 0; set < oit.sets(); set++) {
                bind(FIRST_COEFFICIENT_UNIT + set, targets.coefficients[set]);
            }
        }
    }

    static void unbindProducerTextures(ForwardOit oit) {
        // Clears units 24 to 25 + sets, including the unused unit 25; with 2 sets that is units 24
        // to 27.
        for (int unit = DEPTH_RANGE_UNIT; unit < FIRST_COEFFICIENT_UNIT + oit.sets(); unit++) {
            bind(unit, 0);
        }
    }

    /** Lays the accumulated colour over the bound framebuffer's draw buffers. */
    static void composite(ForwardOit oit) {
        var targets = targets(oit);
        int textures = oit.sets() + oit.buffers();
        // Coefficient sets come first, then the accumulated buffers, matching the unit order the
        // constructor gave the composite's samplers.
        for (int i = 0; i < textures; i++) {
            bind(FIRST_COEFFICIENT_UNIT + i, i < oit.sets() ? targets.coefficients[i] : targets.accumulate[i - oit.sets()]);
        }
        GlStateManager._glUseProgram(targets.composite);
        GlStateManager._glBindVertexArray(targets.vertexArray);
        GlState.enableBlend();
        // colour + what is behind x transmittance; the alpha behind stays.
        GlStateManager._blendFuncSeparate(GL33C.GL_ONE, GL33C.GL_SRC_ALPHA, GL33C.GL_ZERO, GL33C.GL_ONE);
        // The triangle must reach every pixel and leave the pipeline's depth as it was.
        GlStateManager._disableDepthTest();
        GlStateManager._depthMask(false);
        GL33C.glDrawArrays(GL33C.GL_TRIANGLES, 0, 3);
        for (int i = 0; i < textures; i++) {
            bind(FIRST_COEFFICIENT_UNIT + i, 0);
        }
    }

    private static void bind(int unit, int texture) {
        GlStateManager._activeTexture(GL33C.GL_TEXTURE0 + unit);
        GlStateManager._bindTexture(texture);
    }

    /** The OIT textures, framebuffers and composite program of one layout. */
    static final class Targets {
        /**
         * The vertex array stays empty, but a core profile still needs one bound to draw.
         */
        private final int depthRange = GL33C.glGenTextures(), vertexArray = GL33C.glGenVertexArrays(), composite;
        /**
         * Framebuffers holds the depth-range, coefficient and accumulate framebuffers in that
         * order.
         */
        private final int[] coefficients, accumulate, framebuffers = new int[3];
        /**
         * Both start at 0, so the first prepare with a non-zero size allocates the textures.
         */
        private int width, height;

        private Targets(ForwardOit oit) {
            coefficients = new int[oit.sets()];
            accumulate = new int[oit.buffers()];
            GL33C.glGenTextures(coefficients);
            GL33C.glGenTextures(accumulate);
            GL33C.glGenFramebuffers(framebuffers);
            var fragment = new StringBuilder("#version 330 core\n" + coefficientSamplers(oit));
            for (int i = 0; i < oit.buffers(); i++) {
                fragment.append("uniform sampler2D _gr_oitAccumulate" + i + ";\nlayout(location = " + i + ") out vec4 _gr_out" + i + ";\n");
            }
            fragment.append("void main() {\n    ivec2 pixel = ivec2(gl_FragCoord.xy);\n    float absorbed = 0.0;\n");
            for (int set = 0; set < oit.sets(); set++) {
                // Summing all four components gives the set's total absorbance across its four
                // bins.
                fragment.append("    absorbed += dot(texelFetch(_gr_oitCoefficients" + set + ", pixel, 0), vec4(1.0));\n");
            }
            for (int i = 0; i < oit.buffers(); i++) {
                fragment.append("    _gr_out" + i + " = vec4(texelFetch(_gr_oitAccumulate" + i + ", pixel, 0).rgb, exp(-absorbed));\n");
            }
            composite = GlPrograms.link("gemrender:guest/oit_composite", COMPOSITE_VERTEX, fragment.append("}\n").toString());
            // glUniform1i acts on the program in use, so the composite is made current for the
            // sampler units and the previous program is restored.
            int previous = GL33C.glGetInteger(GL33C.GL_CURRENT_PROGRAM);
            GlStateManager._glUseProgram(composite);
            for (int i = 0; i < oit.sets() + oit.buffers(); i++) {
                var name = i < oit.sets() ? "_gr_oitCoefficients" + i : "_gr_oitAccumulate" + (i - oit.sets());
                GL33C.glUniform1i(GL33C.glGetUniformLocation(composite, name), FIRST_COEFFICIENT_UNIT + i);
            }
            GlStateManager._glUseProgram(previous);
        }

        /** Sizes the textures to the pipeline's targets, depth-tests against its depth and clears them. */
        void prepare(int depthTexture, int width, int height) {
            // Textures are reallocated only when the size changes, but the attaching and clearing
            // below run on every call.
            if (width != this.width || height != this.height) {
                this.width = width;
                this.height = height;
                allocate(depthRange);
                for (int texture : coefficients) allocate(texture);
                for (int texture : accumulate) allocate(texture);
            }
            // The nearest depth is kept negated, so that MAX blending finds it: cleared to the far plane.
            attach(framebuffers[0], depthTexture, new int[] {depthRange}, -1.0F);
            attach(framebuffers[1], depthTexture, coefficients, 0.0F);
            attach(framebuffers[2], depthTexture, accumulate, 0.0F);
        }

        private void allocate(int texture) {
            // Unit 24 serves as scratch for the binding and is left empty afterwards.
            bind(DEPTH_RANGE_UNIT, texture);
            GL33C.glTexImage2D(GL33C.GL_TEXTURE_2D, 0, GL33C.GL_RGBA32F, width, height, 0, GL33C.GL_RGBA, GL33C.GL_FLOAT, 0L);
            // The default minifying filter wants mipmaps, which these textures lack, and would
            // leave them incomplete.
            GL33C.glTexParameteri(GL33C.GL_TEXTURE_2D, GL33C.GL_TEXTURE_MIN_FILTER, GL33C.GL_NEAREST);
            bind(DEPTH_RANGE_UNIT, 0);
        }

        private static void attach(int framebuffer, int depthTexture, int[] colors, float clear) {
            GlStateManager._glBindFramebuffer(GL33C.GL_FRAMEBUFFER, framebuffer);
            // The pipeline's depth texture goes on every framebuffer so that guest fragments can
            // be depth-tested against the scene.
            GL33C.glFramebufferTexture2D(GL33C.GL_FRAMEBUFFER, GL33C.GL_DEPTH_ATTACHMENT, GL33C.GL_TEXTURE_2D, depthTexture, 0);
            int[] drawBuffers = new int[colors.length];
            for (int i = 0; i < colors.length; i++) {
                drawBuffers[i] = GL33C.GL_COLOR_ATTACHMENT0 + i;
                GL33C.glFramebufferTexture2D(GL33C.GL_FRAMEBUFFER, drawBuffers[i], GL33C.GL_TEXTURE_2D, colors[i], 0);
            }
            GL33C.glDrawBuffers(drawBuffers);
            for (int i = 0; i < colors.length; i++) {
                // Each attachment is cleared to (clear, 0, 0, 0), and the framebuffer stays bound
                // afterwards.
                GL33C.glClearBufferfv(GL33C.GL_COLOR, i, new float[] {clear, 0.0F, 0.0F, 0.0F});
            }
        }

        int depthRangeFbo() {
            return framebuffers[0];
        }

        int coefficientsFbo() {
            return framebuffers[1];
        }

        int accumulateFbo() {
            return framebuffers[2];
        }

        /**
         * Called only from release, which also drops the map entries.
         */
        private void close() {
            GL33C.glDeleteTextures(depthRange);
            GL33C.glDeleteTextures(coefficients);
            GL33C.glDeleteTextures(accumulate);
            GL33C.glDeleteFramebuffers(framebuffers);
            GL33C.glDeleteVertexArrays(vertexArray);
            GL33C.glDeleteProgram(composite);
        }
    }
}
