// Stand-in for the shader-pack loader's pipeline: made from a pack folder and a size, with eight
// colour targets and, when the pack has a shadow program, shadow targets of the same size. The mod's
// IrisRenderingPipelineAccessor is a mixin on the loader's pipeline; this stand-in implements it.
package net.irisshaders.iris.pipeline;

import com.google.common.collect.ImmutableSet;
import com.wf.gemrender.mixin.iris.IrisRenderingPipelineAccessor;

import java.nio.file.Path;

import net.irisshaders.iris.shaderpack.loading.ProgramId;
import net.irisshaders.iris.shaderpack.programs.ProgramFallbackResolver;
import net.irisshaders.iris.shadows.ShadowRenderTargets;
import net.irisshaders.iris.targets.RenderTargets;

import org.jetbrains.annotations.Nullable;

public class IrisRenderingPipeline implements IrisRenderingPipelineAccessor {
    /** Nothing here listens for frame updates. */
    public static final class FrameUpdateNotifier {
    }

    /** The stand-in packs define no uniforms of their own. */
    public static final class CustomUniforms {
    }

    /** Whether the frame is still before the translucent stage; the host sets it. */
    public boolean isBeforeTranslucent = true;
    private final ProgramFallbackResolver resolver;
    private final RenderTargets renderTargets;
    @Nullable
    private final ShadowRenderTargets shadowRenderTargets;
    private final FrameUpdateNotifier updateNotifier = new FrameUpdateNotifier();
    private final CustomUniforms customUniforms = new CustomUniforms();

    public IrisRenderingPipeline(Path pack, int width, int height) {
        resolver = new ProgramFallbackResolver(pack);
        renderTargets = new RenderTargets(width, height, 8);
        // Shadow targets take the given size here; the loader sizes them from the pack's shadow
        // map resolution.
        shadowRenderTargets = resolver.resolveNullable(ProgramId.ShadowEntities) == null ? null
                : new ShadowRenderTargets(width, height);
    }

    public ImmutableSet<Integer> getFlippedBeforeShadow() {
        return ImmutableSet.of();
    }

    public ImmutableSet<Integer> getFlippedAfterPrepare() {
        return ImmutableSet.of();
    }

    public ImmutableSet<Integer> getFlippedAfterTranslucent() {
        return ImmutableSet.of();
    }

    public FrameUpdateNotifier getFrameUpdateNotifier() {
        return updateNotifier;
    }

    public CustomUniforms getCustomUniforms() {
        return customUniforms;
    }

    @Override
    public ProgramFallbackResolver gemrender$resolver() {
        return resolver;
    }

    @Override
    public RenderTargets gemrender$renderTargets() {
        return renderTargets;
    }

    @Override
    @Nullable
    public ShadowRenderTargets gemrender$shadowRenderTargets() {
        return shadowRenderTargets;
    }
}
