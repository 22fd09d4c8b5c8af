// Stand-in for the game's resource id: namespace and path.
package net.minecraft.resources;

/**
 * No character check, unlike the game.
 */
public record ResourceLocation(String namespace, String path) {
    @Override
    public String toString() {
        return namespace + ":" + path;
    }
}
