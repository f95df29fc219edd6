// Premultiplied bitmap with the effects of bitmap_glfs, clipped by uShapeChange:
// x = image aspect, y = requested aspect, z and w = corner radii, in units of the half image
// height. x or y of 0 switches the clip off.
precision mediump float;
uniform sampler2D sTexture;
uniform float uOpacity;
uniform float uMask;
uniform vec4 uColorChange;
uniform vec4 uColorBg;
uniform vec4 uShapeChange;
varying vec2 vTextureCoord;
varying vec2 vPosition;

void main() {
    if (uShapeChange.x > 0.0 && uShapeChange.y > 0.0) {
        float imageAspect = uShapeChange.x;
        float requestedAspect = uShapeChange.y;
        vec2 box = vec2(imageAspect, 1.0);
        if (requestedAspect > imageAspect) {
            box.y = imageAspect / requestedAspect;
        } else if (requestedAspect < imageAspect) {
            box.x = requestedAspect;
        }
        vec2 p = abs(vPosition) * vec2(imageAspect, 1.0);
        if (p.x > box.x || p.y > box.y) {
            discard;
        }
        vec2 radius = uShapeChange.zw;
        if (radius.x > 0.0 && radius.y > 0.0) {
            vec2 corner = max(p - (box - radius), vec2(0.0)) / radius;
            if (length(corner) > 1.0) {
                discard;
            }
        }
    }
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
