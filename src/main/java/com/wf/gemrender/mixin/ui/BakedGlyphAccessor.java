package com.wf.gemrender.mixin.ui;

/** Applied to the game's baked glyph: its atlas coordinates and quad edges. */
public interface BakedGlyphAccessor {
    float gemrender$u0();

    float gemrender$u1();

    float gemrender$v0();

    float gemrender$v1();

    /**
     * Edge offsets in pixels from the pen position, as Canvas.text adds them.
     */
    float gemrender$left();

    float gemrender$right();

    float gemrender$up();

    float gemrender$down();
}
