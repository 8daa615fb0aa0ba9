/*
 * Each instance keeps its own current index into one static array of four filters; next and prev
 * step through that array with wrap-around.
 */
package com.lorvenia.pencilcamerahd.core;

import com.lorvenia.pencilcamerahd.lib.R;

/**
 * The fixed list of pencil filters and the current one. The filters are shared by every
 * FilterManager, so values set through the sliders stay with their filter while the app runs.
 */
public class FilterManager {

	private static final Filter[] filters = {
			new Filter("Pencil", 50, 50, 50, R.raw.filter_pencil, R.drawable.filter_sample0),
			new Filter("Color Pencil", 55, 45, 40, R.raw.filter_color_pencil, R.drawable.filter_sample1),
			new Filter("Charcoal", 40, 70, 70, R.raw.filter_charcoal, R.drawable.filter_sample2),
			new Filter("Ink", 50, 60, 60, R.raw.filter_ink, R.drawable.filter_sample3) };

	/**
	 * Not checked by setCurrentIndex; an index outside 0 to size() - 1 makes getCurrentFilter
	 * throw.
	 */
	int currentIndex = 0;

	public int size() {
		return filters.length;
	}

	public Filter get(int index) {
		return filters[index];
	}

	public Filter getCurrentFilter() {
		return filters[currentIndex];
	}

	public void setCurrentIndex(int index) {
		currentIndex = index;
	}

	public void next() {
		currentIndex = (currentIndex + 1) % filters.length;
	}

	public void prev() {
		// Adding the length before the modulo keeps the result non-negative. From 0, (0 + 4 - 1) %
		// 4 = 3, the last filter.
		currentIndex = (currentIndex + filters.length - 1) % filters.length;
	}
}
