// A round pin head in the pin colour with a white rim; the corners of the quad stay clear.
precision mediump float;
uniform vec3 u_Color;
varying vec2 v_TexCoordinate;

void main() {
    float d = distance(v_TexCoordinate, vec2(0.5, 0.5));
    if (d > 0.5) {
        discard;
    }
    vec3 color = d > 0.4 ? vec3(1.0, 1.0, 1.0) : u_Color;
    gl_FragColor = vec4(color, 1.0);
}
