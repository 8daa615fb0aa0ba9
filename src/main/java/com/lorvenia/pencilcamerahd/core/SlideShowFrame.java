/*
 * Shows one photo inside a ViewGroup as a framed ImageView, centred in a w×h cell at x,y, and
 * animates it in with a random tilt and a fade. A bitmap must be set, from a file or directly,
 * before showBitmap runs, and destroy needs the view that showBitmap creates. When the entrance
 * ends, the frame passed as previousFrame is faded out and removed, so each new frame clears the
 * one before it. View work is posted to the parent's queue.
 */
package com.lorvenia.pencilcamerahd.core;

import android.graphics.Bitmap;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.RotateAnimation;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;

import com.lorvenia.pencilcamerahd.lib.R;

import java.io.File;
import java.util.Random;

public class SlideShowFrame {
	ViewGroup parent;
	Bitmap bitmap;
	ImageView imageView;
	int w,h,x,y,paddingH,paddingV;
	int angle;
	SlideShowFrame previousFrame;
	
	public SlideShowFrame(ViewGroup parent,int x, int y, int w, int h,int padH,int padV,SlideShowFrame previousFrame) {
		super();
		this.parent = parent;
		this.x = x;
		this.y = y;
		this.w = w;
		this.h = h;
		this.paddingH = padH;
		this.paddingV = padV;
		this.previousFrame = previousFrame;
	}

	public ImageView getImageView() {
		return imageView;
  }
	
	public Bitmap setBitmapFromFile(File f) {
		Size resultSize = new Size(1,1);
		// Utils decodes the file scaled to the larger of the cell's width and height.
		bitmap = Utils.createScaledBitmap565(f, Math.max(w, h),resultSize);
		return bitmap;
	}
	
	public Bitmap setBitmap(Bitmap b) {
		bitmap = b;
		return b;
	}
	
	public void showBitmap() {
		// Posted, so the fields are read when the runnable runs, not when showBitmap is called.
		parent.post(new Runnable() {
			
			@Override
			public void run() {
				imageView = new ImageView(parent.getContext());
				imageView.setPadding(paddingH, paddingV, paddingH, paddingV);
				imageView.setImageBitmap(bitmap);
				imageView.setBackgroundResource(R.drawable.frame);
				parent.addView(imageView);
				// The cast requires the parent to hand out AbsoluteLayout params.
				AbsoluteLayout.LayoutParams p = (AbsoluteLayout.LayoutParams) imageView.getLayoutParams();
				// Centres the bitmap in its cell: x=10, w=400, bitmap width 300 gives
				// p.x=10+50=60.
				p.x = x +((w-bitmap.getWidth())/2);
				p.y = y +((h-bitmap.getHeight())/2);
				p.width = bitmap.getWidth();
				p.height = bitmap.getHeight();
				
				// nextFloat is in [0,1), so the angle falls in [-20,20); the int cast truncates,
				// so 0.9 gives 16.
				angle = (int) (-20 + new Random().nextFloat()*40);
				final RotateAnimation ra = new RotateAnimation(0, angle,p.width/2,p.height/2);
				ra.setDuration(2000);
				
				AlphaAnimation aa = new AlphaAnimation(0, 1);
				aa.setDuration(1000);
				
				AnimationSet aSet = new AnimationSet(true);
				aSet.addAnimation(ra);
				aSet.addAnimation(aa);
				// Keeps the tilted, opaque end state after the animation stops.
				aSet.setFillAfter(true);
				aSet.setAnimationListener(new Animation.AnimationListener() {
					
					@Override
					public void onAnimationStart(Animation animation) {
					}
					
					@Override
					public void onAnimationRepeat(Animation animation) {
					}
					
					@Override
					public void onAnimationEnd(Animation animation) {
						// The previous frame fades only once this one is fully shown.
						if(previousFrame != null) {
							previousFrame.destroy();
						}
					}
				});
				
				imageView.startAnimation(aSet);

			}
		});
		
	}
	
	public void destroy() {
		// A zero-length rotation held with fill-before keeps the tilt during the fade, because a
		// new animation replaces the fill-after transform from showBitmap.
		RotateAnimation ra = new RotateAnimation(angle, angle,imageView.getLayoutParams().width/2,imageView.getLayoutParams().height/2);
	  ra.setDuration(0);
	  ra.setFillBefore(true);
		
		AlphaAnimation aa = new AlphaAnimation(1, 0);
		aa.setDuration(1000);
		aa.setFillAfter(true);
		
		AnimationSet as = new AnimationSet(true);
		as.addAnimation(ra);
		as.addAnimation(aa);
		as.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
			}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				// remove the view later on the parent's queue, outside this callback
				parent.post(new Runnable() {
					
					@Override
					public void run() {
						parent.removeView(imageView);
						imageView.setImageBitmap(null);
						bitmap.recycle();
						bitmap = null;
						imageView = null;
					}
				});
				
			}
		});
		imageView.startAnimation(as);
	}

	public int getW() {
		return w;
	}

	public int getH() {
		return h;
	}
	
	public void setW(int w) {
		this.w = w;
	}
	
	public void setH(int h) {
		this.h = h;
	}

}
