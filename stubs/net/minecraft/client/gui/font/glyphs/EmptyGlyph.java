// Stand-in for the game's glyph with nothing to draw (a space).
package net.minecraft.client.gui.font.glyphs;

public class EmptyGlyph extends BakedGlyph {
    public EmptyGlyph() {
        super(null, 0, 0, 0, 0, 0, 0, 0, 0);
    }
}
