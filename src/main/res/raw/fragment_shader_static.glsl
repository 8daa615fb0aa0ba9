precision mediump float;
varying vec2 vTexCoord;
uniform sampler2D rgbaTexture;

vec3 getColor(vec2 coord) {
    return texture2D(rgbaTexture, coord).rgb;
}
