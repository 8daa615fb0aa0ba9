/*
 * Runs a timed slideshow: activate starts a Timer that, every 5 seconds on its own thread, picks a
 * random photo file and shows it in a new SlideShowFrame. Files already recognised as this app's
 * photos are shown directly as bitmaps. Any other file is loaded as a texture into the GLES20
 * surface, given a random filter, and rendered into the frame. Each new frame receives the
 * previous currentFrame, and deactivate stops the timer.
 */
package com.lorvenia.pencilcamerahd.ui;

import android.content.Context;
import android.view.Gravity;
import android.widget.TextView;

import com.lorvenia.pencilcamerahd.core.IOHelper;
import com.lorvenia.pencilcamerahd.core.SlideShowFrame;
import com.lorvenia.pencilcamerahd.gles20ui.GLES20SurfaceView;
import com.lorvenia.pencilcamerahd.lib.R;

import java.io.File;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public class SlideShowLayout extends LayoutBase {
	
	GLES20SurfaceView surfaceView;
	Timer timer;
	
	TextView caption;
	
	public SlideShowLayout(Context context) {
		super(context);
	}

	
	@Override
	public void createControls() {
		
		surfaceView = new GLES20SurfaceView(getContext());
		
		this.setBackgroundResource(R.drawable.background);
		
		
		caption=createTextView(0xFF000000,1.0f,resizeV(1.4f));
		caption.setGravity(Gravity.CENTER);
	}

	
	@Override
	public void initLayout() {
		super.initLayout();
		addChildAndLayout(surfaceView, 9, 2, 14f, 1f);
		addChildAndLayout(caption, 8, 0.9f, 16f, 3f);
		caption.setText(R.string.get_inspired);
		caption.setBackgroundResource(R.drawable.picker_background);
	}
	
	
	/**
	 * The first run happens immediately (delay 0) and then every 5000 ms. The task body runs on
	 * the Timer's thread, not the UI thread.
	 */
	public void activate()
	{
		timer = new Timer();
		timer.scheduleAtFixedRate(new TimerTask(){
			 @Override
			 public void run() {
				 File f = IOHelper.getRandPhotoFile();
				 // A null file, meaning no photo was found, skips this tick and leaves the current
				 // frame in place.
				 if(f != null)
				 {
					 if(IOHelper.isPencilCameraPhotoFile(f))
					 {
						 currentFrame = new SlideShowFrame(SlideShowLayout.this, (int)resizeH(4), (int)resizeV(2), (int)resizeH(24), (int)resizeV(14), (int)resizeH(0.5f), (int)resizeH(0.5f), currentFrame);
						 currentFrame.setBitmapFromFile(f);
						 currentFrame.showBitmap();
					 }
					 else
					 {
						 surfaceView.setStaticImageTextureProvider(f, (int)resizeH(24));
						 // Picks a filter index from 0 to size - 1. Random.nextInt throws if the
						 // filter manager is empty.
						 surfaceView.setFilter(new Random().nextInt(surfaceView.getFilterManager().size()));
						 currentFrame = new SlideShowFrame(SlideShowLayout.this, (int)resizeH(4), (int)resizeV(2), (int)resizeH(24), (int)resizeV(14), (int)resizeH(0.5f), (int)resizeH(0.5f), currentFrame);
						 surfaceView.registerRenderToSlideShowFrame(currentFrame);
						 surfaceView.requestRender();
					 }
				 }
			 }
			},0,5000);
	}
	
	/**
	 * Must follow activate. It dereferences timer, which is null before the first activate and
	 * after each deactivate.
	 */
	public void deactivate()
	{
		timer.cancel();
		timer.purge();
		timer = null;
	}
	SlideShowFrame currentFrame = null;
}
