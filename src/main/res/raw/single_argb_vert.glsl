// One RGBA texture on the screen quad.
uniform mat4 modelViewProjectionMatrix;
uniform mat4 u_sharingTextureMatrix;
attribute vec4 position;
attribute vec2 a_sharingRGBACoordinate;
varying vec2 v_sharingCoordinate;

void main() {
    gl_Position = modelViewProjectionMatrix * position;
    v_sharingCoordinate = (u_sharingTextureMatrix * vec4(a_sharingRGBACoordinate, 0.0, 1.0)).xy;
}
