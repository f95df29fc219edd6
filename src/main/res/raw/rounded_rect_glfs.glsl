// Rounded rectangle: uSize holds the half extents of the inner rectangle; the corners are
// ellipse quarters of radii (1 - uSize).
precision mediump float;
uniform float uOpacity;
uniform vec2 uSize;
varying vec4 vColor;
varying vec2 vPosition;

void main() {
    vec2 radius = max(vec2(1.0) - uSize, vec2(0.0001));
    vec2 corner = max(abs(vPosition) - uSize, vec2(0.0)) / radius;
    if (length(corner) > 1.0) {
        discard;
    }
    gl_FragColor = vec4(vColor.rgb, vColor.a * uOpacity);
}
