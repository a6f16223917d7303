// The merged video alone (nothing under it): the frame itself inside its crop, black outside.
precision mediump float;
uniform sampler2D s_mergingY;
uniform sampler2D s_mergingU;
uniform sampler2D s_mergingV;
uniform vec4 u_MergeSourceTextureRect;
varying vec2 v_mergingY;
varying vec2 v_mergingU;
varying vec2 v_mergingV;

void main() {
    vec2 c = v_mergingY;
    float inside = step(0.0, c.x) * step(c.x, u_MergeSourceTextureRect.z - u_MergeSourceTextureRect.x)
            * step(0.0, c.y) * step(c.y, u_MergeSourceTextureRect.w - u_MergeSourceTextureRect.y);
    float y = 1.164 * (texture2D(s_mergingY, v_mergingY).r - 0.0625);
    float u = texture2D(s_mergingU, v_mergingU).r - 0.5;
    float v = texture2D(s_mergingV, v_mergingV).r - 0.5;
    vec3 rgb = vec3(y + 1.596 * v, y - 0.391 * u - 0.813 * v, y + 2.018 * u);
    gl_FragColor = vec4(rgb * inside, 1.0);
}
