/*
 * Shrinks a view inside its first-seen box so it matches the aspect ratio of a given width and
 * height, optionally centering it and animating the change. getBestSize does the math,
 * stretchAndKeepRatioInternal applies it, and stretchAndKeepRatio posts that work to the view's UI
 * thread queue.
 */
package com.lorvenia.pencilcamerahd.ui;

import android.view.View;
import android.view.animation.Animation;
import android.widget.AbsoluteLayout;

import com.lorvenia.pencilcamerahd.core.Size;
import com.lorvenia.pencilcamerahd.core.Utils;

public class KeepAspectRatioResizer
{

	View view;
	AbsoluteLayout.LayoutParams originalParams = null;
	boolean animated = false;
	boolean centerH = false;
	boolean centerV = false;

	public KeepAspectRatioResizer(View view, boolean animated, boolean centerH, boolean centerV)
	{
		this.view = view;
		this.animated = animated;
		this.centerH = centerH;
		this.centerV = centerV;
	}

	/**
	 * Keeps one side of targetMaxSize and scales the other; for target 800x600 and size 480x640,
	 * width becomes 800*0.75/1.333 = 450, giving 450x600. An odd result is raised by one to an
	 * even number.
	 */
	public static Size getBestSize(Size targetMaxSize, Size size)
	{
		Size result = new Size(targetMaxSize.width, targetMaxSize.height);
		if (size.width < size.height)
		{
			float ratio = (float) size.width / (float) size.height;
			float orig_ratio = (float) targetMaxSize.width / (float) targetMaxSize.height;
			result.width = (int) (((float)targetMaxSize.width * ratio / orig_ratio));
		}
		else
		{
			float ratio = (float) size.height / (float) size.width;
			float orig_ratio = (float) targetMaxSize.height / (float) targetMaxSize.width;
			result.height = (int) (((float)targetMaxSize.height * ratio / orig_ratio));
		}
		return new Size(result.width+result.width%2,result.height+result.height%2);
	}

	public void stretchAndKeepRatioInternal(int w, int h)
	{
        // Captured only on the first call, so repeated calls always size against that first box
        // rather than compounding.
        if (originalParams == null) {
			originalParams = Utils.cloneLayoutParams((AbsoluteLayout.LayoutParams) view.getLayoutParams());
		}
		AbsoluteLayout.LayoutParams newParams = Utils.cloneLayoutParams(originalParams);
		Size bestSize = getBestSize(new Size(originalParams.width, originalParams.height), new Size(w, h));
		newParams.width = bestSize.width;
		newParams.height = bestSize.height;

		// Portrait sizes narrow the width, so centering shifts x by half the lost width: going
		// from 800 to 450 moves x by 175.
		if (w < h) {
			if (centerH)
				newParams.x = originalParams.x + (originalParams.width - newParams.width) / 2;
		} else {
			if (centerV)
				newParams.y = originalParams.y + (originalParams.height - newParams.height) / 2;
		}

		if (!animated)
		{
			view.setLayoutParams(newParams);
		} else
		{
			Animation ani = new LayoutParamsAnimation(view, newParams);
			ani.setDuration(1000);
			view.startAnimation(ani);
		}

	}

	public void stretchAndKeepRatio(final int w, final int h)
	{
		view.post(new Runnable()
		{

			@Override
			public void run()
			{
				stretchAndKeepRatioInternal(w, h);
			}
		});
	}
}
