// Premultiplied bitmap (GL_ONE blending).
// uMask 1: the bitmap's alpha is filled with uColorBg.
// uColorChange.a > 0: the bitmap is recoloured to uColorChange.rgb.
// uColorBg.a > 0: uColorBg shows through the transparent parts of the bitmap.
precision mediump float;
uniform sampler2D sTexture;
uniform float uOpacity;
uniform float uMask;
uniform vec4 uColorChange;
uniform vec4 uColorBg;
varying vec2 vTextureCoord;

void main() {
    vec4 color = texture2D(sTexture, vTextureCoord);
    if (uMask > 0.5) {
        color = vec4(uColorBg.rgb, 1.0) * uColorBg.a * color.a;
    } else {
        if (uColorChange.a > 0.0) {
            color = vec4(uColorChange.rgb * color.a, color.a);
        }
        color = color + vec4(uColorBg.rgb * uColorBg.a, uColorBg.a) * (1.0 - color.a);
    }
    gl_FragColor = color * uOpacity;
}
