package com.wf.gemrender.mixin.iris;

import net.irisshaders.iris.shaderpack.programs.ProgramFallbackResolver;
import net.irisshaders.iris.shadows.ShadowRenderTargets;
import net.irisshaders.iris.targets.RenderTargets;

import org.jetbrains.annotations.Nullable;

/** Applied to the shader-pack loader's pipeline: its program lookup and its render targets. */
public interface IrisRenderingPipelineAccessor {
    /**
     * The pack's program lookup, as the pipeline holds it.
     */
    ProgramFallbackResolver gemrender$resolver();

    /**
     * The pipeline's main render targets; shadow targets come from the accessor below.
     */
    RenderTargets gemrender$renderTargets();

    /** {@code null} when the pack has no shadow targets. */
    @Nullable
    ShadowRenderTargets gemrender$shadowRenderTargets();
}
