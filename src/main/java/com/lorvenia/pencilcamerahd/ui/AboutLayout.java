/*
 * Builds an about screen on the 32x18 design grid of LayoutBase: a caption, info text, and image
 * buttons that each open an outside app through an ACTION_VIEW intent. The base constructor calls
 * createControls to create the views and wire their click listeners, then calls initLayout to
 * place them and set their text, so these fields are filled during construction. An exception from
 * starting an activity, such as when no installed app handles the intent, is caught and printed,
 * so a tap does not crash the screen.
 */
package com.lorvenia.pencilcamerahd.ui;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.lorvenia.pencilcamerahd.lib.R;

public class AboutLayout extends LayoutBase{

	public AboutLayout(Context context) {
		super(context);
	}

	/**
	 * Left without initializers: they are assigned inside the superclass constructor, and an
	 * initializer here would run afterwards and wipe them.
	 */
	TextView caption;
	TextView textView;
	TextView otherProjectsTextView;
	ImageButton emailButton;
	ImageButton facebookButton;
	ImageButton webButton;
	
	ImageButton nearbyWallpapersButton;
	TextView nearbyWallpapersTextView;

	ImageButton sleepAsAndroidButton;
	TextView sleepAsAndroidTextView;
	
	@Override
	public void createControls(){
		// Text sizes are in pixels derived from design rows; on a 720 pixel tall screen,
		// resizeV(1.2f) gives 720/18*1.2 = 48 pixels. The 0.8f is the alpha the text is held at.
		caption = createTextView(Color.BLACK, 0.8f, resizeV(1.2f));
		textView = createTextView(Color.WHITE, 0.8f, resizeV(0.7f));	
		otherProjectsTextView = createTextView(Color.WHITE, 0.8f, resizeV(0.7f));	
		
		nearbyWallpapersButton = createImageButton(R.drawable.nearbyphotos,R.drawable.nearbyphotos1);
		nearbyWallpapersTextView = createTextView(Color.WHITE, 0.8f, resizeV(0.7f));
		
		sleepAsAndroidButton = createImageButton(R.drawable.sleeping,R.drawable.sleeping1);
		sleepAsAndroidTextView = createTextView(Color.WHITE, 0.8f, resizeV(0.7f));
		
		facebookButton = createImageButton(R.drawable.fb,R.drawable.fb1);
		webButton = createImageButton(R.drawable.web,R.drawable.web1);
		emailButton = createImageButton(R.drawable.mail, R.drawable.mail1);		
		
		facebookButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				try{
					getContext().startActivity(getOpenFacebookIntent(getContext()));
				}catch(Exception ex){
					ex.printStackTrace();
				}
				
			}
		});

		emailButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				try{
					// A mailto URI with ACTION_VIEW goes to a mail app, prefilled with the app
					// name as subject and the problem report text as body.
					Intent emailIntent = new Intent(android.content.Intent.ACTION_VIEW,
							Uri.parse("mailto:author@mail.example"));
					emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getContext().getString(R.string.app_name));
					emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, getContext().getString(R.string.problem_report) );
					getContext().startActivity(emailIntent);
				}catch (Exception e) {
					e.printStackTrace();
				}
				
			}
		});	
		
		webButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				try{
					Intent webIntent = new Intent(android.content.Intent.ACTION_VIEW,
							Uri.parse("http://www.app-author.example"));
					getContext().startActivity(webIntent);
				}catch (Exception e) {
					e.printStackTrace();
				}
			}
		});
		
		nearbyWallpapersButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				try {
					// Intent.getIntent parses the URI string; URISyntaxException is thrown only
					// for a malformed string, ActivityNotFoundException when no store app is there.
					Intent myIntent = Intent.getIntent("market://details?id=com.lorvenia.panoramiowallpaper");
					getContext().startActivity(myIntent);   
				} catch (Exception e) {
					e.printStackTrace();
				}

				
			}
		});
		
		sleepAsAndroidButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				try {
					Intent myIntent = Intent.getIntent("market://details?id=com.urbandroid.sleep");
					getContext().startActivity(myIntent);   
				} catch (Exception e) {
					e.printStackTrace();
				}

				
			}
		});
	}
	
	/**
	 * Static, so other code can build the same page intent without an instance.
	 */
	public static Intent getOpenFacebookIntent(Context context) {
		
		   return new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/000000000000000"));
		
		}
	
	@Override
	public void initLayout(){
		super.initLayout();				
		
		// Arguments are x, y, width and height in design units; the caption spans columns 8 to 24,
		// centered on the 32 column width.
		addChildAndLayout(caption,8,0.9f,16,3);
		addChildAndLayout(textView,2,5,12,8);		

		addChildAndLayout(otherProjectsTextView,15,5,14,3);
		

		// Each store button is a 4 by 4 unit square, with its label starting right after it at
		// column 19.
		addChildAndLayout(nearbyWallpapersButton,15,8,4,4);	
		addChildAndLayout(nearbyWallpapersTextView,19f,8f,12f,4f);	
		

		addChildAndLayout(sleepAsAndroidButton,15,13,4,4);	
		addChildAndLayout(sleepAsAndroidTextView,19f,13f,12f,4f);	

		// The three link buttons sit side by side at columns 2, 6 and 10, each 4 wide, so they
		// touch without overlapping.
		addChildAndLayout(facebookButton,2,13,4,4);	
		addChildAndLayout(webButton,6,13,4,4);	
		addChildAndLayout(emailButton,10,13,4,4);	

		caption.setText(R.string.about_us);
		caption.setBackgroundResource(R.drawable.picker_background);
		caption.setGravity(Gravity.CENTER);			
		
		textView.setText(R.string.about_info);	
		otherProjectsTextView.setText(R.string.about_other);	
		
		nearbyWallpapersTextView.setText(R.string.about_wallpaper);	
		sleepAsAndroidTextView.setText(R.string.about_sleepasandroid);	
		
		setBackgroundResource(R.drawable.background);		
		
	}
}
