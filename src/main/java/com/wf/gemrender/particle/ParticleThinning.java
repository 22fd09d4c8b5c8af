package com.wf.gemrender.particle;

import net.minecraft.client.Minecraft;
import net.minecraft.world.phys.Vec3;

/**
 * Screen-size LOD for particles: a particle whose billboard would project
 * under the pixel threshold is kept only with a probability proportional to
 * its projected area.
 *
 * <p>The drop test compares a value from an xorshift stream against that
 * keep probability -- no per-particle state.
 */
public final class ParticleThinning {

    /**
     * Threshold in pixels. {@code -Dgemrender.particleThinPx=0}
     * disables thinning.
     */
    private static final float PX = Float.parseFloat(System.getProperty("gemrender.particleThinPx", "3"));
    /** Floor on the keep probability: even a pinhole particle survives 1/64th. */
    private static final float MIN_KEEP = 0.015625f;

    private ParticleThinning() {}

    /**
     * Keep probability for one particle: 1 when its projected size squared
     * (in pixels^2) clears PX^2, decaying linearly to the floor below.
     * {@code size} scales the style's particle size the same way the vertex
     * size does.
     */
    static float keep(double x, double y, double z, int style, float size) {
        // A threshold of 0 or below turns thinning off, so every particle is kept without touching
        // the camera.
        if (PX <= 0.0f) return 1.0f;
        ParticleStyle st = ParticleBuffer.getInstance().style(style);
        Minecraft mc = Minecraft.getInstance();
        // With no style or no game renderer yet there is nothing to project, so the particle is
        // kept.
        if (st == null || mc.gameRenderer == null) return 1.0f;
        Vec3 cam = mc.gameRenderer.getMainCamera().getPosition();
        double dx = x - cam.x, dy = y - cam.y, dz = z - cam.z;
        double distSq = dx * dx + dy * dy + dz * dz;
        // The size is sampled at the middle of the particle's life (0.5). The result is one
        // projected size per spawn, not a value tracked over time.
        float world = ParticleMotion.size(st, size, 0.5f);
        double fov = Math.toRadians(mc.options.fov().get());
        // This is the focal length in pixels for the vertical FOV. For a 1080 px tall window at 70
        // degrees: 540 / tan(35°) ≈ 771.
        double focal = (mc.getWindow().getHeight() * 0.5) / Math.tan(fov * 0.5);
        // Projected size squared ~ (world * focal)^2 / dist^2, in pixels^2.
        double pixSq = (world * world) * (focal * focal) / Math.max(distSq, 1.0);
        if (pixSq >= PX * PX) return 1.0f;
        // Linear decay below the threshold.
        return Math.max(MIN_KEEP, (float) (pixSq / (PX * PX)));
    }

    /** Observability counters. */
    public static long kept, dropped;

    /** xorshift64 stream state. */
    private static long seed = 0x9E3779B97F4A7C15L;

    /** Random drop roll for a given keep probability. */
    static boolean drop(float keep) {
        // These are the xorshift64 shifts 13, 7 and 17. The state starts non-zero and xorshift
        // never reaches 0, so the stream never sticks.
        seed ^= seed << 13;
        seed ^= seed >>> 7;
        seed ^= seed << 17;
        // The top 24 bits scaled by 2^-24 give a roll in [0, 1). A keep of 1 therefore never
        // drops, and a keep of 0.015625 drops about 63 rolls in 64.
        boolean d = (seed >>> 40) * (1.0f / (1L << 24)) >= keep;
        if (d) dropped++; else kept++;
        return d;
    }
}
