/*
 * Runs the example guest renderer against the shipped pack in example/pack, and against copies of
 * it with one shader file edited or removed, then checks the colours and flags it reports for each
 * copy. The tests cover opaque copies, blended copies through OIT and through forward blending, a
 * pack that lacks its entity program, and how built programs are cached per pipeline and key.
 */
package com.wf.gemrender.iris.guest;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.wf.gemrender.example.Example;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.function.UnaryOperator;

import net.irisshaders.iris.pipeline.IrisRenderingPipeline;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class GuestTest {
    private static final Path PACK = Path.of("example/pack");
    /** Opaque red, then half-transparent blue in front of it, then half-transparent green between them. */
    private static final String[] LAYERS = {"ff0000ff,opaque,0,single,0,0,0", "0000ff80,blended,0,double,0,0,0.5",
            "00ff0080,blended,0,double,0,0,0.25"};

    @TempDir
    static Path temp;

    @BeforeAll
    static void start() {
        Example.start();
    }

    /** The shipped pack with one shader file edited, or dropped when {@code edit} is null. */
    private static Path pack(String file, UnaryOperator<String> edit) throws IOException {
        // Each call gets a fresh directory under the shared temp folder, so edited packs from
        // different tests never overwrite each other; the files go into its shaders subfolder.
        var pack = Files.createDirectories(Files.createTempDirectory(temp, "pack").resolve("shaders"));
        try (var shaders = Files.list(PACK.resolve("shaders"))) {
            for (var shader : shaders.toList()) {
                var text = Files.readString(shader);
                // Path.endsWith compares whole name elements, so gbuffers_entities.fsh matches
                // only that file and not gbuffers_entities_translucent.fsh.
                if (shader.endsWith(file)) {
                    if (edit == null) continue;
                    text = edit.apply(text);
                }
                Files.writeString(pack.resolve(shader.getFileName()), text);
            }
        }
        return pack.getParent();
    }

    private static void assertColor(int expected, int actual) {
        for (int shift = 0; shift < 32; shift += 8) {
            // Compares the four bytes one at a time and lets each be off by up to 2, so 0x424080ff
            // still passes for 0x404080ff.
            assertTrue(Math.abs((expected >>> shift & 0xFF) - (actual >>> shift & 0xFF)) <= 2,
                    String.format("%08x, not %08x", actual, expected));
        }
    }

    @Test
    void opaqueCopiesLandWhereTheirBonePutsThemAndCastShadowsUnlessUnderTheirCutoff() {
        var copies = Example.guest(PACK, "ff0000ff,opaque,0.1,single,1,0.5,0", "00ff004c,opaque,0.5,double,-1,-0.5,0");
        assertEquals(new Example.Copy(0xff0000ff, true), copies.get(0));
        assertEquals(new Example.Copy(0, false), copies.get(1));
    }

    @Test
    void blendedCopiesMixThroughOitAndThroughTheForwardFallback() throws IOException {
        // OIT weighs in the green layer behind the blue one; forward blending wrote the blue one's depth and drops it.
        assertColor(0x404080ff, Example.guest(PACK, LAYERS).get(1).rgba());
        // Without the opt-in name the pack blends forward: half-transparent blue over red gives
        // 0x80 in both red and blue.
        var withoutOptIn = pack("gbuffers_entities_translucent.fsh", text -> text.replace("gemrenderOitSets", "unused"));
        assertColor(0x800080ff, Example.guest(withoutOptIn, LAYERS).get(1).rgba());
        // Raising the set count to 7 is expected to give the same forward result as having no
        // opt-in at all.
        var pastTheUnits = pack("gbuffers_entities_translucent.fsh", text -> text.replace("Sets = 1", "Sets = 7"));
        assertColor(0x800080ff, Example.guest(pastTheUnits, LAYERS).get(1).rgba());
    }

    @Test
    void aPackWithoutTheProgramDrawsNothing() throws IOException {
        assertEquals(0, Example.guest(pack("gbuffers_entities.fsh", null), LAYERS[0]).get(0).rgba());
    }

    @Test
    void programsAreBuiltOncePerKeyAndAgainForANewPipeline() {
        // Programs are expected to be cached per pipeline and per key. The same role and value
        // return the same object, a different value builds another, and a newly tracked pipeline
        // does not reuse the old one's program.
        var pipeline = new IrisRenderingPipeline(PACK, 64, 64);
        GuestPrograms.track(pipeline);
        var program = GuestPrograms.get(pipeline, Role.ENTITIES, 0.5F, null);
        assertNotNull(program);
        assertSame(program, GuestPrograms.get(pipeline, Role.ENTITIES, 0.5F, null));
        assertNotSame(program, GuestPrograms.get(pipeline, Role.ENTITIES, 0.25F, null));
        var next = new IrisRenderingPipeline(PACK, 64, 64);
        GuestPrograms.track(next);
        assertNotSame(program, GuestPrograms.get(next, Role.ENTITIES, 0.5F, null));
    }
}
