// NV21: luminance plane plus an interleaved V/U plane (uploaded as luminance-alpha, V in r,
// U in a), converted with the BT.601 full range matrix.
precision mediump float;
uniform sampler2D sYTexture;
uniform sampler2D sUVTexture;
varying vec2 vTextureCoord;

void main() {
    float y = texture2D(sYTexture, vTextureCoord).r;
    vec4 vu = texture2D(sUVTexture, vTextureCoord);
    float v = vu.r - 0.5;
    float u = vu.a - 0.5;
    gl_FragColor = vec4(y + 1.402 * v, y - 0.344 * u - 0.714 * v, y + 1.772 * u, 1.0);
}
