/*
 * Shows a full-screen slide show that keeps the screen on. The layout is activated in onResume and
 * deactivated in onPause, so it runs only while the activity is in the foreground.
 */
package com.lorvenia.pencilcamerahd;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import com.lorvenia.pencilcamerahd.ui.SlideShowLayout;

public class SlideShowActivity extends Activity {
	
	
	SlideShowLayout mainView;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	    // requestWindowFeature must come before setContentView below.
	    requestWindowFeature(Window.FEATURE_NO_TITLE);
	    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
	                         WindowManager.LayoutParams.FLAG_FULLSCREEN);
	    
	    
		
		mainView = new SlideShowLayout(this);
		setContentView(mainView);

		
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		mainView.deactivate();
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		mainView.activate();
	}
}
