// Knowledge overlay images: a textured plane placed by its pose, at its depth.
uniform mat4 modelViewProjectionMatrix;
uniform mat4 modelMatrix;
uniform float z_index;
attribute vec4 position;
attribute vec2 a_textureCoordinate;
varying vec2 v_textureCoordinate;

void main() {
    vec4 placed = modelMatrix * position;
    placed.z = z_index;
    gl_Position = modelViewProjectionMatrix * placed;
    v_textureCoordinate = a_textureCoordinate;
}
