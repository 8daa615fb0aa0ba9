/*
 * Opens the about screen with no title bar and no status bar. All of its content comes from
 * AboutLayout, which is built in code.
 */
package com.lorvenia.pencilcamerahd;

import android.app.Activity;
import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import com.lorvenia.pencilcamerahd.ui.AboutLayout;

/**
 * Shows AboutLayout full screen.
 */
public class AboutActivity extends Activity {

	AboutLayout mainView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView, so this call comes first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		mainView = new AboutLayout(this);
		setContentView(mainView);
	}
}
