// Morphs: one position delta a vertex, its targets already weighted together, in a buffer texture.
uniform samplerBuffer _gemrender_morphs;

vec3 _gr_morph(int vertex) {
    return texelFetch(_gemrender_morphs, vertex).xyz;
}
