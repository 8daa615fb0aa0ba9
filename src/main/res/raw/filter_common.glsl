// Slider values arrive as 0.01..1.0; 0.5 leaves the picture as it is.
uniform float uBrightness;
uniform float uContrast;
uniform float uContours;
uniform vec2 uTexelSize;

float luminance(vec2 coord) {
    return dot(getColor(coord), vec3(0.299, 0.587, 0.114));
}

// Luminance after brightness and contrast.
float tone(vec2 coord) {
    return clamp((luminance(coord) - 0.5) * uContrast * 2.0 + uBrightness, 0.0, 1.0);
}

// Sobel edge strength, scaled by the contours value.
float contour(vec2 coord) {
    vec2 dx = vec2(uTexelSize.x, 0.0);
    vec2 dy = vec2(0.0, uTexelSize.y);
    float tl = luminance(coord - dx - dy), t = luminance(coord - dy), tr = luminance(coord + dx - dy);
    float l = luminance(coord - dx), r = luminance(coord + dx);
    float bl = luminance(coord - dx + dy), b = luminance(coord + dy), br = luminance(coord + dx + dy);
    float gx = (tr + 2.0 * r + br) - (tl + 2.0 * l + bl);
    float gy = (bl + 2.0 * b + br) - (tl + 2.0 * t + tr);
    return clamp(length(vec2(gx, gy)) * uContours * 4.0, 0.0, 1.0);
}
