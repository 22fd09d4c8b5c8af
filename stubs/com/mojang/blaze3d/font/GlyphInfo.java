// Stand-in for the game's glyph metrics: an advance in pixels, bold drawn one pixel over.
package com.mojang.blaze3d.font;

public record GlyphInfo(float advance) {
    public float getAdvance(boolean bold) {
        return advance + (bold ? getBoldOffset() : 0.0F);
    }

    public float getBoldOffset() {
        return 1.0F;
    }

    public float getShadowOffset() {
        return 1.0F;
    }
}
