// Stand-in for the game's font: one font set for every font id. The game applies the mod's
// FontAccessor mixin to its font; this stand-in implements it.
package net.minecraft.client.gui;

import com.wf.gemrender.mixin.ui.FontAccessor;

import net.minecraft.client.gui.font.FontSet;
import net.minecraft.resources.ResourceLocation;

public class Font implements FontAccessor {
    public enum DisplayMode { NORMAL }

    private final FontSet fonts = new FontSet();
    public boolean filterFishyGlyphs;

    @Override
    public FontSet gemrender$fontSet(ResourceLocation id) {
        return fonts;
    }

    @Override
    public boolean gemrender$filterFishyGlyphs() {
        return filterFishyGlyphs;
    }
}
