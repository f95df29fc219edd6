// Bends a strip into an arc: x (-1..1) runs along the arc from uAngles.x over a sweep of
// uAngles.y degrees, y (-1..1) runs across it from radius uRadii.x to uRadii.y.
uniform mat4 uMVPMatrix;
uniform vec2 uAngles;
uniform vec2 uRadii;
attribute vec4 aPosition;
attribute vec4 aColor;
varying vec4 vColor;
varying float vAlong;

void main() {
    vAlong = (aPosition.x + 1.0) * 0.5;
    float angle = radians(uAngles.x + uAngles.y * vAlong);
    float radius = mix(uRadii.x, uRadii.y, (aPosition.y + 1.0) * 0.5);
    gl_Position = uMVPMatrix * vec4(cos(angle) * radius, sin(angle) * radius, aPosition.z, 1.0);
    vColor = aColor;
}
