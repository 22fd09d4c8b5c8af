// Order-independent transparency of guest copies (see GuestOit): a fragment's bin within its
// pixel's transparent depth range, four bins to a coefficient set.
uniform sampler2D _gr_oitDepthRange;

int _gr_oitBin(int bins) {
    vec2 range = texelFetch(_gr_oitDepthRange, ivec2(gl_FragCoord.xy), 0).xy;
    float near = -range.x;
    float at = range.y > near ? (gl_FragCoord.z - near) / (range.y - near) : 0.0;
    return clamp(int(at * float(bins)), 0, bins - 1);
}

// The fragment's absorbance, in its bin's channel when the bin is in this set.
vec4 _gr_oitAbsorbance(float alpha, int set, int bins) {
    vec4 slot = vec4(equal(ivec4(0, 1, 2, 3), ivec4(_gr_oitBin(bins) - 4 * set)));
    return slot * -log(1.0 - min(alpha, 0.999));
}

// The absorbance of this set's bins in front of the fragment.
float _gr_oitBefore(sampler2D coefficients, int set, int bins) {
    vec4 before = vec4(lessThan(ivec4(0, 1, 2, 3), ivec4(_gr_oitBin(bins) - 4 * set)));
    return dot(texelFetch(coefficients, ivec2(gl_FragCoord.xy), 0), before);
}
