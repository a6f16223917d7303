// An I420 frame, video range BT.601, to RGB.
precision mediump float;
uniform sampler2D s_sharingY;
uniform sampler2D s_sharingU;
uniform sampler2D s_sharingV;
varying vec2 v_sharingY;
varying vec2 v_sharingU;
varying vec2 v_sharingV;

void main() {
    float y = 1.164 * (texture2D(s_sharingY, v_sharingY).r - 0.0625);
    float u = texture2D(s_sharingU, v_sharingU).r - 0.5;
    float v = texture2D(s_sharingV, v_sharingV).r - 0.5;
    gl_FragColor = vec4(y + 1.596 * v, y - 0.391 * u - 0.813 * v, y + 2.018 * u, 1.0);
}
