#version 330 core

uniform sampler2D uTex0, uTex1, uTex2, uTex3, uTex4, uTex5, uTex6, uTex7;

in vec2 vUv;
in vec4 vColor;
flat in uvec2 vTexture;

out vec4 fragColor;

vec4 texel(uint slot) {
    switch (slot) {
        case 0u: return texture(uTex0, vUv);
        case 1u: return texture(uTex1, vUv);
        case 2u: return texture(uTex2, vUv);
        case 3u: return texture(uTex3, vUv);
        case 4u: return texture(uTex4, vUv);
        case 5u: return texture(uTex5, vUv);
        case 6u: return texture(uTex6, vUv);
        default: return texture(uTex7, vUv);
    }
}

void main() {
    if (vTexture.y == 0u) {
        fragColor = vColor;
    } else if (vTexture.y == 2u) {
        fragColor = vec4(vColor.rgb, vColor.a * texel(vTexture.x).r);
    } else {
        fragColor = vColor * texel(vTexture.x);
    }
}
