/*
 * Reads each piece of GL state a canvas frame saves directly from GL at the time of the call and
 * keeps no copy, so two calls made around a draw can differ. The blend function comes as four
 * separate factor queries, and the scissor only as its on/off flag, not its box.
 */
package com.wf.gemrender.ui;

import org.lwjgl.opengl.GL33C;

/** The GL state a canvas frame saves, as GL holds it now. */
final class GlShadow {
    private GlShadow() {}

    static int program() { return GL33C.glGetInteger(GL33C.GL_CURRENT_PROGRAM); }
    static boolean blend() { return GL33C.glIsEnabled(GL33C.GL_BLEND); }
    static int srcRgb() { return GL33C.glGetInteger(GL33C.GL_BLEND_SRC_RGB); }
    static int dstRgb() { return GL33C.glGetInteger(GL33C.GL_BLEND_DST_RGB); }
    static int srcAlpha() { return GL33C.glGetInteger(GL33C.GL_BLEND_SRC_ALPHA); }
    static int dstAlpha() { return GL33C.glGetInteger(GL33C.GL_BLEND_DST_ALPHA); }
    static boolean depthTest() { return GL33C.glIsEnabled(GL33C.GL_DEPTH_TEST); }
    static boolean depthMask() { return GL33C.glGetBoolean(GL33C.GL_DEPTH_WRITEMASK); }
    static boolean cull() { return GL33C.glIsEnabled(GL33C.GL_CULL_FACE); }
    static boolean scissor() { return GL33C.glIsEnabled(GL33C.GL_SCISSOR_TEST); }
}
