package com.wf.gemrender.iris.guest;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.VertexFormat;
import com.wf.gemrender.direct.DirectGuest;
import com.wf.gemrender.direct.DirectPass;
import com.wf.gemrender.mixin.iris.IrisRenderingPipelineAccessor;
import com.wf.gemrender.render.GlState;
import com.wf.gemrender.render.PassState;

import java.util.ArrayList;
import java.util.List;

import net.irisshaders.iris.pipeline.IrisRenderingPipeline;
import net.irisshaders.iris.pipeline.programs.ExtendedShader;
import net.minecraft.client.Minecraft;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11C;
import org.lwjgl.opengl.GL14C;
import org.lwjgl.opengl.GL30C;

/**
 * Draws the deferred {@link DirectGuest} batches with the pack's own programs: forward for opaque
 * materials, order-independent transparency for blended ones (see {@link GuestOit}) with a
 * forward-blended fallback, and the shadow pass.
 */
final class GuestRenderer {
    /** Alpha cutoff used for blended materials in the shadow pass. */
    private static final float SHADOW_TRANSLUCENT_CUTOFF = 0.1F;

    private static final PassState STATE = new PassState();

    private GuestRenderer() {
    }

    /**
     * Draws the batches of one pass. Sets up the light and overlay textures and the depth and color
     * state, and restores the saved GL state afterwards.
     */
    static void flush(IrisRenderingPipeline pipeline, DirectPass pass, List<? extends DirectGuest.Batch> batches) {
        // Runs before any get() call, so no program cached for a previous pipeline is ever drawn.
        GuestPrograms.track(pipeline);
        var frame = new Frame(new Matrix4f(RenderSystem.getModelViewMatrix()),
                new Matrix4f(RenderSystem.getProjectionMatrix()), Minecraft.getInstance().getWindow());
        var gameRenderer = Minecraft.getInstance().gameRenderer;

        // Everything below changes GL state; restore() in finally hands the caller back its own
        // state, even on an early return or an exception.
        STATE.saveDeep();
        gameRenderer.lightTexture().turnOnLightLayer();
        gameRenderer.overlayTexture().setupOverlayColor();
        GlStateManager._enableDepthTest();
        GlStateManager._depthFunc(GL11C.GL_LEQUAL);
        GlState.colorMask(true, true, true, true);
        try {
            if (pass == DirectPass.SHADOW) {
                for (var batch : batches) {
                    // Blended materials cast shadows at a fixed cutoff.
                    var material = batch.material();
                    var cutoff = material.blended() ? SHADOW_TRANSLUCENT_CUTOFF : material.alphaCutoff();
                    // Shadow casting ignores blending: blended copies are drawn opaque with alpha
                    // tested at 0.1.
                    draw(GuestPrograms.get(pipeline, Role.SHADOW, cutoff, null), batch, frame, false, false);
                }
                return;
            }
            var opaque = pass == DirectPass.HAND ? Role.HAND : Role.ENTITIES;
            // The hand has no separate translucent program, so its blended batches use the hand
            // program too.
            var translucent = pass == DirectPass.HAND ? Role.HAND : Role.ENTITIES_TRANSLUCENT;
            var blended = collectForward(pipeline, opaque, batches, frame);
            if (!blended.isEmpty()) {
                var oit = GuestPrograms.oit(pipeline, translucent);
                // Any missing OIT program or layout sends every blended batch to forward blending;
                // the two paths are never mixed within one flush.
                if (oit == null || !oit(pipeline, translucent, oit, blended, frame)) {
                    forward(pipeline, translucent, blended, frame);
                }
            }
        } finally {
            gameRenderer.lightTexture().turnOffLightLayer();
            gameRenderer.overlayTexture().teardownOverlayColor();
            // The OIT passes set MAX, which restore() may not cover, so the equation is reset to
            // ADD here.
            GlStateManager._blendEquation(GL14C.GL_FUNC_ADD);
            STATE.restore();
        }
    }

    /** Draws the non-blended batches and returns the blended ones in input order. */
    private static List<DirectGuest.Batch> collectForward(IrisRenderingPipeline pipeline, Role role,
                                                          List<? extends DirectGuest.Batch> batches, Frame frame) {
        var blended = new ArrayList<DirectGuest.Batch>();
        for (var batch : batches) {
            var material = batch.material();
            if (material.blended()) {
                blended.add(batch);
                continue;
            }
            draw(GuestPrograms.get(pipeline, role, material.alphaCutoff(), null), batch, frame, false,
                    !material.doubleSided());
        }
        return blended;
    }

    /** Forward-blended draws of the blended batches, used when OIT is unavailable. */
    private static void forward(IrisRenderingPipeline pipeline, Role role,
                                List<DirectGuest.Batch> blended, Frame frame) {
        for (var batch : blended) {
            var material = batch.material();
            draw(GuestPrograms.get(pipeline, role, material.alphaCutoff(), null), batch, frame, true,
                    !material.doubleSided());
        }
    }

    private record Frame(Matrix4f modelView, Matrix4f projection, Window window) {
    }

    /**
     * Sets blend, depth-write and cull state and draws the batch with the program; a {@code null}
     * program draws nothing.
     */
    private static void draw(GuestProgram program, DirectGuest.Batch batch, Frame frame, boolean blend, boolean cull) {
        if (program == null) {
            return;
        }
        if (blend) {
            GlState.enableBlend();
            GlStateManager._blendFuncSeparate(GL11C.GL_SRC_ALPHA, GL11C.GL_ONE_MINUS_SRC_ALPHA, GL11C.GL_ONE, GL11C.GL_ONE_MINUS_SRC_ALPHA);
        } else {
            GlState.disableBlend();
        }
        // Depth is written even for forward-blended batches, so later blended copies behind them
        // are depth-rejected.
        GlStateManager._depthMask(true);
        cull(cull);
        var shader = apply(program, batch, frame);
        batch.draw();
        // The shader is cleared after each draw so its bindings do not carry over to the next
        // batch.
        shader.clear();
    }

    private static ExtendedShader apply(GuestProgram program, DirectGuest.Batch batch, Frame frame) {
        RenderSystem.setShaderTexture(0, batch.texture());
        var shader = program.shader();
        shader.setDefaultUniforms(VertexFormat.Mode.TRIANGLES, frame.modelView(), frame.projection(), frame.window());
        shader.apply();
        return shader;
    }

    private static void cull(boolean cull) {
        if (cull) {
            GlStateManager._enableCull();
        } else {
            GlStateManager._disableCull();
        }
    }

    /**
     * Order-independent transparency: every blended batch is drawn once per {@link OitPass} into
     * the OIT targets, then the result is composited into the role's program framebuffer. Returns
     * {@code false} without drawing when any needed program is missing, so the caller can fall back
     * to {@link #forward}.
     */
    private static boolean oit(IrisRenderingPipeline pipeline, Role role, ForwardOit oit,
                               List<DirectGuest.Batch> blended, Frame frame) {
        // The plain program's framebuffer receives the composite.
        var target = GuestPrograms.get(pipeline, role, 0.0F, null);
        if (target == null) {
            return false;
        }
        // Every producer is built before any drawing, so an early return false leaves nothing
        // half-drawn for the forward fallback to repeat.
        var producers = new GuestProgram[OitPass.values().length][blended.size()];
        for (var pass : OitPass.values()) {
            for (var i = 0; i < blended.size(); i++) {
                producers[pass.ordinal()][i] = GuestPrograms.get(pipeline, role,
                        blended.get(i).material().alphaCutoff(), pass);
                if (producers[pass.ordinal()][i] == null) {
                    return false;
                }
            }
        }
        var renderTargets = ((IrisRenderingPipelineAccessor) pipeline).gemrender$renderTargets();
        var targets = GuestOit.targets(oit);
        targets.prepare(renderTargets.getDepthTexture(), renderTargets.getCurrentWidth(), renderTargets.getCurrentHeight());
        for (var pass : OitPass.values()) {
            var framebuffer = switch (pass) {
                case DEPTH_RANGE -> targets.depthRangeFbo();
                case COEFFICIENTS -> targets.coefficientsFbo();
                case EVALUATE -> targets.accumulateFbo();
            };
            for (var i = 0; i < blended.size(); i++) {
                var batch = blended.get(i);
                // apply() may change blend and framebuffer state, so the OIT state below is set
                // after it for every batch.
                var shader = apply(producers[pass.ordinal()][i], batch, frame);
                GlStateManager._glBindFramebuffer(GL30C.GL_FRAMEBUFFER, framebuffer);
                GlState.enableBlend();
                // Each state is set both through GlStateManager and directly in GL, so the state
                // cache and the real GL state stay in step.
                GL11C.glEnable(GL11C.GL_BLEND);
                // The depth-range pass keeps the per-pixel maximum, and the later passes sum
                // contributions with additive blending.
                var equation = pass == OitPass.DEPTH_RANGE ? GL14C.GL_MAX : GL14C.GL_FUNC_ADD;
                GlStateManager._blendEquation(equation);
                GL14C.glBlendEquation(equation);
                GlStateManager._blendFuncSeparate(GL11C.GL_ONE, GL11C.GL_ONE, GL11C.GL_ONE, GL11C.GL_ONE);
                GL14C.glBlendFuncSeparate(GL11C.GL_ONE, GL11C.GL_ONE, GL11C.GL_ONE, GL11C.GL_ONE);
                // Depth writes stay off so overlapping transparent copies all reach every pass.
                GlStateManager._depthMask(false);
                cull(!batch.material().doubleSided());
                GuestOit.bindProducerTextures(oit, pass);
                batch.draw();
                shader.clear();
            }
        }
        GuestOit.unbindProducerTextures(oit);
        GlStateManager._blendEquation(GL14C.GL_FUNC_ADD);
        target.target(pipeline).bind();
        GuestOit.composite(oit);
        return true;
    }
}
