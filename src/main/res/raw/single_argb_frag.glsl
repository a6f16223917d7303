// A bitmap frame: each pixel is stored as the bytes A, R, G, B, so the channels come in shifted.
precision mediump float;
uniform sampler2D s_sharingRGBA;
varying vec2 v_sharingCoordinate;

void main() {
    vec4 argb = texture2D(s_sharingRGBA, v_sharingCoordinate);
    gl_FragColor = vec4(argb.g, argb.b, argb.a, 1.0);
}
