/*
 * Sets a SeekBar's look from two resource ids and sets its range.
 */
package com.lorvenia.pencilcamerahd.ui;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.SeekBar;

/**
 * A SeekBar drawn with the app's own track and thumb images.
 */
public class CustomSliderView extends SeekBar {

	public CustomSliderView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setResourceIds(int thumbResourceId, int backgroundResourceId) {
		setBackgroundResource(backgroundResourceId);
		// A transparent colour replaces the progress fill, so only the background image and the
		// thumb show.
		setProgressDrawable(new ColorDrawable(0));
		setThumb(getResources().getDrawable(thumbResourceId));
	}

	/**
	 * Devices before Android 8.0 have no minimum, so there the range starts at 0.
	 */
	public void setRange(int min, int max) {
		setMax(max);
		if (Build.VERSION.SDK_INT >= 26) {
			setMin(min);
		}
	}
}
