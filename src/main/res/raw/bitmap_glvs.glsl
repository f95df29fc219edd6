// Textured quad; x, y, z followed by u, v per vertex. vPosition is the quad position (-1..1).
uniform mat4 uMVPMatrix;
attribute vec4 aPosition;
attribute vec4 aTextureCoord;
varying vec2 vTextureCoord;
varying vec2 vPosition;

void main() {
    gl_Position = uMVPMatrix * aPosition;
    vTextureCoord = aTextureCoord.xy;
    vPosition = aPosition.xy;
}
