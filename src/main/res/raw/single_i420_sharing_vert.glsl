// An I420 frame on the screen quad: one coordinate set per plane.
uniform mat4 modelViewProjectionMatrix;
uniform mat4 u_sharingTextureYMatrix;
uniform mat4 u_sharingTextureUMatrix;
uniform mat4 u_sharingTextureVMatrix;
attribute vec4 position;
attribute vec2 a_sharingYCoordinate;
attribute vec2 a_sharingUCoordinate;
attribute vec2 a_sharingVCoordinate;
varying vec2 v_sharingY;
varying vec2 v_sharingU;
varying vec2 v_sharingV;

void main() {
    gl_Position = modelViewProjectionMatrix * position;
    v_sharingY = (u_sharingTextureYMatrix * vec4(a_sharingYCoordinate, 0.0, 1.0)).xy;
    v_sharingU = (u_sharingTextureUMatrix * vec4(a_sharingUCoordinate, 0.0, 1.0)).xy;
    v_sharingV = (u_sharingTextureVMatrix * vec4(a_sharingVCoordinate, 0.0, 1.0)).xy;
}
