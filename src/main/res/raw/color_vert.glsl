// Plain quad: positions only.
uniform mat4 modelViewProjectionMatrix;
attribute vec4 position;

void main() {
    gl_Position = modelViewProjectionMatrix * position;
}
