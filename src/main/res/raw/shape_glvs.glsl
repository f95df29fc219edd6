// Unit quad (-1..1) with one colour per vertex; the fragment shader cuts the shape out of it.
uniform mat4 uMVPMatrix;
attribute vec4 aPosition;
attribute vec4 aColor;
varying vec4 vColor;
varying vec2 vPosition;

void main() {
    gl_Position = uMVPMatrix * aPosition;
    vColor = aColor;
    vPosition = aPosition.xy;
}
