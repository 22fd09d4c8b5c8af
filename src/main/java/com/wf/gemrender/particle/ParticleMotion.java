package com.wf.gemrender.particle;

/** How a particle changes over its life. */
public final class ParticleMotion {
    private ParticleMotion() {}

    /** The style's size at {@code lifeFraction} (0 at birth, 1 at death), scaled by {@code size}. */
    public static float size(ParticleStyle style, float size, float lifeFraction) {
        // Linear in lifeFraction: startSize 0.1, endSize 0.3, lifeFraction 0.5 and size 2 give
        // (0.1 + 0.2 * 0.5) * 2 = 0.4.
        return (style.startSize() + (style.endSize() - style.startSize()) * lifeFraction) * size;
    }
}
