attribute vec4 aPosition;
attribute vec2 aTexCoord;
uniform float uFlipV;
varying vec2 vTexCoord;

void main() {
    gl_Position = aPosition;
    vTexCoord = vec2(aTexCoord.x, mix(aTexCoord.y, 1.0 - aTexCoord.y, uFlipV));
}
