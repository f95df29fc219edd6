precision mediump float;
uniform vec4 uColor;
uniform float uOpacity;
varying float vRamp;

void main() {
    gl_FragColor = vec4(uColor.rgb, uColor.a * vRamp * uOpacity);
}
