// Camera preview of 360 content: texture coordinates may leave 0..1 and wrap in the fragment
// shader, so the transform is applied there.
uniform mat4 uMVPMatrix;
attribute vec4 aPosition;
attribute vec4 aTextureCoord;
varying vec2 vTextureCoord;

void main() {
    gl_Position = uMVPMatrix * aPosition;
    vTextureCoord = aTextureCoord.xy;
}
