// Draws the arc up to uProgress (0..1).
precision mediump float;
uniform float uOpacity;
uniform float uProgress;
varying vec4 vColor;
varying float vAlong;

void main() {
    if (vAlong > uProgress) {
        discard;
    }
    gl_FragColor = vec4(vColor.rgb, vColor.a * uOpacity);
}
