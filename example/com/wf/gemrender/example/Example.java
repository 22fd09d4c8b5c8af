package com.wf.gemrender.example;

import com.mojang.blaze3d.platform.NativeImage;
import com.wf.gemrender.particle.ParticleBuffer;
import com.wf.gemrender.particle.ParticleStyle;
import com.wf.gemrender.particle.ParticleThinning;
import com.wf.gemrender.texture.Pixels;

import net.minecraft.client.Minecraft;

/**
 * Does the game's part for one job named on the command line: opens the window, calls the mod's
 * start and its hooks, and prints what the job gave.
 */
public final class Example {
    static final int WIDTH = 320, HEIGHT = 240;

    private Example() {}

    public static void main(String[] args) throws Exception {
        start();
        switch (args[0]) {
            case "particles" -> particles(Float.parseFloat(args[1]), args);
            case "pixels" -> System.out.printf("%08x%n", pixels(Integer.parseInt(args[1]), Integer.parseInt(args[2]),
                    Integer.parseInt(args[3]), Integer.parseInt(args[4]), Integer.parseUnsignedInt(args[5], 16)));
            default -> throw new IllegalArgumentException("Unknown job " + args[0]);
        }
    }

    /** Opens the game's window once. */
    public static void start() {
        if (Minecraft.getInstance() == null) new Minecraft(WIDTH, HEIGHT);
    }

    /** Spawns one particle of a new style at each distance (args from index 2) in front of the camera. */
    static void particles(float size, String[] args) {
        var buffer = ParticleBuffer.getInstance();
        int style = buffer.register(new ParticleStyle(0.1f, 0.1f));
        for (int i = 2; i < args.length; i++) {
            spawn(buffer, Double.parseDouble(args[i]), style, size);
        }
        System.out.printf("kept %d, dropped %d%n", ParticleThinning.kept, ParticleThinning.dropped);
        spawn(buffer, 400, -1, size);
    }

    private static void spawn(ParticleBuffer buffer, double distance, int style, float size) {
        int before = buffer.size();
        float keep = buffer.spawn(0, 0, -distance, style, size);
        System.out.printf("style %d at %s: keep %.6f, %s%n", style, distance, keep,
                buffer.size() > before ? "kept" : "dropped");
    }

    /** Writes {@code abgr} at (x, y) of a new image and reads it back. */
    static int pixels(int width, int height, int x, int y, int abgr) {
        var image = new NativeImage(width, height);
        Pixels.set(image, x, y, abgr);
        return Pixels.get(image, x, y);
    }
}
