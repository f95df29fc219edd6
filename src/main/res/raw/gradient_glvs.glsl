// Unit quad whose alpha rises from 0 at x = -1 to 1 at x = 1; rotate the quad for other
// directions.
uniform mat4 uMVPMatrix;
attribute vec4 aPosition;
varying float vRamp;

void main() {
    gl_Position = uMVPMatrix * aPosition;
    vRamp = (aPosition.x + 1.0) * 0.5;
}
