/*
 * Shows a full-screen set of filter buttons and sends the tapped one back to the caller. Each
 * button's tag is stored as a string under "filter_index" in the launching intent, which is
 * returned with RESULT_OK before the activity closes.
 */
package com.lorvenia.pencilcamerahd;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;

import com.lorvenia.pencilcamerahd.ui.FilterPickerLayout;

public class FilterPickerActivity extends Activity {
	
	
	FilterPickerLayout mainView;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	    // requestWindowFeature must run before setContentView below, because the platform rejects
	    // it once content is set.
	    requestWindowFeature(Window.FEATURE_NO_TITLE);
	    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
	                         WindowManager.LayoutParams.FLAG_FULLSCREEN);
	    
		mainView = new FilterPickerLayout(this);
		setContentView(mainView);
		
		for(int i = 0; i < mainView.getButtons().size(); i++)
		{
		// The button is a final local so that each listener keeps its own button and tag.
		final ImageButton button = mainView.getButtons().get(i);
		button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = getIntent();
				// MainActivity passes this string to Integer.parseInt, so each tag's text must be
				// a decimal filter index.
				intent.putExtra("filter_index", button.getTag().toString());
				setResult(Activity.RESULT_OK, intent);
				finish();
			}
		});
	}
	}
}
