// Ink: black lines on white paper, the shadows hatched in grey.
void main() {
    float line = step(0.25, contour(vTexCoord));
    float shadow = step(tone(vTexCoord), 0.25) * 0.3;
    gl_FragColor = vec4(vec3(1.0 - max(line, shadow)), 1.0);
}
