// Charcoal: dark, hard shading with heavy strokes.
void main() {
    float shade = smoothstep(0.2, 0.8, tone(vTexCoord));
    gl_FragColor = vec4(vec3(shade * (1.0 - contour(vTexCoord))), 1.0);
}
