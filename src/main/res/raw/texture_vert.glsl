// Push pins: a quad around the pin's point, with coordinates across the quad.
uniform mat4 modelViewProjectionMatrix;
uniform mat4 transformationMatrix;
attribute vec4 a_Position;
attribute vec2 a_TexCoordinate;
varying vec2 v_TexCoordinate;

void main() {
    gl_Position = modelViewProjectionMatrix * transformationMatrix * a_Position;
    v_TexCoordinate = a_TexCoordinate;
}
