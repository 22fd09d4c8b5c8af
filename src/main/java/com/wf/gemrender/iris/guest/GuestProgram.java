package com.wf.gemrender.iris.guest;

import net.irisshaders.iris.gl.framebuffer.GlFramebuffer;
import net.irisshaders.iris.pipeline.IrisRenderingPipeline;
import net.irisshaders.iris.pipeline.programs.ExtendedShader;

/** A guest program over a pack program, with the framebuffers it writes before and after the translucent stage. */
record GuestProgram(ExtendedShader shader, GlFramebuffer before, GlFramebuffer after) {
    void close() {
        shader.close();
        before.destroy();
        // Before and after may be the same framebuffer, which is destroyed only once.
        if (after != before) {
            after.destroy();
        }
    }

    /** The framebuffer the program writes at the pipeline's current stage. */
    GlFramebuffer target(IrisRenderingPipeline pipeline) {
        return pipeline.isBeforeTranslucent ? before : after;
    }
}
