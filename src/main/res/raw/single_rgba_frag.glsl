// A composed frame from the frame buffer, already in RGBA order.
precision mediump float;
uniform sampler2D s_sharingRGBA;
varying vec2 v_sharingCoordinate;

void main() {
    gl_FragColor = vec4(texture2D(s_sharingRGBA, v_sharingCoordinate).rgb, 1.0);
}
