// Guest copies: the pack's vertex main runs on the morphed, skinned position and normal.
in vec3 Position;
in vec3 Normal;
layout(location = 14) in uvec4 _gr_joints;
layout(location = 15) in vec4 _gr_weights;

vec3 _gr_Position;
vec3 _gr_Normal;

void _gr_skin() {
    mat4 skin = _gr_skinMatrix(_gr_joints, _gr_weights);
    _gr_Position = (skin * vec4(Position + _gr_morph(gl_VertexID), 1.0)).xyz;
    _gr_Normal = normalize(mat3(skin) * Normal);
}
