/*
 * Starts the scan in the constructor and returns at once; with no MIME type and no callback,
 * nothing reports completion.
 */
package com.lorvenia.pencilcamerahd.core;

import android.content.Context;
import android.media.MediaScannerConnection;

import java.io.File;

/**
 * Hands one file to the media scanner, so the gallery shows it.
 */
public class SingleMediaScanner {

	public SingleMediaScanner(Context context, File file) {
		MediaScannerConnection.scanFile(context, new String[] { file.getAbsolutePath() }, null, null);
	}
}
