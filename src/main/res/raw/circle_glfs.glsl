// Disc inscribed in the unit quad. uAngles holds the start angle and the sweep in degrees,
// counter-clockwise from +x; a sweep of 360 or more (or 0) draws the whole disc.
precision mediump float;
uniform float uOpacity;
uniform vec2 uAngles;
varying vec4 vColor;
varying vec2 vPosition;

void main() {
    if (length(vPosition) > 1.0) {
        discard;
    }
    if (uAngles.y > 0.0 && uAngles.y < 360.0) {
        float angle = mod(degrees(atan(vPosition.y, vPosition.x)) - uAngles.x, 360.0);
        if (angle > uAngles.y) {
            discard;
        }
    }
    gl_FragColor = vec4(vColor.rgb, vColor.a * uOpacity);
}
