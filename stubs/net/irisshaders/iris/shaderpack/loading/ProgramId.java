// Stand-in for the shader-pack loader's program ids: the pack file each reads and the program it
// falls back to when the pack lacks that file.
package net.irisshaders.iris.shaderpack.loading;

public enum ProgramId {
    Entities("gbuffers_entities", null),
    EntitiesTrans("gbuffers_entities_translucent", Entities),
    Hand("gbuffers_hand", Entities),
    Shadow("shadow", null),
    ShadowEntities("shadow_entities", Shadow);

    public final String sourceName;
    public final ProgramId fallback;

    ProgramId(String sourceName, ProgramId fallback) {
        this.sourceName = sourceName;
        this.fallback = fallback;
    }
}
