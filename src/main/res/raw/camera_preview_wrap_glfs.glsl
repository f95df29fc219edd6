#extension GL_OES_EGL_image_external : require
// Wraps the horizontal texture coordinate around, then applies the SurfaceTexture transform.
precision mediump float;
uniform samplerExternalOES sTexture;
uniform mat4 uSTMatrix;
uniform float uAlpha;
varying vec2 vTextureCoord;

void main() {
    vec2 coord = vec2(fract(vTextureCoord.x), clamp(vTextureCoord.y, 0.0, 1.0));
    vec2 st = (uSTMatrix * vec4(coord, 0.0, 1.0)).xy;
    gl_FragColor = vec4(texture2D(sTexture, st).rgb, 1.0) * uAlpha;
}
