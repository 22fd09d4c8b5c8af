#version 330 core

layout(location = 0) in vec2 aPosition;
layout(location = 1) in vec2 aUv;
layout(location = 2) in vec4 aColor;
// x: texture slot (uTex0..uTex7), y: mode (0 colour, 1 texture, 2 texture red channel as coverage)
layout(location = 4) in uvec2 aTexture;

uniform mat4 uMatrix;

out vec2 vUv;
out vec4 vColor;
flat out uvec2 vTexture;

void main() {
    gl_Position = uMatrix * vec4(aPosition, 0.0, 1.0);
    vUv = aUv;
    vColor = aColor;
    vTexture = aTexture;
}
