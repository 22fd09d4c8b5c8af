package com.wf.gemrender.mixin.ui;

import net.minecraft.client.gui.font.FontSet;
import net.minecraft.resources.ResourceLocation;

/** Applied to the game's font: its font sets and its fishy-glyph filter. */
public interface FontAccessor {
    FontSet gemrender$fontSet(ResourceLocation id);

    /**
     * Whether fishy glyphs are filtered; Canvas.text passes this to each glyph lookup.
     */
    boolean gemrender$filterFishyGlyphs();
}
