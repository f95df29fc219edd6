// Camera preview mapped onto a sphere: the sphere has its own model-view-projection.
uniform mat4 uMVPMatrix;
uniform mat4 uSphereMVPMatrix;
uniform mat4 uSTMatrix;
attribute vec4 aPosition;
attribute vec4 aTextureCoord;
varying vec2 vTextureCoord;

void main() {
    gl_Position = uMVPMatrix * uSphereMVPMatrix * aPosition;
    vTextureCoord = (uSTMatrix * aTextureCoord).xy;
}
