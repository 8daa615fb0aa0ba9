package com.lorvenia.pencilcamerahd.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.widget.ImageButton;

public class RotableImageButton extends ImageButton {

	int rotation;
	
	public int getRotationDegrees() {
		return rotation;
	}
	/**
	 * Takes degrees as an int; the value is used on the next draw.
	 */
	public void setRotation(int rotation) {
		this.rotation = rotation;
	}

	public RotableImageButton(Context context) {
		super(context);
	}

	@Override
	public void draw(Canvas canvas) {
		// Rotates around the view's centre; restore keeps the rotation from affecting drawing that
		// comes later.
		canvas.save();
		canvas.rotate(rotation, this.getWidth()/2, this.getHeight()/2);
		
		super.draw(canvas);
		
		canvas.restore();
	}

}
