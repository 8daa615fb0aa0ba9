/*
 * A plain holder; GLES20Renderer reads the three slider values on every draw and divides them by
 * 100 into shader uniforms, e.g. 50 becomes 0.5. Only those three values change. The name, shader
 * and sample image stay as constructed.
 */
package com.lorvenia.pencilcamerahd.core;

/**
 * A pencil filter: its name, its brightness, contrast and contours (1..100, the sliders' range),
 * the raw resource of its fragment shader part and its sample image for the picker.
 */
public class Filter {
	String name;
	/**
	 * The setters change the shared instance, so every FilterManager sees the new value.
	 */
	int brightness;
	int contrast;
	int contours;
	/**
	 * A raw resource that GLES20Renderer appends after filter_common when it builds its fragment
	 * shader.
	 */
	int shaderResourceId;
	int sampleImageResourceId;

	public Filter(String name, int brightness, int contrast, int contours, int shaderResourceId,
			int sampleImageResourceId) {
		this.name = name;
		this.brightness = brightness;
		this.contrast = contrast;
		this.contours = contours;
		this.shaderResourceId = shaderResourceId;
		this.sampleImageResourceId = sampleImageResourceId;
	}

	public String getName() {
		return name;
	}

	public int getBrightness() {
		return brightness;
	}

	public void setBrightness(int brightness) {
		this.brightness = brightness;
	}

	public int getContrast() {
		return contrast;
	}

	public void setContrast(int contrast) {
		this.contrast = contrast;
	}

	public int getContours() {
		return contours;
	}

	public void setContours(int contours) {
		this.contours = contours;
	}

	public int getShaderResourceId() {
		return shaderResourceId;
	}

	public int getSampleImageResourceId() {
		return sampleImageResourceId;
	}
}
