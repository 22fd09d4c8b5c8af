package com.wf.gemrender.iris.guest;

import net.irisshaders.iris.shaderpack.loading.ProgramId;

/**
 * The pack programs guest copies are drawn with, and whether each one is a shadow program.
 */
enum Role {
    /**
     * Each role names the pack program it resolves through the fallback resolver.
     */
    ENTITIES(ProgramId.Entities, false),
    ENTITIES_TRANSLUCENT(ProgramId.EntitiesTrans, false),
    HAND(ProgramId.Hand, false),
    /**
     * Only the shadow role is drawn with shadow render targets and without OIT.
     */
    SHADOW(ProgramId.ShadowEntities, true);

    final ProgramId programId;
    final boolean shadow;

    Role(ProgramId programId, boolean shadow) {
        this.programId = programId;
        this.shadow = shadow;
    }
}
