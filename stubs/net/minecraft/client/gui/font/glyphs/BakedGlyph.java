// Stand-in for the game's baked glyph: atlas coordinates, quad edges and the render type. The game
// applies the mod's BakedGlyphAccessor mixin to it; this stand-in implements it.
package net.minecraft.client.gui.font.glyphs;

import com.wf.gemrender.mixin.ui.BakedGlyphAccessor;

import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.RenderType;

public class BakedGlyph implements BakedGlyphAccessor {
    private final RenderType type;
    private final float u0, u1, v0, v1, left, right, up, down;

    public BakedGlyph(RenderType type, float u0, float u1, float v0, float v1, float left, float right, float up, float down) {
        this.type = type;
        this.u0 = u0;
        this.u1 = u1;
        this.v0 = v0;
        this.v1 = v1;
        this.left = left;
        this.right = right;
        this.up = up;
        this.down = down;
    }

    public RenderType renderType(Font.DisplayMode mode) {
        // The mode is ignored here; the game picks a different type per display mode.
        return type;
    }

    @Override public float gemrender$u0() { return u0; }
    @Override public float gemrender$u1() { return u1; }
    @Override public float gemrender$v0() { return v0; }
    @Override public float gemrender$v1() { return v1; }
    @Override public float gemrender$left() { return left; }
    @Override public float gemrender$right() { return right; }
    @Override public float gemrender$up() { return up; }
    @Override public float gemrender$down() { return down; }
}
