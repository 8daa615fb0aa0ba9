// Coloured pencil: the picture's colours washed out on paper, outlined in grey.
void main() {
    vec3 paper = mix(getColor(vTexCoord), vec3(1.0), 0.4) * (0.5 + tone(vTexCoord));
    gl_FragColor = vec4(clamp(paper, 0.0, 1.0) * (1.0 - 0.8 * contour(vTexCoord)), 1.0);
}
