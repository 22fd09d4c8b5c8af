// Stand-in for the game's text style: the id of the default font.
package net.minecraft.network.chat;

import net.minecraft.resources.ResourceLocation;

public class Style {
    public static final ResourceLocation DEFAULT_FONT = new ResourceLocation("minecraft", "default");
}
