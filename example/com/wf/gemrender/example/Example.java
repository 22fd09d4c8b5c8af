package com.wf.gemrender.example;

import com.mojang.blaze3d.platform.NativeImage;
import com.wf.gemrender.GemRender;
import com.wf.gemrender.particle.ParticleBuffer;
import com.wf.gemrender.particle.ParticleStyle;
import com.wf.gemrender.particle.ParticleThinning;
import com.wf.gemrender.texture.Pixels;
import com.wf.gemrender.ui.Canvas;
import com.wf.gemrender.ui.CanvasTarget;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import net.minecraft.client.Minecraft;

import org.lwjgl.opengl.GL33C;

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
            case "canvas" -> System.out.println(canvas(Path.of(args[1]), args.length > 2 ? args[2] : ""));
            default -> throw new IllegalArgumentException("Unknown job " + args[0]);
        }
    }

    /** Opens the game's window and calls the mod's start, once. */
    public static void start() {
        if (Minecraft.getInstance() != null) return;
        new Minecraft(WIDTH, HEIGHT);
        GemRender.init();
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

    /**
     * Draws a rectangle and the text into a target, then the target, the rectangle and the text onto
     * the window; saves the window as a PNG and returns the text's advance.
     */
    static float canvas(Path png, String text) throws IOException {
        GL33C.glClearColor(0.1f, 0.1f, 0.1f, 1.0f);
        GL33C.glClear(GL33C.GL_COLOR_BUFFER_BIT);
        float advance;
        try (var canvas = new Canvas(); var target = new CanvasTarget(160, 60)) {
            canvas.begin(target);
            canvas.fill(0, 0, 160, 60, 0xFF203060);
            canvas.fill(10, 10, 100, 40, 0xFFE08020);
            canvas.text(text, 14, 20, 0xFFFFFFFF);
            canvas.end();
            canvas.begin(WIDTH, HEIGHT);
            // The target's texture holds its bottom row first.
            canvas.texture(target.texture(), 20, 20, 160, 60, 0, 1, 1, 0);
            canvas.fill(30, 110, 100, 40, 0xFFE08020);
            advance = canvas.text(text, 34, 120, 0xFFFFFFFF);
            canvas.end();
        }
        var pixels = new int[WIDTH * HEIGHT];
        GL33C.glReadPixels(0, 0, WIDTH, HEIGHT, GL33C.GL_BGRA, GL33C.GL_UNSIGNED_INT_8_8_8_8_REV, pixels);
        var image = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < HEIGHT; y++) image.setRGB(0, HEIGHT - 1 - y, WIDTH, 1, pixels, y * WIDTH, WIDTH);
        ImageIO.write(image, "png", png.toFile());
        return advance;
    }
}
