// Stand-in for the game's buffer uploader: it caches no buffer here, so there is nothing to forget.
package com.mojang.blaze3d.vertex;

public final class BufferUploader {
    private BufferUploader() {}

    public static void invalidate() {
    }
}
