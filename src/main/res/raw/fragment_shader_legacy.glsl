precision mediump float;
varying vec2 vTexCoord;
uniform sampler2D yTexture;
uniform sampler2D uTexture;
uniform sampler2D vTexture;

// The camera's NV21 planes, one byte per texel in the alpha channel, turned into RGB.
vec3 getColor(vec2 coord) {
    float y = texture2D(yTexture, coord).a;
    float u = texture2D(uTexture, coord).a - 0.5;
    float v = texture2D(vTexture, coord).a - 0.5;
    return clamp(vec3(y + 1.402 * v, y - 0.344 * u - 0.714 * v, y + 1.772 * u), 0.0, 1.0);
}
