// Unit quad whose alpha runs from uGradient.x at y = -1 to uGradient.y at y = 1.
uniform mat4 uMVPMatrix;
uniform vec2 uGradient;
attribute vec4 aPosition;
varying float vAlpha;

void main() {
    gl_Position = uMVPMatrix * aPosition;
    vAlpha = mix(uGradient.x, uGradient.y, (aPosition.y + 1.0) * 0.5);
}
