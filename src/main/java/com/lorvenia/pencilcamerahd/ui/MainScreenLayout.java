/*
 * Builds the main camera screen: createControls instantiates every view, and initLayout then
 * places each one by position and size and applies final styling. initLayout dereferences the
 * fields that createControls fills, so createControls must run first. The class adds no listeners;
 * it exposes each control through a getter so other code can wire behaviour. Its one piece of
 * state is frameForegroundVisible, shared by showFrameForeground and hideFrameForegroundAnimated
 * so the fade-out runs only after a show.
 */
package com.lorvenia.pencilcamerahd.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.animation.AlphaAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorvenia.pencilcamerahd.gles20ui.GLES20SurfaceView;
import com.lorvenia.pencilcamerahd.lib.R;

public class MainScreenLayout extends LayoutBase{
	
	/**
	 * Placed in the same cell as filterPickerButton (1, 6, 3, 3) but added first, so it sits
	 * beneath the button.
	 */
	SurfaceView dummySurfaceView;
	ImageButton galleryButton;
	ImageButton slideShowButton;
	ImageButton frontCameraButton;
	ImageButton backCameraButton;
	ImageButton acceptButton;
	ImageButton rejectButton;
	ImageButton cameraButton;
	ImageButton recordButton;
	ImageButton helpButton;
	
	ImageButton helpOverlayButton;
	ImageButton printButton;
	

	ImageButton shareButton;
	ImageButton aboutButton;
	
	CustomSliderView seekBar1;
	CustomSliderView seekBar2;
	CustomSliderView seekBar3;
		
	ImageButton leftButton;
	ImageButton filterPickerButton;
	ImageButton rightButton;
	
	TextView filterName;
	
	GLES20SurfaceView rendererView;
	
	ImageView frameBackground;
	ImageView frameForeground;
	
	TextView recordTimeTextView;
	
	public MainScreenLayout(Context context) {
		super(context);
	}

	public MainScreenLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);	
	}

	public MainScreenLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	/**
	 * Creates views only; none is added to the layout here, so none appears until initLayout runs.
	 */
	@Override
	public void createControls() {
		
		rendererView = new GLES20SurfaceView(getContext());
		
		// The centre gravity set here is overridden to TOP | CENTER at the end of initLayout.
		filterName = createTextView(0xFF000000,0.9f,resizeV(0.9f));
		filterName.setGravity(Gravity.CENTER);
				

		
		galleryButton = createImageButton(R.drawable.gallery,R.drawable.gallery1);

		slideShowButton = createImageButton(R.drawable.slideshow,R.drawable.slideshow1);
		frontCameraButton = createImageButton(R.drawable.frontcamera,R.drawable.frontcamera1);
		backCameraButton = createImageButton(R.drawable.backcamera,R.drawable.backcamera1);
		cameraButton = createImageButton(R.drawable.camera,R.drawable.camera1);
		recordButton = createImageButton(R.drawable.record,R.drawable.record1);
		acceptButton = createImageButton(R.drawable.check,R.drawable.check1);
		rejectButton = createImageButton(R.drawable.cross,R.drawable.cross1);	
		printButton = createImageButton(R.drawable.print,R.drawable.print1);	
		// Help, share, about and the help overlay pass the same drawable as both arguments, unlike
		// the other buttons.
		helpButton = createImageButton(R.drawable.help,R.drawable.help);
		shareButton = createImageButton(R.drawable.share,R.drawable.share);	
		aboutButton = createImageButton(R.drawable.about,R.drawable.about);
		leftButton = createImageButton(R.drawable.up, R.drawable.up1);
		rightButton = createImageButton(R.drawable.down, R.drawable.down1);
		filterPickerButton = createImageButton(R.drawable.list,R.drawable.list1);
		seekBar1 = createCustomSeekBar(R.drawable.slide1,R.drawable.slider);
		seekBar2 = createCustomSeekBar(R.drawable.slide2,R.drawable.slider);
		seekBar3 = createCustomSeekBar(R.drawable.slide3,R.drawable.slider);
			
		helpOverlayButton = createImageButton(R.drawable.helpoverlay,R.drawable.helpoverlay);
		
		frameBackground = new ImageView(getContext());
		frameBackground.setBackgroundResource(R.drawable.frame);
		
		frameForeground = new ImageView(getContext());
		frameForeground.setBackgroundResource(R.drawable.frame_wait);
		
		dummySurfaceView = new SurfaceView(getContext());
		
		// Red text, larger than filterName (1.2 against 0.9), laid out in initLayout over the same
		// area as rendererView.
		recordTimeTextView = createTextView(0xFFFF0000, 0.9f, resizeV(1.2f));
		recordTimeTextView.setGravity(Gravity.CENTER);
	}
	
	/**
	 * Adds the views in a fixed order. Where views share an area, the add order sets their
	 * stacking, so reordering these calls can change what is visible.
	 */
	@Override
	public void initLayout() {
		super.initLayout();
		
		addChildAndLayout(dummySurfaceView, 1, 6, 3, 3);
		
		addChildAndLayout(filterName, 8.5f, 16, 14, 3);
		addChildAndLayout(helpButton, 0,0, 1.5f, 1.5f);
		addChildAndLayout(shareButton, 0, 16.5f, 1.5f, 1.5f);		
		addChildAndLayout(aboutButton, 30.5f, 0, 1.5f, 1.5f);
		
		// frameBackground, rendererView and frameForeground share one region. The renderer is
		// inset by 0.5 on each side: the frame spans 4.5 to 24.5 across and 0 to 17 down, and the
		// renderer spans 5 to 24 and 0.5 to 16.5.
		addChildAndLayout(frameBackground, 4.5f, 0f, 20f, 17f);
		
		addChildAndLayout(rendererView, 5f, 0.5f, 19f, 16f);
		
		addChildAndLayout(frameForeground, 4.5f, 0f, 20f, 17f);
		
		
		
		addChildAndLayout(galleryButton, 25f, 1f, 3f, 3f);
		addChildAndLayout(slideShowButton, 28f, 1f, 3f, 3f);		
		addChildAndLayout(leftButton, 1, 3, 3f, 3f);	
		addChildAndLayout(filterPickerButton, 1, 6, 3f, 3f);
		addChildAndLayout(rightButton, 1, 9, 3f, 3f);
		addChildAndLayout(printButton, 1, 13, 3f, 3f);
		
		addChildAndLayout(frontCameraButton, 25, 4, 3f, 3f);
		addChildAndLayout(backCameraButton, 28, 4, 3f, 3f);
		addChildAndLayout(seekBar1, 25f, 8f, 6f, 1);
		addChildAndLayout(seekBar2, 25f, 10f, 6f, 1);
		addChildAndLayout(seekBar3, 25f, 12f, 6f, 1);
		// recordButton shares its cell with rejectButton, and cameraButton shares its cell with
		// acceptButton. Both views of a pair are drawn in one spot unless their visibility is
		// changed elsewhere.
		addChildAndLayout(recordButton, 25f, 14f, 3f, 3f);
		addChildAndLayout(cameraButton, 28f, 14f, 3f, 3f);
		addChildAndLayout(rejectButton, 25f, 14f, 3f, 3f);		
		addChildAndLayout(acceptButton, 28f, 14, 3f, 3f);		
		
		// The 32 by 18 size matches the outermost extents used here: aboutButton reaches 30.5 +
		// 1.5 = 32 across and shareButton reaches 16.5 + 1.5 = 18 down. The overlay therefore
		// covers every other control.
		addChildAndLayout(helpOverlayButton, 0f,0f,32f,18f);
		
		addChildAndLayout(recordTimeTextView, 5f, 0.5f, 19f, 16f);
		setBackgroundResource(R.drawable.background);
		
		filterName.setGravity(Gravity.TOP | Gravity.CENTER);
		filterName.setBackgroundResource(R.drawable.picker_background);
		
		// Push-buffer surfaces are the type older Android releases require before a camera preview
		// can draw into a SurfaceView.
		dummySurfaceView.getHolder().setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
	}

	public ImageButton getPrintButton() {
		return printButton;
	}

	/**
	 * Only the field is replaced. The view added in initLayout stays in the layout.
	 */
	public void setPrintButton(ImageButton printButton) {
		this.printButton = printButton;
	}

	public ImageView getFrameBackground() {
		return frameBackground;
	}

	public ImageView getFrameForeground() {
		return frameForeground;
	}

	public ImageButton getGalleryButton() {
		return galleryButton;
	}

	public ImageButton getSlideShowButton() {
		return slideShowButton;
	}

	public ImageButton getFrontCameraButton() {
		return frontCameraButton;
	}

	public ImageButton getBackCameraButton() {
		return backCameraButton;
	}

	public ImageButton getAcceptButton() {
		return acceptButton;
	}

	public ImageButton getRejectButton() {
		return rejectButton;
	}

	public ImageButton getCameraButton() {
		return cameraButton;
	}

	public ImageButton getRecordButton() {
		return recordButton;
	}

	public ImageButton getHelpButton() {
		return helpButton;
	}

	public ImageButton getHelpOverlayButton() {
		return helpOverlayButton;
	}

	public ImageButton getLeftButton() {
		return leftButton;
	}

	public ImageButton getFilterPickerButton() {
		return filterPickerButton;
	}

	public ImageButton getRightButton() {
		return rightButton;
	}

	public CustomSliderView getSeekBar1() {
		return seekBar1;
	}

	public CustomSliderView getSeekBar2() {
		return seekBar2;
	}

	public CustomSliderView getSeekBar3() {
		return seekBar3;
	}

	public GLES20SurfaceView getRendererView() {
		return rendererView;
	}

	public TextView getFilterName() {
		return filterName;
	}	
	
	public ImageButton getShareButton() {
		return shareButton;
	}

	public ImageButton getAboutButton() {
		return aboutButton;
	}

	public SurfaceView getDummySurfaceView() {
		return dummySurfaceView;
	}

	public TextView getRecordTimeTextView() {
		return recordTimeTextView;
	}

	public void setRecordTimeTextView(TextView recordTimeTextView) {
		this.recordTimeTextView = recordTimeTextView;
	}
	
	/**
	 * Written by showFrameForeground and cleared by hideFrameForegroundAnimated. It starts false,
	 * so a hide before any show does nothing.
	 */
	boolean frameForegroundVisible = false;
	
	/**
	 * A zero-length 0-to-1 alpha animation with fillAfter makes the overlay fully opaque at once
	 * and keeps it that way. The view's visibility is left unchanged.
	 */
	public void showFrameForeground() {
		this.frameForegroundVisible = true;
		AlphaAnimation aa = new AlphaAnimation(0f, 1f);
		aa.setDuration(0);
		aa.setFillAfter(true);
		frameForeground.startAnimation(aa);
	}
	
	/**
	 * Fades the overlay out over 500 ms and keeps it transparent afterwards. Repeated calls after
	 * the first do nothing until showFrameForeground runs again.
	 */
	public void hideFrameForegroundAnimated() {
		if(this.frameForegroundVisible) {
			this.frameForegroundVisible = false;
			AlphaAnimation aa = new AlphaAnimation(1f, 0f);
			aa.setDuration(500);
			aa.setFillAfter(true);
			frameForeground.startAnimation(aa);
		}
	}
}
