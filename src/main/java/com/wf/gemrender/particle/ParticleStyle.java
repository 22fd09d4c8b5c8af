package com.wf.gemrender.particle;

/** How a registered kind of particle looks: its world size at birth and at death. */
public record ParticleStyle(float startSize, float endSize) {
}
