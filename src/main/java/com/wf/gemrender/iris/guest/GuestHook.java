package com.wf.gemrender.iris.guest;

import com.wf.gemrender.direct.DirectGuest;
import com.wf.gemrender.direct.DirectPass;

import net.irisshaders.iris.pipeline.IrisRenderingPipeline;

/** The entry the host's pass hook calls: draws the batches deferred to the pass with the pipeline's programs. */
public final class GuestHook {
    private GuestHook() {
    }

    public static void render(IrisRenderingPipeline pipeline, DirectPass pass) {
        // The pass's queue is taken even when empty. Flush runs only when there is something to
        // draw.
        var batches = DirectGuest.take(pass);
        if (!batches.isEmpty()) {
            GuestRenderer.flush(pipeline, pass, batches);
        }
    }
}
