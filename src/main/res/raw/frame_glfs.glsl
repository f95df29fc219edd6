// Straight (not premultiplied) colour, drawn with GL_SRC_ALPHA blending.
precision mediump float;
uniform float uOpacity;
varying vec4 vColor;

void main() {
    gl_FragColor = vec4(vColor.rgb, vColor.a * uOpacity);
}
