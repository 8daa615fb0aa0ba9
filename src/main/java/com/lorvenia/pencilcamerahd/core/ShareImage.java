package com.lorvenia.pencilcamerahd.core;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

/**
 * Shares one JPEG through the apps that take ACTION_SEND. The file lies in the app's external
 * cache, where other apps can read it, and is replaced on each share.
 */
public class ShareImage {

	Activity activity;
	File tempFile;

	public ShareImage(Activity activity) {
		this.activity = activity;
		File folder = activity.getExternalCacheDir();
		// The cache folder may not exist yet.
		folder.mkdirs();
		tempFile = new File(folder, "share.jpg");
	}

	public FileOutputStream createFileOutputStream() throws FileNotFoundException {
		return new FileOutputStream(tempFile);
	}

	public void shareTempFile() {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("image/jpeg");
		intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(tempFile));
		// A chooser appears every time, even when a default app was picked for ACTION_SEND.
		activity.startActivity(Intent.createChooser(intent, "Share image"));
	}
}
