// Linear blend skinning: the bone matrices, four texels (columns) each, in a buffer texture.
uniform samplerBuffer _gemrender_bones;

mat4 _gr_bone(uint joint) {
    int at = int(joint) * 4;
    return mat4(texelFetch(_gemrender_bones, at), texelFetch(_gemrender_bones, at + 1),
                texelFetch(_gemrender_bones, at + 2), texelFetch(_gemrender_bones, at + 3));
}

mat4 _gr_skinMatrix(uvec4 joints, vec4 weights) {
    return _gr_bone(joints.x) * weights.x + _gr_bone(joints.y) * weights.y
         + _gr_bone(joints.z) * weights.z + _gr_bone(joints.w) * weights.w;
}
