// Stand-in for the game's font set: rasterises each glyph on first use (java.awt) into one
// 512x512 atlas texture of 16x16 cells, white with the coverage in alpha.
package net.minecraft.client.gui.font;

import com.mojang.blaze3d.font.GlyphInfo;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.gui.font.glyphs.BakedGlyph;
import net.minecraft.client.gui.font.glyphs.EmptyGlyph;
import net.minecraft.client.renderer.RenderType;

import org.lwjgl.opengl.GL33C;

public class FontSet {
    private static final int CELL = 16, SIZE = 512;
    private final java.awt.Font font = new java.awt.Font(java.awt.Font.SANS_SERIF, java.awt.Font.PLAIN, 12);
    private final FontMetrics metrics;
    private final Map<Integer, BakedGlyph> glyphs = new HashMap<>();
    private final int texture = GL33C.glGenTextures();
    private final RenderType type = new RenderType("text", texture);
    private int cells;

    public FontSet() {
        int previous = GL33C.glGetInteger(GL33C.GL_TEXTURE_BINDING_2D);
        GL33C.glBindTexture(GL33C.GL_TEXTURE_2D, texture);
        GL33C.glTexImage2D(GL33C.GL_TEXTURE_2D, 0, GL33C.GL_RGBA8, SIZE, SIZE, 0, GL33C.GL_RGBA, GL33C.GL_UNSIGNED_BYTE, 0L);
        GL33C.glTexParameteri(GL33C.GL_TEXTURE_2D, GL33C.GL_TEXTURE_MIN_FILTER, GL33C.GL_NEAREST);
        GL33C.glTexParameteri(GL33C.GL_TEXTURE_2D, GL33C.GL_TEXTURE_MAG_FILTER, GL33C.GL_NEAREST);
        GL33C.glBindTexture(GL33C.GL_TEXTURE_2D, previous);
        metrics = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics().getFontMetrics(font);
    }

    /**
     * filterFishyGlyphs is ignored; the game's font set keeps a separate filtered glyph cache for
     * it.
     */
    public GlyphInfo getGlyphInfo(int codepoint, boolean filterFishyGlyphs) {
        return new GlyphInfo(metrics.charWidth(codepoint));
    }

    public BakedGlyph getGlyph(int codepoint) {
        return glyphs.computeIfAbsent(codepoint, this::bake);
    }

    private BakedGlyph bake(int codepoint) {
        if (Character.isWhitespace(codepoint)) return new EmptyGlyph();
        var image = new BufferedImage(CELL, CELL, BufferedImage.TYPE_INT_ARGB);
        var graphics = image.createGraphics();
        graphics.setFont(font);
        graphics.setColor(Color.WHITE);
        graphics.drawString(new String(Character.toChars(codepoint)), 0, metrics.getAscent());
        graphics.dispose();
        // 32 cells fit in a row, 1024 in all; glyph 1025 gets y 512, past the texture, since no
        // second atlas is made as the game's font set would.
        int x = cells % (SIZE / CELL) * CELL, y = cells / (SIZE / CELL) * CELL;
        cells++;
        int previous = GL33C.glGetInteger(GL33C.GL_TEXTURE_BINDING_2D);
        GL33C.glBindTexture(GL33C.GL_TEXTURE_2D, texture);
        // ARGB ints are BGRA bytes in little-endian order, which the reversed packed type reads as they are.
        GL33C.glTexSubImage2D(GL33C.GL_TEXTURE_2D, 0, x, y, CELL, CELL, GL33C.GL_BGRA, GL33C.GL_UNSIGNED_INT_8_8_8_8_REV,
                ((DataBufferInt) image.getRaster().getDataBuffer()).getData());
        GL33C.glBindTexture(GL33C.GL_TEXTURE_2D, previous);
        return new BakedGlyph(type, (float) x / SIZE, (float) (x + CELL) / SIZE, (float) y / SIZE, (float) (y + CELL) / SIZE,
                0, CELL, 0, CELL);
    }
}
