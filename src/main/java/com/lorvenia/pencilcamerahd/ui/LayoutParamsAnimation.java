/*
 * Animates an AbsoluteLayout child from its position and size at construction to the target params
 * by rewriting its layout params each frame and requesting a new layout.
 */
package com.lorvenia.pencilcamerahd.ui;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.AbsoluteLayout;

public class LayoutParamsAnimation extends Animation {
	
	View view;
	AbsoluteLayout.LayoutParams targetParams;
	int x,y,width,height;

	public LayoutParamsAnimation(View view, AbsoluteLayout.LayoutParams targetParams) {
		super();
		this.view = view;
		this.targetParams = targetParams;
		
		// Start values are read now, so the animation must be built before the view's params
		// change.
		x = ((AbsoluteLayout.LayoutParams)view.getLayoutParams()).x;
		y = ((AbsoluteLayout.LayoutParams)view.getLayoutParams()).y;
		width = ((AbsoluteLayout.LayoutParams)view.getLayoutParams()).width;
		height = ((AbsoluteLayout.LayoutParams)view.getLayoutParams()).height;
		
	}
	
	/**
	 * Linear blend per frame: going from x 100 to 200, interpolatedTime 0.5 gives 150; the int
	 * cast truncates any fraction.
	 */
	@Override
	protected void applyTransformation(float interpolatedTime, Transformation t) {
		((AbsoluteLayout.LayoutParams)view.getLayoutParams()).x = x + (int) ((float)(targetParams.x - x) * interpolatedTime);
		((AbsoluteLayout.LayoutParams)view.getLayoutParams()).y = y + (int) ((float)(targetParams.y - y) * interpolatedTime);
		view.getLayoutParams().width = width + (int) ((float)(targetParams.width - width) * interpolatedTime);
		view.getLayoutParams().height = height + (int) ((float)(targetParams.height - height) * interpolatedTime);
		
		view.requestLayout();

	}

	@Override
	public void initialize(int width, int height, int parentWidth,
			int parentHeight) {
		super.initialize(width, height, parentWidth, parentHeight);
	}

	@Override
	public boolean hasEnded() {
		return super.hasEnded();
	}

	/**
	 * Returning true tells the framework the animation changes the view's bounds.
	 */
	@Override
	public boolean willChangeBounds() {
		return true;
	}
	


}
