package com.wf.gemrender;

import com.wf.gemrender.ui.CanvasFont;

import net.minecraft.client.Minecraft;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** The mod's entry point. */
public final class GemRender {
    public static final Logger LOGGER = LoggerFactory.getLogger("gemrender");

    private GemRender() {}

    /** The start, called once by the game at client start-up. */
    public static void init() {
        // The canvas font is invalidated on every resource reload.
        Minecraft.getInstance().getResourceManager().registerReloadListener(CanvasFont::invalidate);
    }
}
