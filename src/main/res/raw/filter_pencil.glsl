// Grey pencil: light shading with dark strokes along the edges.
void main() {
    float shade = 0.35 + 0.65 * tone(vTexCoord);
    gl_FragColor = vec4(vec3(shade * (1.0 - contour(vTexCoord))), 1.0);
}
