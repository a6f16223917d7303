// Strokes of curves and arrows: triangles in the unit square of the view.
uniform mat4 modelViewProjectionMatrix;
uniform mat4 transformationMatrix;
attribute vec4 a_Position;

void main() {
    gl_Position = modelViewProjectionMatrix * transformationMatrix * a_Position;
}
