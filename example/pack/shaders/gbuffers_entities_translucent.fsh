#version 330 core

uniform sampler2D gtexture;

in vec4 tint;
in vec2 uv;

/* DRAWBUFFERS:0 */
// Opts in to order-independent transparency of guest copies, with one coefficient set.
const int gemrenderOitSets = 1;
layout(location = 0) out vec4 color0;

void main() {
    color0 = texture(gtexture, uv) * tint;
}
