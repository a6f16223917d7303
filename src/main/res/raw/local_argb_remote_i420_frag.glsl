// A bitmap frame (bytes A, R, G, B) with the merged I420 video over it.
precision mediump float;
uniform sampler2D s_sharingRGBA;
varying vec2 v_sharingCoordinate;
uniform sampler2D s_mergingY;
uniform sampler2D s_mergingU;
uniform sampler2D s_mergingV;
uniform vec4 u_MergeSourceTextureRect;
uniform int u_Blending;
varying vec2 v_mergingY;
varying vec2 v_mergingU;
varying vec2 v_mergingV;

vec3 yuvToRgb(float y, float u, float v) {
    y = 1.164 * (y - 0.0625);
    u = u - 0.5;
    v = v - 0.5;
    return vec3(y + 1.596 * v, y - 0.391 * u - 0.813 * v, y + 2.018 * u);
}

// How much of the merged video covers the shared frame: 0 outside its crop; inside, effect 1
// keys out a light background, effect 2 a dark one, and any other effect blends half and half.
float mergeAlpha(vec3 merged) {
    vec2 c = v_mergingY;
    float inside = step(0.0, c.x) * step(c.x, u_MergeSourceTextureRect.z - u_MergeSourceTextureRect.x)
            * step(0.0, c.y) * step(c.y, u_MergeSourceTextureRect.w - u_MergeSourceTextureRect.y);
    float luma = dot(merged, vec3(0.299, 0.587, 0.114));
    float alpha = 0.5;
    if (u_Blending == 1) {
        alpha = 1.0 - smoothstep(0.7, 0.9, luma);
    } else if (u_Blending == 2) {
        alpha = smoothstep(0.1, 0.3, luma);
    }
    return alpha * inside;
}

vec3 mergedColor() {
    return yuvToRgb(texture2D(s_mergingY, v_mergingY).r, texture2D(s_mergingU, v_mergingU).r,
            texture2D(s_mergingV, v_mergingV).r);
}

void main() {
    vec4 argb = texture2D(s_sharingRGBA, v_sharingCoordinate);
    vec3 shared = vec3(argb.g, argb.b, argb.a);
    vec3 merged = mergedColor();
    gl_FragColor = vec4(mix(shared, merged, mergeAlpha(merged)), 1.0);
}
