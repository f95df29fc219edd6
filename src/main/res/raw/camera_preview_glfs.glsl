#extension GL_OES_EGL_image_external : require
// Camera preview from an external (SurfaceTexture) image, premultiplied by uAlpha.
precision mediump float;
uniform samplerExternalOES sTexture;
uniform float uAlpha;
varying vec2 vTextureCoord;

void main() {
    gl_FragColor = vec4(texture2D(sTexture, vTextureCoord).rgb, 1.0) * uAlpha;
}
