package com.wf.gemrender.iris.guest;

import java.util.Map;
import java.util.function.UnaryOperator;

import net.irisshaders.iris.pipeline.transform.PatchShaderType;

import org.jetbrains.annotations.Nullable;

/**
 * The guest program being built: how its stages are transformed after the pack loader patched them,
 * and which sampler sits on which texture unit. The pack loader's shader creation reads the current
 * one (through a mixin in the game).
 */
public record GuestBuild(UnaryOperator<Map<PatchShaderType, String>> transform, Map<Integer, String> samplers) {
    /**
     * Only one build exists at a time. Begin overwrites it, so builds cannot nest.
     */
    @Nullable
    private static GuestBuild current;

    /**
     * Every begin needs its end. Otherwise current() keeps returning this build for shaders
     * created later.
     */
    static void begin(GuestBuild build) {
        current = build;
    }

    static void end() {
        current = null;
    }

    /** The build in progress, or {@code null} when no guest program is being built. */
    @Nullable
    public static GuestBuild current() {
        return current;
    }
}
