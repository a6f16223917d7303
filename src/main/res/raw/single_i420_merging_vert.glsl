// An I420 frame on the screen quad: one coordinate set per plane.
uniform mat4 modelViewProjectionMatrix;
uniform mat4 u_mergingTextureYMatrix;
uniform mat4 u_mergingTextureUMatrix;
uniform mat4 u_mergingTextureVMatrix;
attribute vec4 position;
attribute vec2 a_mergingYCoordinate;
attribute vec2 a_mergingUCoordinate;
attribute vec2 a_mergingVCoordinate;
varying vec2 v_mergingY;
varying vec2 v_mergingU;
varying vec2 v_mergingV;

void main() {
    gl_Position = modelViewProjectionMatrix * position;
    v_mergingY = (u_mergingTextureYMatrix * vec4(a_mergingYCoordinate, 0.0, 1.0)).xy;
    v_mergingU = (u_mergingTextureUMatrix * vec4(a_mergingUCoordinate, 0.0, 1.0)).xy;
    v_mergingV = (u_mergingTextureVMatrix * vec4(a_mergingVCoordinate, 0.0, 1.0)).xy;
}
