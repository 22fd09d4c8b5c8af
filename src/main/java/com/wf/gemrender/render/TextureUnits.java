package com.wf.gemrender.render;

/** Texture units the mod binds its own data on: clear of the game's 0-2 and of the OIT units from 24. */
public final class TextureUnits {
    /** Bone matrices of a guest mesh (a buffer texture). */
    public static final int BONES = 3;
    /** Morph deltas of a guest mesh (a buffer texture). */
    public static final int MORPHS = 4;

    private TextureUnits() {}
}
