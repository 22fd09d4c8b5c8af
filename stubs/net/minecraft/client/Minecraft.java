// Stand-in for the game's client class of this name: opens the hidden window and holds what the mod reads.
package net.minecraft.client;

import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.systems.RenderSystem;

import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.server.packs.resources.ResourceManager;

public class Minecraft {
    private static Minecraft instance;

    public final GameRenderer gameRenderer = new GameRenderer();
    public final Options options = new Options();
    public final Font font;
    private final Window window;
    private final ResourceManager resourceManager = new ResourceManager();

    /** Opens a hidden window of this size with a GL 3.3+ core context current on this thread. */
    public Minecraft(int width, int height) {
        window = new Window(width, height);
        RenderSystem.initRenderThread();
        font = new Font();
        instance = this;
    }

    public static Minecraft getInstance() {
        return instance;
    }

    public Window getWindow() {
        return window;
    }

    public ResourceManager getResourceManager() {
        return resourceManager;
    }
}
