package com.wf.gemrender.particle;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.Nullable;

/** The registered particle styles and the live particles; every spawn passes {@link ParticleThinning}. */
public final class ParticleBuffer {
    /**
     * One buffer for the whole game, so style ids are shared by every caller.
     */
    private static final ParticleBuffer INSTANCE = new ParticleBuffer();

    private final List<ParticleStyle> styles = new ArrayList<>();
    private final List<Particle> particles = new ArrayList<>();

    private record Particle(double x, double y, double z, int style, float size) {
    }

    private ParticleBuffer() {}

    public static ParticleBuffer getInstance() {
        return INSTANCE;
    }

    /** Registers a style and returns its id. */
    public int register(ParticleStyle style) {
        styles.add(style);
        // Ids are list indices in registration order, so the first style gets 0. Styles are never
        // removed, so an id stays valid.
        return styles.size() - 1;
    }

    /** The style of this id, or {@code null} when none is registered under it. */
    @Nullable
    public ParticleStyle style(int id) {
        // Negative and unregistered ids give null rather than throwing.
        return id >= 0 && id < styles.size() ? styles.get(id) : null;
    }

    /** Spawns a particle unless thinning drops it; returns the keep probability it was rolled against. */
    public float spawn(double x, double y, double z, int style, float size) {
        float keep = ParticleThinning.keep(x, y, z, style, size);
        // A dropped spawn returns the same keep as a kept one, so callers cannot tell them apart
        // from the result.
        if (ParticleThinning.drop(keep)) return keep;
        particles.add(new Particle(x, y, z, style, size));
        return keep;
    }

    /** The number of live particles. */
    public int size() {
        return particles.size();
    }
}
