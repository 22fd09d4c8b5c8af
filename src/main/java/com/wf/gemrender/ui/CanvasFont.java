package com.wf.gemrender.ui;

import com.mojang.blaze3d.font.GlyphInfo;
import com.mojang.blaze3d.systems.RenderSystem;
import com.wf.gemrender.mixin.ui.BakedGlyphAccessor;
import com.wf.gemrender.mixin.ui.FontAccessor;

import java.util.Arrays;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.font.FontSet;
import net.minecraft.client.gui.font.glyphs.BakedGlyph;
import net.minecraft.client.gui.font.glyphs.EmptyGlyph;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.ResourceLocation;

/**
 * Glyph metadata for canvas text: texture id + UV + metrics per codepoint,
 * plus the font data's {@code version}.
 *
 * <p>A glyph's texture is found through the RenderType its baked glyph draws
 * with, resolved once per RenderType via {@code setupRenderState} + the bound
 * shader texture. Lookup for codepoints below 0x10000 is two array indexes
 * (codepoint page x slot); {@code version} bumps whenever the underlying data
 * changed, so a caller can cache glyph streams and rebuild them only on bump.
 */
public final class CanvasFont {

    /** Bit OR'd into {@link Glyph#texture} for the intensity render type,
     *  so binding code can mask it off. */
    static final int INTENSITY_FLAG = 0x8000_0000;

    /** Process-wide generation; bumping it makes every CanvasFont rebuild on
     *  its next {@link #refresh()}. */
    private static int generation;

    /** Invalidates all cached glyph data. */
    public static void invalidate() { generation++; }

    /**
     * The value -1 never equals generation, which starts at 0, so the first refresh() always
     * builds.
     */
    private int seenGeneration = -1; // generation this state last matched; -1 forces first build
    int version;                     // bumps when generation, FontSet or fishy filter change
    private FontSet cachedSet;
    private boolean cachedFishy;

    /** Glyph[codepoint >>> 8][codepoint & 0xff]: O(1) array indexes instead
     *  of a hash lookup per glyph. Invalidated wholesale whenever
     *  the FontSet instance or the fishy-filter setting changes. */
    private final Glyph[][] glyphs = new Glyph[256][];

    /** RenderType -> resolved GL texture id (with the intensity flag),
     *  found via setupRenderState. */
    private RenderType[] types = new RenderType[4];
    private int[] ids = new int[4];
    private int count;

    CanvasFont() {}

    Font font() { return Minecraft.getInstance().font; }

    FontSet fontSet() { return fontSet(Style.DEFAULT_FONT); }

    FontSet fontSet(ResourceLocation id) { return ((FontAccessor) font()).gemrender$fontSet(id); }

    boolean filterFishy() { return ((FontAccessor) font()).gemrender$filterFishyGlyphs(); }

    /**
     * Picks up a generation bump, a new default FontSet or a changed
     * fishy-filter setting and drops the caches if any of them changed.
     */
    void refresh() {
        FontSet set = fontSet();
        boolean fishy = filterFishy();
        // Sets and filter flags are compared by identity and value. Any mismatch discards every
        // cached page and every resolved texture id together.
        if (seenGeneration != generation || set != cachedSet || fishy != cachedFishy) {
            seenGeneration = generation;
            version++;
            cachedSet = set;
            cachedFishy = fishy;
            // Only the 256 page references are cleared. The pages are rebuilt lazily by glyph().
            Arrays.fill(glyphs, null);
            // Forget resolved RenderTypes too.
            Arrays.fill(types, 0, count, null);
            count = 0;
        }
    }

    /**
     * A resolved glyph: {@code empty} glyphs carry metrics only; otherwise
     * {@link #texture} and the UV/edge fields describe its quad.
     */
    static final class Glyph {
        boolean empty;
        float advance, advanceBold, boldOffset, shadowOffset;
        float u0, u1, v0, v1, left, right, up, down;
        int texture; // GL id | intensity flag
    }

    /** Reused for lookups that bypass the cache. */
    private final Glyph scratch = new Glyph();

    Glyph glyph(FontSet set, boolean fishy, int cp) {
        // Only glyphs for the cached set and filter, below 0x10000, are cached. Because of that
        // limit, cp >>> 8 always indexes one of the 256 pages.
        if (set == cachedSet && fishy == cachedFishy && cp < 0x10000) {
            Glyph[] page = glyphs[cp >>> 8];
            if (page == null) glyphs[cp >>> 8] = page = new Glyph[256];
            Glyph g = page[cp & 0xFF];
            if (g == null) page[cp & 0xFF] = g = fill(new Glyph(), set, fishy, cp);
            return g;
        }
        // Uncached lookups share one scratch Glyph. The result is overwritten by the next uncached
        // call, so it must be read before that call.
        return fill(scratch, set, fishy, cp);
    }

    private Glyph fill(Glyph g, FontSet set, boolean fishy, int cp) {
        GlyphInfo info = set.getGlyphInfo(cp, fishy);
        BakedGlyph baked = set.getGlyph(cp);
        g.advance = info.getAdvance(false);
        g.advanceBold = info.getAdvance(true);
        g.boldOffset = info.getBoldOffset();
        g.shadowOffset = info.getShadowOffset();
        // Empty glyphs keep stale UV, edge and texture fields from earlier uses. Callers must
        // check empty before reading them.
        g.empty = baked instanceof EmptyGlyph;
        if (!g.empty) {
            BakedGlyphAccessor a = (BakedGlyphAccessor) baked;
            g.u0 = a.gemrender$u0();
            g.u1 = a.gemrender$u1();
            g.v0 = a.gemrender$v0();
            g.v1 = a.gemrender$v1();
            g.left = a.gemrender$left();
            g.right = a.gemrender$right();
            g.up = a.gemrender$up();
            g.down = a.gemrender$down();
            g.texture = texture(baked);
        }
        return g;
    }

    private int texture(BakedGlyph baked) {
        // Texture ids are cached per RenderType instance, so glyphs on the same atlas resolve the
        // type only once.
        RenderType type = baked.renderType(Font.DisplayMode.NORMAL);
        for (int i = 0; i < count; i++) {
            if (types[i] == type) return ids[i];
        }
        // The texture id can only be read by applying the render state and reading shader texture
        // unit 0. The state is cleared right afterwards so it is not left behind.
        type.setupRenderState();
        int id = RenderSystem.getShaderTexture(0);
        type.clearRenderState();
        // The intensity variant is recognised by its RenderType name. The flag sets the top bit,
        // so binding code must mask it off before using the value as a GL id.
        if ("text_intensity".equals(type.toString())) id |= INTENSITY_FLAG;
        // The parallel arrays double together, so types[i] and ids[i] always stay paired.
        if (count == types.length) {
            types = Arrays.copyOf(types, count * 2);
            ids = Arrays.copyOf(ids, count * 2);
        }
        types[count] = type;
        ids[count++] = id;
        return id;
    }
}
