/*
 * Checks how far away a spawn point must be before particles are thinned, that a keep of 1 always
 * survives, and that ParticleBuffer.spawn counts each call as kept or dropped and stores only the
 * kept ones.
 */
package com.wf.gemrender.particle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.wf.gemrender.example.Example;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class ParticleThinningTest {
    static int style;

    @BeforeAll
    static void start() {
        Example.start();
        // The id is stored because the buffer is a shared singleton, so earlier registrations
        // shift it.
        style = ParticleBuffer.getInstance().register(new ParticleStyle(0.1f, 0.3f));
    }

    @Test
    void nearIsKeptAndFarIsThinnedDownToTheFloor() {
        assertEquals(1.0f, ParticleThinning.keep(0, 0, -2, style, 1));
        float far = ParticleThinning.keep(0, 0, -60, style, 1);
        assertTrue(far < 1 && far > 0.015625f, "far keep " + far);
        assertEquals(0.015625f, ParticleThinning.keep(0, 0, -4000, style, 1));
    }

    @Test
    void aKeepOfOneIsNeverDropped() {
        for (int i = 0; i < 10_000; i++) assertFalse(ParticleThinning.drop(1.0f));
    }

    @Test
    void spawnDropsFarParticlesAndCountsEachOnce() {
        var buffer = ParticleBuffer.getInstance();
        // The counters and the buffer are shared with other tests, so only their change across
        // this test is compared.
        long kept = ParticleThinning.kept, dropped = ParticleThinning.dropped;
        int live = buffer.size();
        buffer.spawn(0, 0, -1, style, 1);
        // Style -1 is not registered, yet this call is still counted, which gives 1 + 1 + 98 =
        // 100.
        buffer.spawn(0, 0, -1, -1, 1);
        for (int i = 0; i < 98; i++) buffer.spawn(0, 0, -4000, style, 1);
        assertEquals(100, ParticleThinning.kept - kept + ParticleThinning.dropped - dropped);
        assertEquals(ParticleThinning.kept - kept, buffer.size() - live);
        assertTrue(ParticleThinning.dropped - dropped > 80);
    }
}
