/*
 * Builds resource locations from a namespace and a path.
 */
package com.wf.gemrender;

import net.minecraft.resources.ResourceLocation;

/** Resource ids. */
public final class Ids {
    private Ids() {}

    public static ResourceLocation of(String namespace, String path) {
        return new ResourceLocation(namespace, path);
    }
}
