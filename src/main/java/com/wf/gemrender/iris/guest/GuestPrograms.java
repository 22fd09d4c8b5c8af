/*
 * Builds shader programs for guest copies on top of the active shader pack's own programs through
 * Iris's ShaderCreator, adding a vertex library and, for OIT passes, a replaced fragment output.
 * Each result is cached, including an absent one, so a missing program or a failed build is
 * attempted and logged once per pipeline. track must run with the current pipeline before get or
 * oit, so that a pipeline change closes the old programs through release. build registers the
 * stage transform and sampler bindings with GuestBuild between begin and end, around
 * ShaderCreator.create. The GLSL libraries are read lazily from resources and kept until release.
 */
package com.wf.gemrender.iris.guest;

import com.google.common.collect.ImmutableSet;
import com.wf.gemrender.GemRender;
import com.wf.gemrender.Ids;
import com.wf.gemrender.mixin.iris.IrisRenderingPipelineAccessor;
import com.wf.gemrender.render.TextureUnits;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.function.Supplier;

import net.irisshaders.iris.gl.blending.AlphaTest;
import net.irisshaders.iris.gl.blending.AlphaTestFunction;
import net.irisshaders.iris.gl.framebuffer.GlFramebuffer;
import net.irisshaders.iris.gl.state.FogMode;
import net.irisshaders.iris.gl.state.ShaderAttributeInputs;
import net.irisshaders.iris.pipeline.IrisRenderingPipeline;
import net.irisshaders.iris.pipeline.programs.ShaderCreator;
import net.irisshaders.iris.pipeline.transform.PatchShaderType;
import net.irisshaders.iris.shaderpack.programs.ProgramFallbackResolver;
import net.irisshaders.iris.vertices.IrisVertexFormats;
import net.minecraft.client.Minecraft;

import org.jetbrains.annotations.Nullable;

/**
 * Builds and caches the {@link GuestProgram guest programs} over the active pack's programs, keyed
 * by {@link Role}, alpha cutoff and (for order-independent transparency) {@link OitPass}.
 */
final class GuestPrograms {
    /**
     * Shared by every build, since all guest programs take entity vertices.
     */
    private static final ShaderAttributeInputs INPUTS =
            new ShaderAttributeInputs(IrisVertexFormats.ENTITY, false, false, false, false, false);

    /**
     * An empty Optional records a pack with no program or a failed build, so computeIfAbsent never
     * retries that key.
     */
    private static final Map<Key, Optional<GuestProgram>> PROGRAMS = new HashMap<>();
    /**
     * Absent layouts are cached the same way; cleared by release together with the programs.
     */
    private static final Map<Role, Optional<ForwardOit>> OIT = new EnumMap<>(Role.class);
    /**
     * Pipeline the caches belong to, compared by identity in track.
     */
    @Nullable
    private static IrisRenderingPipeline owner;
    /**
     * Concatenated vertex GLSL, loaded on first use.
     */
    @Nullable
    private static String vertexLibrary;
    @Nullable
    private static String oitLibrary;

    private GuestPrograms() {
    }

    /**
     * Each distinct cutoff value builds and caches its own program, so 0.1 and 0.5 give two
     * entries for the same role and pass.
     */
    private record Key(Role role, float cutoff, @Nullable OitPass pass) {
        /** {@code null} for a plain program, otherwise the OIT pass this producer serves. */
        @Nullable
        public OitPass pass() {
            return pass;
        }
    }

    /** Drop the cache when the active pipeline changes. */
    static void track(IrisRenderingPipeline pipeline) {
        // Identity comparison: a new pipeline object, even for the same pack, discards everything
        // built for the old one.
        if (pipeline != owner) {
            release();
            owner = pipeline;
        }
    }

    /** Close every cached program, release the OIT resources and forget the source libraries. */
    static void release() {
        // Only present entries hold a program to close; empty ones are recorded failures.
        PROGRAMS.values().forEach(program -> program.ifPresent(GuestProgram::close));
        PROGRAMS.clear();
        OIT.clear();
        GuestOit.release();
        vertexLibrary = null;
        oitLibrary = null;
        owner = null;
    }

    /**
     * The program for the role, alpha cutoff and OIT pass, or {@code null} when the pack has no
     * such program or it failed to build (logged once; those copies are not rendered under that
     * pack).
     */
    @Nullable
    static GuestProgram get(IrisRenderingPipeline pipeline, Role role, float cutoff, @Nullable OitPass pass) {
        // The pipeline argument is used only on a cache miss; a cached entry is returned whichever
        // pipeline is passed, which is why track must come first.
        return PROGRAMS.computeIfAbsent(new Key(role, cutoff, pass),
                key -> Optional.ofNullable(build(pipeline, key))).orElse(null);
    }

    /**
     * The role's OIT layout, or {@code null} for the shadow role, when the pack ships no such
     * program or no layout, or when it needs more coefficient sets than are supported.
     */
    @Nullable
    static ForwardOit oit(IrisRenderingPipeline pipeline, Role role) {
        return OIT.computeIfAbsent(role, key -> {
            // The shadow role skips the lookup and is recorded as having no layout.
            var source = role.shadow ? null : resolver(pipeline).resolveNullable(role.programId);
            var oit = source == null ? null : ForwardOit.of(source);
            // Dropping an unsupported layout here makes callers such as GuestRenderer draw blended
            // batches forward instead.
            if (oit != null && !GuestOit.supports(oit)) {
                GemRender.LOGGER.info("Guest OIT off for {}: {} coefficient sets exceed the texture units",
                        source.getName(), oit.sets());
                oit = null;
            }
            return Optional.ofNullable(oit);
        }).orElse(null);
    }

    /**
     * The accessor mixin exposes the pipeline's fallback resolver; resolveNullable gives null when
     * the pack provides nothing for the id.
     */
    private static ProgramFallbackResolver resolver(IrisRenderingPipeline pipeline) {
        return ((IrisRenderingPipelineAccessor) pipeline).gemrender$resolver();
    }

    @Nullable
    private static GuestProgram build(IrisRenderingPipeline pipeline, Key key) {
        var role = key.role();
        var source = resolver(pipeline).resolveNullable(role.programId);
        if (source == null) {
            GemRender.LOGGER.warn("Shaderpack has no program for {}; GemRender {} copies are not drawn under it",
                    role.programId, role.name().toLowerCase(Locale.ROOT));
            return null;
        }

        // A shadow program with unknown draw buffers is given buffers 0 and 1; every other case
        // uses the pack's declared list.
        var drawBuffers = role.shadow && source.getDirectives().hasUnknownDrawBuffers() ? new int[] {0, 1}
                : source.getDirectives().getDrawBuffers();
        var pipelineAccess = (IrisRenderingPipelineAccessor) pipeline;
        GlFramebuffer before;
        GlFramebuffer after;
        Supplier<ImmutableSet<Integer>> flipped;
        if (role.shadow) {
            // Without shadow render targets there is nothing to draw shadow copies into.
            var shadow = pipelineAccess.gemrender$shadowRenderTargets();
            if (shadow == null) {
                return null;
            }
            // Shadow uses one framebuffer for both before and after, so the failure path destroys
            // it only once.
            before = after = shadow.createShadowFramebuffer(ImmutableSet.of(), drawBuffers);
            flipped = pipeline::getFlippedBeforeShadow;
        } else {
            var targets = pipelineAccess.gemrender$renderTargets();
            // The two gbuffer framebuffers differ only in their flip state; the supplier picks the
            // matching set at draw time from isBeforeTranslucent.
            before = targets.createGbufferFramebuffer(pipeline.getFlippedAfterPrepare(), drawBuffers);
            after = targets.createGbufferFramebuffer(pipeline.getFlippedAfterTranslucent(), drawBuffers);
            flipped = () -> pipeline.isBeforeTranslucent ? pipeline.getFlippedAfterPrepare()
                    : pipeline.getFlippedAfterTranslucent();
        }

        // Example: ENTITIES, cutoff 0.5 (bits 3f000000) and pass EVALUATE give
        // gemrender_guest_entities_3f000000_evaluate.
        var name = "gemrender_guest_" + role.name().toLowerCase(Locale.ROOT) + "_"
                + Integer.toHexString(Float.floatToIntBits(key.cutoff()))
                + (key.pass() == null ? "" : "_" + key.pass().name().toLowerCase(Locale.ROOT));
        // OIT passes need the role's layout for both the sampler list and the fragment producer.
        var oit = key.pass() == null ? null : oit(pipeline, role);
        // end runs in the finally, so the begun build is closed whether create returns or throws.
        GuestBuild.begin(new GuestBuild(stages -> transform(stages, key.pass(), oit),
                samplers(key.pass(), oit)));
        try {
            // The GREATER alpha test discards fragments whose alpha is at or below the key's
            // cutoff; a cutoff of 0 keeps any alpha above zero.
            var shader = ShaderCreator.create(pipeline, name, source, role.programId,
                    before, after, new AlphaTest(AlphaTestFunction.GREATER, key.cutoff()),
                    IrisVertexFormats.ENTITY, INPUTS, pipeline.getFrameUpdateNotifier(), pipeline,
                    flipped, FogMode.PER_VERTEX, false, false, role.shadow, false, pipeline.getCustomUniforms());
            GemRender.LOGGER.info("Guest program {} built over {}", name, source.getName());
            return new GuestProgram(shader, before, after);
        } catch (IOException | RuntimeException e) {
            GemRender.LOGGER.error("Could not build GemRender's guest program over {} ({}); those copies are not drawn under this pack",
                    source.getName(), name, e);
            // These framebuffers were created for this build and no program owns them on failure,
            // so they are destroyed here.
            before.destroy();
            if (after != before) {
                after.destroy();
            }
            return null;
        } finally {
            GuestBuild.end();
        }
    }

    /**
     * Texture unit to sampler name in insertion order; EVALUATE with two coefficient sets yields
     * six entries, a plain program or DEPTH_RANGE only the first two.
     */
    private static Map<Integer, String> samplers(@Nullable OitPass pass, @Nullable ForwardOit oit) {
        var samplers = new LinkedHashMap<Integer, String>();
        samplers.put(TextureUnits.BONES, "_gemrender_bones");
        samplers.put(TextureUnits.MORPHS, "_gemrender_morphs");
        if (pass == OitPass.COEFFICIENTS || pass == OitPass.EVALUATE) {
            samplers.put(GuestOit.DEPTH_RANGE_UNIT, "_gr_oitDepthRange");
            samplers.put(25, "_gr_oitBlueNoise");
        }
        if (pass == OitPass.EVALUATE) {
            for (var set = 0; set < oit.sets(); set++) {
                samplers.put(GuestOit.FIRST_COEFFICIENT_UNIT + set, "_gr_oitCoefficients" + set);
            }
        }
        return samplers;
    }

    /**
     * Vertex: appends the guest vertex library. Fragment: unchanged, or for an OIT pass the pack's
     * outputs are demoted and the OIT producer appended.
     */
    private static Map<PatchShaderType, String> transform(Map<PatchShaderType, String> patched, @Nullable OitPass pass,
                                                          @Nullable ForwardOit oit) {
        // Copying into a fresh map leaves the input untouched and passes through any stage other
        // than vertex and fragment.
        var stages = new EnumMap<PatchShaderType, String>(PatchShaderType.class);
        stages.putAll(patched);
        stages.put(PatchShaderType.VERTEX, GuestTransform.vertex(patched.get(PatchShaderType.VERTEX), vertexLibrary()));
        if (pass != null) {
            // The fragment becomes the demoted pack source, then the OIT library, then a producer
            // built from the outputs demote reported, joined by newlines.
            var fragment = GuestTransform.demote(patched.get(PatchShaderType.FRAGMENT));
            stages.put(PatchShaderType.FRAGMENT,
                    fragment.source() + "\n" + oitLibrary() + "\n"
                            + GuestOit.producer(pass, oit, fragment.outputs()));
        }
        return stages;
    }

    private static String vertexLibrary() {
        // release nulls this, so the next build rereads the resources.
        if (vertexLibrary == null) {
            vertexLibrary = resource("flywheel/skin_lbs.glsl") + resource("flywheel/morph.glsl")
                    + resource("shaders/guest/guest.vert");
        }
        return vertexLibrary;
    }

    /**
     * Package-visible, so other classes read the same cached text.
     */
    static String oitLibrary() {
        if (oitLibrary == null) {
            oitLibrary = resource("shaders/guest/oit.glsl");
        }
        return oitLibrary;
    }

    private static String resource(String path) {
        var id = Ids.of("gemrender", path);
        try (var in = Minecraft.getInstance().getResourceManager().open(id)) {
            // The trailing newline keeps concatenated files from running together on one line.
            return new String(in.readAllBytes(), StandardCharsets.UTF_8) + "\n";
        } catch (IOException e) {
            // Rethrown unchecked because none of the callers declare IOException.
            throw new UncheckedIOException(e);
        }
    }
}
