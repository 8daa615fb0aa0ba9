/*
 * Runs the main camera screen. onCreate wires the controls of MainScreenLayout to handlers, and
 * those handlers act on its renderer view, which holds the filter manager, the camera manager and
 * the current texture provider. The screen switches between a live camera provider and a static
 * JPEG provider. setControls rebuilds button visibility and enabled states from the provider, the
 * active camera and isRecording, and textureProviderChanged runs it again when the renderer
 * reports a change. Results from the filter picker and from a gallery pick both come back through
 * onActivityResult.
 */
package com.lorvenia.pencilcamerahd;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.Toast;

import com.lorvenia.pencilcamerahd.core.AVServer;
import com.lorvenia.pencilcamerahd.core.AudioRecorder;
import com.lorvenia.pencilcamerahd.core.CameraManager.CameraTypeEnum;
import com.lorvenia.pencilcamerahd.core.FilterManager;
import com.lorvenia.pencilcamerahd.core.IOHelper;
import com.lorvenia.pencilcamerahd.core.JpegImage;
import com.lorvenia.pencilcamerahd.core.ShareImage;
import com.lorvenia.pencilcamerahd.gles20ui.IIxvodexListener;
import com.lorvenia.pencilcamerahd.gles20ui.LegacyCameraTextureProvider;
import com.lorvenia.pencilcamerahd.gles20ui.RecordTimeUpdater;
import com.lorvenia.pencilcamerahd.gles20ui.StaticImageTextureProvider;
import com.lorvenia.pencilcamerahd.gles20ui.TextureProviderChangeListener;
import com.lorvenia.pencilcamerahd.ui.KeepAspectRatioResizer;
import com.lorvenia.pencilcamerahd.ui.MainScreenLayout;

import java.io.IOException;
import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends Activity implements TextureProviderChangeListener {
	/**
	 * Request codes that onActivityResult uses to tell a gallery pick apart from a filter picker
	 * result.
	 */
	private static final int SELECT_PICTURE = 1;
	private static final int SELECT_FILTER = 2;
	MainScreenLayout mainView;
	
	/**
	 * Blinks the record button while recording. It is created in startRecording and is cancelled
	 * and set to null in stopRecording.
	 */
	Timer recordButtonTimer;
	RecordTimeUpdater recordTimeUpdater;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	    // requestWindowFeature must come before setContentView below.
	    requestWindowFeature(Window.FEATURE_NO_TITLE);
	    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
	                         WindowManager.LayoutParams.FLAG_FULLSCREEN);
	    
		mainView = new MainScreenLayout(this);
		setContentView(mainView);
		// Lets renderer provider changes call back into textureProviderChanged, which refreshes
		// the controls.
		mainView.getRendererView().setTextureProviderChangeListener(this);
		mainView.getLeftButton().setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				prevFilter();
			}
		});
		mainView.getRightButton().setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				nextFilter();
			}
		});
		
		// Hidden by default. It is shown on first run or by the help button, and a tap on the
		// overlay hides it again.
		mainView.getHelpOverlayButton().setVisibility(View.GONE);
		mainView.getHelpOverlayButton().setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mainView.getHelpOverlayButton().setVisibility(View.GONE);
			}
		});
		mainView.getHelpButton().setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mainView.getHelpOverlayButton().setVisibility(View.VISIBLE);
			}
		});
		mainView.getGalleryButton().setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				openGallery();
			}
		});
		
		// Acts on ACTION_DOWN and consumes that event, so the camera switches at touch rather than
		// at release. All other actions return false.
		mainView.getFrontCameraButton().setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) 
				{
					setFrontCamera();
					return true;
				}
				return false;
			}
		});
		mainView.getBackCameraButton().setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) 
				{
					setRearCamera();
					return true;
				}
				return false;
				
			}
		});
		mainView.getCameraButton().setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				mainView.getRendererView().takePicture();
			}
		});
		mainView.getRecordButton().setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// A single button toggles recording, choosing start or stop from the isRecording
				// flag.
				if (isRecording == false) {
					startRecording();
				} else {
					stopRecording();
				}
			}
		});
		mainView.getAcceptButton().setOnClickListener(new OnClickListener() {
						@Override
			public void onClick(View v) {
				// Saves the shown image as a JPEG, then goes back to the live camera. Reject skips
				// the save.
				mainView.getRendererView().saveCurrentImageAsJpeg();
				setCameraProvider();
			}
		});
		mainView.getRejectButton().setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setCameraProvider();
			}
		});
		// The three seek bars apply their value only in onStopTrackingTouch, so the renderer is
		// asked to redraw once per drag and not on every progress step.
		mainView.getSeekBar1().setOnSeekBarChangeListener(
				new OnSeekBarChangeListener() {
					

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {
						
						
					}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {
						updateBrightness();
						
					}
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress,
							boolean fromUser) {
					}
				});
		mainView.getSeekBar2().setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				updateContrast();
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {				
			}
		});
		mainView.getSeekBar3().setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				updateContours();
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}
			
			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
			}
		});
		mainView.getFilterPickerButton().setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				pickFilter();
			}
		});
		mainView.getSlideShowButton().setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				showSlideShow();
			}
		});
		mainView.getShareButton().setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				share();
			}
		});
		mainView.getPrintButton().setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				print();
			}
		});
		mainView.getAboutButton().setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				showAbout();
			}
		});
		recordTimeUpdater = new RecordTimeUpdater(mainView.getRecordTimeTextView());
		// Loads the current filter's name and values into the UI. Setting progress here does not
		// write back to the filter, because onProgressChanged does nothing.
		readFilterParameters();
		mainView.getRendererView().registerResizer(new KeepAspectRatioResizer(mainView.getRendererView(), false, true, true));
		mainView.getRendererView().registerResizer(new KeepAspectRatioResizer(mainView.getFrameBackground(), false, true, true));
		// isFirstRun clears its stored flag as it reads it, so the help overlay opens on its own
		// only once.
		if(isFirstRun())
		{
			mainView.getHelpOverlayButton().setVisibility(View.VISIBLE);
		}
		// Starts on the live camera, which also sets up the buttons for the first time.
		setCameraProvider();
	}
	
	/**
	 * Renders the bundled raw frog JPEG with each filter in turn and saves each result as that
	 * filter's example. The sleeps wait for rendering: 2 s after loading, then 5 s per filter, so
	 * 10 filters hold the calling thread for about 52 s. A load error is only printed.
	 */
	private void createFilterPickerImages()
	{
		JpegImage img = new JpegImage();
		try {
			img.loadJpegDataFromRawResource(this, R.raw.frog);
		} catch (IOException e) {
			e.printStackTrace();
		}
		mainView.getRendererView().setStaticImageTextureProvider(img.getJpegData());
		mainView.getRendererView().requestRender();
		try {
			Thread.sleep(2000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		for(int i = 0; i < mainView.getRendererView().getFilterManager().size(); i++)
		{
			mainView.getRendererView().setFilter(i);
			mainView.getRendererView().saveCurrentImageAsFilterExample(i);
			try {
				Thread.sleep(5000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}
	
	protected void share() {



		// Passes the renderer a ShareImage bound to this activity.
		mainView.getRendererView().shareCurrentImage(new ShareImage(this));
	}

	/**
	 * Uploads the picture on screen to the print service. The listener's calls come from other
	 * threads, so the dialog and the outcome are shown on the UI thread.
	 */
	protected void print() {
		final ProgressDialog progressDialog = new ProgressDialog(this);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		progressDialog.setMessage(getString(R.string.print_uploading));
		progressDialog.setMax(100);
		// The dialog is shown before the upload starts, so early progress callbacks have a visible
		// dialog to update.
		progressDialog.show();
		mainView.getRendererView().print(new IIxvodexListener() {
			@Override
			public void success() {
				finishPrint(progressDialog, R.string.print_done);
			}

			@Override
			public void failure() {
				finishPrint(progressDialog, R.string.print_failed);
			}

			@Override
			public void uploadProgress(final float progress) {
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// Progress arrives as a fraction and is scaled to the dialog's 0–100
						// range. For example, 0.42 becomes 42.
						progressDialog.setProgress((int) (progress * 100));
					}
				});
			}
		});
	}

	/**
	 * Both print outcomes end here. The dialog is dismissed and the messageId string resource is
	 * shown as a long toast, with both steps on the UI thread.
	 */
	private void finishPrint(final ProgressDialog progressDialog, final int messageId) {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				progressDialog.dismiss();
				Toast.makeText(MainActivity.this, messageId, Toast.LENGTH_LONG).show();
			}
		});
	}

	protected void showAbout() {
		Intent i = new Intent();
		i.setClass(this, AboutActivity.class);
		startActivity(i);
	}

	protected void showSlideShow() {
		Intent i = new Intent();
		i.setClass(this, SlideShowActivity.class);
		startActivity(i);
	}

	protected void pickFilter() {
		Intent i = new Intent();
		i.setClass(this, FilterPickerActivity.class);
		// The chosen index comes back in onActivityResult under SELECT_FILTER.
		startActivityForResult(i,SELECT_FILTER);
	}

	/**
	 * Read by the record button, setControls and onPause. It stays true from a successful
	 * startRecording until stopRecording.
	 */
	boolean isRecording = false;
	/**
	 * isRecording is set before setControls, so the camera button comes back disabled. If the AV
	 * server throws, the flag reverts to false and the microphone and the renderer stop again.
	 */
	protected void startRecording() {
		isRecording = true;
		
		// Audio and renderer recording start before the AV server, which writes to a new random
		// video file path. The catch undoes the first two in reverse if the server fails.
		AudioRecorder.getInstance(MainActivity.this).startRecording();
		mainView.getRendererView().startRecording();

		try {
			AVServer.getInstance(MainActivity.this).startRecording(IOHelper.createRandVideoFile().getAbsolutePath());
		} catch (Exception e) {
			e.printStackTrace();
			isRecording = false;
			AudioRecorder.getInstance(MainActivity.this).stopRecording();
			mainView.getRendererView().stopRecording();
		}
		setControls();
		// After a failed start the method returns here, so neither the blink timer nor the time
		// display is started.
		if (!isRecording) return;
		
		recordButtonTimer = new Timer();
		// Fires every 600 ms from the start. The counter in the task counts 0, 1, 2, and so on, so
		// the record button alternates between its two looks.
		recordButtonTimer.schedule(new TimerTask() {
			int recordButtonState = 0;
			@Override
			public void run() {
				// Timer tasks run on the timer's own thread, so the background change is posted to
				// the view's UI thread.
				mainView.getRecordButton().post(new Runnable() {
					
					@Override
					public void run() {
						
						setRecordButtonBackground(recordButtonState++);
						
					}
				});
				
			}
		}, 0, 600);
		recordTimeUpdater.start();
	}

	/**
	 * Both states keep record1 as the second state drawable, and only the first one alternates.
	 * Even states use record and odd states use record2, so state 3 shows record2.
	 */
	private void setRecordButtonBackground(int recordButtonState) {
		if(recordButtonState % 2 == 0)
		{
			mainView.getRecordButton().setBackgroundDrawable(mainView.createStateListDrawablesForButton(R.drawable.record,R.drawable.record1));
		}else
		{
			mainView.getRecordButton().setBackgroundDrawable(mainView.createStateListDrawablesForButton(R.drawable.record2,R.drawable.record1));
		}
	}

	/**
	 * Clears the flag first so that setControls re-enables the camera button. Audio, renderer and
	 * AV server then stop, and the blink timer is cancelled and purged. The button is reset to its
	 * even-state look and the time display stops.
	 */
	protected void stopRecording() {
		isRecording = false;
		AudioRecorder.getInstance(MainActivity.this).stopRecording();
		
		mainView.getRendererView().stopRecording();
		AVServer.getInstance(MainActivity.this).stopRecording();
		setControls();
		recordButtonTimer.cancel();
		recordButtonTimer.purge();
		recordButtonTimer = null;
		setRecordButtonBackground(0);
		recordTimeUpdater.stop();
	}

	/**
	 * Seek bar progress is written straight into the current filter, and a render is requested so
	 * the preview shows the change. Contrast and contours below follow the same pattern.
	 */
	protected void updateBrightness() {
		mainView.getRendererView().getFilterManager()
				.getCurrentFilter()
				.setBrightness(mainView.getSeekBar1().getProgress());
		mainView.getRendererView().requestRender();
	}
	protected void updateContrast() {
		mainView.getRendererView().getFilterManager()
				.getCurrentFilter()
				.setContrast(mainView.getSeekBar2().getProgress());
		mainView.getRendererView().requestRender();
	}
	protected void updateContours() {
		mainView.getRendererView().getFilterManager()
				.getCurrentFilter()
				.setContours(mainView.getSeekBar3().getProgress());
		mainView.getRendererView().requestRender();
	}
	
	/**
	 * Returns the renderer to the live camera through the dummy surface view without naming a
	 * camera type, then refreshes the controls at once.
	 */
	protected void setCameraProvider() {
		mainView.getRendererView().setCameraTextureProvider(mainView.getDummySurfaceView());
		setControls();
	}
	
	/**
	 * These two do not call setControls themselves. Button states follow only when the renderer
	 * reports the switch through textureProviderChanged.
	 */
	protected void setRearCamera() {
		mainView.getRendererView().setCameraTextureProvider(mainView.getDummySurfaceView(), CameraTypeEnum.Rear);
	}
	protected void setFrontCamera() {
		mainView.getRendererView().setCameraTextureProvider(mainView.getDummySurfaceView(), CameraTypeEnum.Front);
	}

	protected void openGallery() {
		Intent intent = new Intent(Intent.ACTION_PICK,
				android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
		// setType alone would clear the images URI.
		intent.setDataAndType(intent.getData(), "image/jpeg");
		// The pick is wrapped in a chooser, and its result returns under SELECT_PICTURE.
		startActivityForResult(
				Intent.createChooser(intent, "Select Picture"),
				SELECT_PICTURE);
	}

	/**
	 * Acts only on RESULT_OK, so a cancelled pick does nothing. A filter result parses the index
	 * string, applies that filter and reloads the seek bars from it. A gallery result reads the
	 * chosen content as JPEG data and makes it the static image provider. Any exception is
	 * printed.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK && requestCode == SELECT_FILTER) {
			mainView.getRendererView().setFilter(
					Integer.parseInt(data.getStringExtra("filter_index")));
			readFilterParameters();
		} else if (resultCode == RESULT_OK && requestCode == SELECT_PICTURE) {
			try {

				Uri selectedImageUri = data.getData();
				InputStream is = this.getContentResolver().openInputStream(
						selectedImageUri);

				try {
					JpegImage jpegImage = new JpegImage();
					jpegImage.loadJpegDataFromStream(is);
					mainView.getRendererView().setStaticImageTextureProvider(
							jpegImage.getJpegData());
				} finally {
					// Closed in finally so the stream is released even when reading or decoding
					// throws.
					is.close();
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}
	
	/**
	 * Copies the current filter's name, brightness, contrast and contours into the label and the
	 * three seek bars. It runs after each picker, previous or next change, so the bars show the
	 * new filter's values.
	 */
	private void readFilterParameters()
	{
		FilterManager fm = mainView.getRendererView().getFilterManager();
		mainView.getFilterName().setText(fm.getCurrentFilter().getName());
		mainView.getSeekBar1().setProgress(fm.getCurrentFilter().getBrightness());
		mainView.getSeekBar2().setProgress(fm.getCurrentFilter().getContrast());
		mainView.getSeekBar3().setProgress(fm.getCurrentFilter().getContours());
	}

	protected void prevFilter() {

		mainView.getRendererView().prevFilter();
		readFilterParameters();
	}

	protected void nextFilter() {

		mainView.getRendererView().nextFilter();
		readFilterParameters();
	}
	
	/**
	 * Starts from a base state: camera, record, accept and reject hidden, each camera-switch
	 * button enabled only if that camera exists, and the camera button enabled. A static image
	 * then shows only accept and reject. The live camera shows camera and record, disables the
	 * switch for the camera already active, and disables the camera button while recording. For
	 * example, with both cameras and rear active, front is enabled and back is disabled.
	 */
	private void setControls()
	{
		mainView.getCameraButton().setVisibility(View.GONE);
		mainView.getRecordButton().setVisibility(View.GONE);
		mainView.getAcceptButton().setVisibility(View.GONE);
		mainView.getRejectButton().setVisibility(View.GONE);
		mainView.getFrontCameraButton().setEnabled(hasFrontCamera());
		mainView.getBackCameraButton().setEnabled(hasRearCamera());
		mainView.getCameraButton().setEnabled(true);
		if(isStaticImageProvider())
		{
			mainView.getAcceptButton().setVisibility(View.VISIBLE);
			mainView.getRejectButton().setVisibility(View.VISIBLE);
		}else
		{
			mainView.getCameraButton().setVisibility(View.VISIBLE);
			mainView.getRecordButton().setVisibility(View.VISIBLE);
			if(hasFrontCamera()) mainView.getFrontCameraButton().setEnabled(!isFrontCameraActive());
			if(hasRearCamera()) mainView.getBackCameraButton().setEnabled(!isRearCameraActive());
			if(isRecording)	mainView.getCameraButton().setEnabled(false);
		}
	}

	private boolean hasFrontCamera()
	{
		return mainView.getRendererView().getCameraManager().hasFrontCamera();
	}
	private boolean hasRearCamera()
	{
		return mainView.getRendererView().getCameraManager().hasRearCamera();
	}
	private boolean isRearCameraActive()
	{
		return mainView.getRendererView().getCameraManager().getCurrentCameraType() == CameraTypeEnum.Rear;
	}
	private boolean isFrontCameraActive()
	{
		return mainView.getRendererView().getCameraManager().getCurrentCameraType() == CameraTypeEnum.Front;
	}
	
	private boolean isCameraProvider()
	{
		// The two provider modes are told apart only by the provider's runtime type.
		return mainView.getRendererView().getTextureProvider() instanceof LegacyCameraTextureProvider;
	}
	private boolean isStaticImageProvider()
	{
		return mainView.getRendererView().getTextureProvider() instanceof StaticImageTextureProvider;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Stops recording when the activity leaves the foreground, so audio, renderer and AV
		// server recording do not continue behind another screen.
		if(isRecording) stopRecording();
	}
	@Override
	public void textureProviderChanged() {
		// Called on the GL thread; the views change on the UI thread.
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				setControls();
			}
		});
	}
	
	/**
	 * Hardware keys are handled only while the live camera is the provider. The camera key takes a
	 * picture, the zoom keys zoom and the focus key autofocuses, and each is consumed by returning
	 * true. Auto-repeats of held zoom and focus keys are consumed but ignored, so one press gives
	 * one step. Other keys, and every key while a static image is shown, go to default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, android.view.KeyEvent event) {
		boolean ret = true;
		if(isCameraProvider())
		{
	 
	    if (event.getAction() == android.view.KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_CAMERA)
	    {
	    	if(isCameraProvider())
	    		mainView.getRendererView().takePicture();
	    	return ret;
	    }
	        switch (keyCode)
	        {
	            case KeyEvent.KEYCODE_ZOOM_OUT:
	                if(isCameraProvider())
	                {
	                	if(event.getRepeatCount() == 0)
	                		mainView.getRendererView().zoomOut();
	                	return ret;
	                }
	                break;

	            case KeyEvent.KEYCODE_ZOOM_IN:
	            	if(isCameraProvider())
	            	{
		            	if(event.getRepeatCount() == 0)
		            		mainView.getRendererView().zoomIn();
		            	return ret;
	            	}
	                break;
	            case KeyEvent.KEYCODE_FOCUS:
	            	if(isCameraProvider())
	            	{
	            		if(event.getRepeatCount() == 0)
	                		mainView.getRendererView().autoFocus();
	            		return ret;
	            	}
	                break;

	            default:
	            break;
	        }
		}
		ret = super.onKeyDown(keyCode, event);
	    return ret;
	}
	
	/**
	 * Reads firstRun from the private "pref" preferences, defaulting to true. When it is true,
	 * false is written with a synchronous commit, so the method returns true only once until app
	 * data is cleared.
	 */
	private boolean isFirstRun() 
	{
		SharedPreferences preferences = getSharedPreferences("pref",MODE_PRIVATE);
		boolean isFirstRun = preferences.getBoolean("firstRun",true);
		if (isFirstRun == true)
		{
		    SharedPreferences.Editor editor = preferences.edit();
		    editor.putBoolean("firstRun",false);
		    editor.commit();
		}
		return isFirstRun ;
	}

}
