package com.wf.gemrender.example;

import com.google.common.collect.ImmutableSet;
import com.mojang.blaze3d.platform.NativeImage;
import com.mojang.blaze3d.systems.RenderSystem;
import com.wf.gemrender.GemRender;
import com.wf.gemrender.direct.DirectGuest;
import com.wf.gemrender.direct.DirectPass;
import com.wf.gemrender.direct.GuestMesh;
import com.wf.gemrender.iris.guest.GuestHook;
import com.wf.gemrender.mixin.iris.IrisRenderingPipelineAccessor;
import com.wf.gemrender.particle.ParticleBuffer;
import com.wf.gemrender.particle.ParticleStyle;
import com.wf.gemrender.particle.ParticleThinning;
import com.wf.gemrender.texture.Pixels;
import com.wf.gemrender.ui.Canvas;
import com.wf.gemrender.ui.CanvasTarget;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import net.irisshaders.iris.gl.framebuffer.GlFramebuffer;
import net.irisshaders.iris.pipeline.IrisRenderingPipeline;
import net.irisshaders.iris.vertices.IrisVertexFormats;
import net.minecraft.client.Minecraft;

import org.joml.Matrix4f;
import org.joml.Vector3f;
import org.lwjgl.BufferUtils;
import org.lwjgl.opengl.GL33C;

/**
 * Does the game's part for one job named on the command line: opens the window, calls the mod's
 * start and its hooks, and prints what the job gave.
 */
public final class Example {
    /**
     * The window's size in pixels. The guest job's ortho spans 4 by 3 units, so one unit is 320 /
     * 4 = 240 / 3 = 80 pixels.
     */
    static final int WIDTH = 320, HEIGHT = 240;

    private Example() {}

    /**
     * args[0] names the job and the rest are its arguments. With no arguments this throws before
     * any job runs.
     */
    public static void main(String[] args) throws Exception {
        start();
        switch (args[0]) {
            case "particles" -> particles(Float.parseFloat(args[1]), args);
            // The colour is read as unsigned hex so that values with the top bit set, such as
            // ff0000ff, still fit an int.
            case "pixels" -> System.out.printf("%08x%n", pixels(Integer.parseInt(args[1]), Integer.parseInt(args[2]),
                    Integer.parseInt(args[3]), Integer.parseInt(args[4]), Integer.parseUnsignedInt(args[5], 16)));
            case "canvas" -> System.out.println(canvas(Path.of(args[1]), args.length > 2 ? args[2] : ""));
            case "guest" -> guest(Path.of(args[1]), Arrays.copyOfRange(args, 2, args.length)).forEach(System.out::println);
            default -> throw new IllegalArgumentException("Unknown job " + args[0]);
        }
    }

    /** Opens the game's window and calls the mod's start, once. */
    public static void start() {
        // An existing instance means the window is already open, so repeated calls neither open a
        // second window nor run init again.
        if (Minecraft.getInstance() != null) return;
        new Minecraft(WIDTH, HEIGHT);
        GemRender.init();
    }

    /** Spawns one particle of a new style at each distance (args from index 2) in front of the camera. */
    static void particles(float size, String[] args) {
        var buffer = ParticleBuffer.getInstance();
        // Each run registers a new style, so the counts below belong to this run's spawns.
        int style = buffer.register(new ParticleStyle(0.1f, 0.1f));
        for (int i = 2; i < args.length; i++) {
            spawn(buffer, Double.parseDouble(args[i]), style, size);
        }
        // These counts are printed before the last spawn, so they cover only the distances given.
        System.out.printf("kept %d, dropped %d%n", ParticleThinning.kept, ParticleThinning.dropped);
        // A last spawn with style -1 at 400 units. It comes after the counts, so they do not
        // include it.
        spawn(buffer, 400, -1, size);
    }

    private static void spawn(ParticleBuffer buffer, double distance, int style, float size) {
        // Kept or dropped is judged by whether the buffer grew.
        int before = buffer.size();
        // The distance is negated so that a positive distance lies along -z.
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
        // The window is cleared first, so pixels outside what is drawn read back as dark grey.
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
        // BGRA with 8_8_8_8_REV gives ints in the 0xAARRGGBB layout that setRGB takes.
        GL33C.glReadPixels(0, 0, WIDTH, HEIGHT, GL33C.GL_BGRA, GL33C.GL_UNSIGNED_INT_8_8_8_8_REV, pixels);
        var image = new BufferedImage(WIDTH, HEIGHT, BufferedImage.TYPE_INT_RGB);
        // GL rows start at the bottom, so GL row y goes to image row HEIGHT - 1 - y. For example,
        // GL row 0 becomes row 239.
        for (int y = 0; y < HEIGHT; y++) image.setRGB(0, HEIGHT - 1 - y, WIDTH, 1, pixels, y * WIDTH, WIDTH);
        ImageIO.write(image, "png", png.toFile());
        return advance;
    }

    /** What the guest job read back at a copy's centre: the colour (RRGGBBAA) of colour target 0 and whether the shadow target has it. */
    public record Copy(int rgba, boolean shadow) {
        @Override
        public String toString() {
            return String.format("colour %08x, shadow %s", rgba, shadow ? "hit" : "miss");
        }
    }

    /**
     * Defers one quad a copy ({@code rrggbbaa,opaque|blended,cutoff,single|double,x,y,z}: colour,
     * material and bone translation) to the shadow and world passes, and runs the shadow, world and
     * hand passes over a pipeline of the pack, as the pipeline would.
     */
    public static List<Copy> guest(Path pack, String... copies) {
        var pipeline = new IrisRenderingPipeline(pack, WIDTH, HEIGHT);
        var targets = (IrisRenderingPipelineAccessor) pipeline;
        // Only colour target 0 is attached. The shadow framebuffer stays null when the pipeline
        // has no shadow targets.
        var color = targets.gemrender$renderTargets().createGbufferFramebuffer(ImmutableSet.of(), new int[] {0});
        var shadowTargets = targets.gemrender$shadowRenderTargets();
        var shadow = shadowTargets == null ? null : shadowTargets.createShadowFramebuffer(ImmutableSet.of(), new int[] {0});
        // Arrays.asList accepts the null shadow; List.of would throw on it.
        for (var framebuffer : Arrays.asList(color, shadow)) {
            if (framebuffer == null) continue;
            framebuffer.bind();
            GL33C.glClearColor(0, 0, 0, 0);
            GL33C.glClear(GL33C.GL_COLOR_BUFFER_BIT | GL33C.GL_DEPTH_BUFFER_BIT);
        }
        GL33C.glBindFramebuffer(GL33C.GL_FRAMEBUFFER, 0);
        // 80 pixels a unit, looking down -z; nearer copies have a greater z.
        RenderSystem.getProjectionMatrix().setOrtho(-2, 2, -1.5f, 1.5f, -10, 10);
        RenderSystem.getModelViewMatrix().identity();
        int white = GL33C.glGenTextures();
        GL33C.glBindTexture(GL33C.GL_TEXTURE_2D, white);
        // -1 fills all four bytes with 0xFF, giving one opaque white texel.
        GL33C.glTexImage2D(GL33C.GL_TEXTURE_2D, 0, GL33C.GL_RGBA8, 1, 1, 0, GL33C.GL_RGBA, GL33C.GL_UNSIGNED_BYTE, new int[] {-1});
        // The texture has no mipmaps, so a non-mipmap min filter is needed for the texture to be
        // complete.
        GL33C.glTexParameteri(GL33C.GL_TEXTURE_2D, GL33C.GL_TEXTURE_MIN_FILTER, GL33C.GL_NEAREST);
        GL33C.glBindTexture(GL33C.GL_TEXTURE_2D, 0);
        // This must come before defer, which returns false and keeps nothing while no pack is
        // active.
        DirectGuest.packActive(true);
        var centres = new ArrayList<Vector3f>();
        for (var copy : copies) {
            var field = copy.split(",");
            var centre = new Vector3f(Float.parseFloat(field[4]), Float.parseFloat(field[5]), Float.parseFloat(field[6]));
            // The fields are colour, blend mode, cutoff, sides, then x, y, z. Any mode but
            // "blended" counts as opaque, and any sides value but "double" counts as single.
            var mesh = quad(new DirectGuest.Material(field[1].equals("blended"), Float.parseFloat(field[2]), field[3].equals("double")),
                    white, Integer.parseUnsignedInt(field[0], 16), centre);
            DirectGuest.defer(DirectPass.SHADOW, mesh);
            DirectGuest.defer(DirectPass.WORLD, mesh);
            centres.add(centre);
        }
        // Nothing is deferred to HAND, so its render takes an empty list and draws nothing.
        for (var pass : List.of(DirectPass.SHADOW, DirectPass.WORLD, DirectPass.HAND)) {
            GuestHook.render(pipeline, pass);
        }
        var toWindow = new Matrix4f(RenderSystem.getProjectionMatrix()).mul(RenderSystem.getModelViewMatrix());
        var copiesRead = new ArrayList<Copy>();
        for (var centre : centres) {
            // The window position of the centre. A centre at the origin lands at pixel (160, 120).
            var at = toWindow.project(centre, new int[] {0, 0, WIDTH, HEIGHT}, new Vector3f());
            // The targets were cleared to 0, so any non-zero shadow texel counts as a hit.
            copiesRead.add(new Copy(read(color, at), shadow != null && read(shadow, at) != 0));
        }
        return copiesRead;
    }

    private static int read(GlFramebuffer framebuffer, Vector3f at) {
        framebuffer.bind();
        int[] pixel = new int[1];
        GL33C.glReadPixels(Math.round(at.x), Math.round(at.y), 1, 1, GL33C.GL_RGBA, GL33C.GL_UNSIGNED_BYTE, pixel);
        GL33C.glBindFramebuffer(GL33C.GL_FRAMEBUFFER, 0);
        // On a little-endian machine, RGBA bytes land as 0xAABBGGRR. Reversing them gives
        // RRGGBBAA.
        return Integer.reverseBytes(pixel[0]);
    }

    /** A quad of one unit facing the camera: its corners opened out of a point by morph deltas, moved by its one bone. */
    private static GuestMesh quad(DirectGuest.Material material, int texture, int rgba, Vector3f translation) {
        // Two triangles, (0, 1, 2) and (3, 4, 5), that share the diagonal.
        float[][] corners = {{-0.5f, -0.5f}, {0.5f, -0.5f}, {0.5f, 0.5f}, {-0.5f, -0.5f}, {0.5f, 0.5f}, {-0.5f, 0.5f}};
        var vertices = BufferUtils.createByteBuffer(corners.length * IrisVertexFormats.ENTITY.getVertexSize());
        // Eight bytes a vertex: four joint bytes, then four weight bytes.
        var skin = BufferUtils.createByteBuffer(corners.length * 8);
        var morphs = BufferUtils.createFloatBuffer(corners.length * 4);
        for (var corner : corners) {
            // Position, colour, UV0, UV1 and UV2 (unused), normal.
            vertices.putFloat(0).putFloat(0).putFloat(0)
                    .put((byte) (rgba >>> 24)).put((byte) (rgba >>> 16)).put((byte) (rgba >>> 8)).put((byte) rgba)
                    .putFloat(corner[0] + 0.5f).putFloat(corner[1] + 0.5f).putInt(0).putInt(0)
                    .put((byte) 0).put((byte) 0).put((byte) 127).put((byte) 0);
            // Joints 0, 0, 0, 0 and weights 255, 0, 0, 0 (the buffer is little-endian, as the machine is).
            skin.putInt(0).putInt(255);
            morphs.put(corner[0]).put(corner[1]).put(0).put(0);
        }
        var bones = new Matrix4f().translation(translation).get(BufferUtils.createFloatBuffer(16));
        // Flipping makes each buffer's remaining span exactly what was written. GuestMesh counts
        // vertices from that span.
        return new GuestMesh(material, texture, vertices.flip(), skin.flip(), bones, morphs.flip());
    }
}
