/*
 * Static helpers for loading: reading streams and raw resources whole, decoding photos small
 * enough for memory, and copying AbsoluteLayout parameters.
 */
package com.lorvenia.pencilcamerahd.core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.AbsoluteLayout;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public class Utils {

	/**
	 * Reads to the end of the stream in 16 KiB blocks; the caller closes the stream.
	 */
	public static byte[] toByteArray(InputStream inputStream) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[16384];
		int read;
		while ((read = inputStream.read(buffer)) != -1) {
			out.write(buffer, 0, read);
		}
		return out.toByteArray();
	}

	/**
	 * Decodes a JPEG file as RGB_565 with its longer side at most maxSide, and writes the result's
	 * size into resultSize. Returns null when the file can't be decoded.
	 */
	public static Bitmap createScaledBitmap565(File file, int maxSide, Size resultSize) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(file.getAbsolutePath(), options);
		// outWidth and outHeight are negative when the header can't be read, which leads to the
		// null return.
		int longerSide = Math.max(options.outWidth, options.outHeight);
		if (longerSide <= 0) {
			return null;
		}
		// Subsampling by a power of two first keeps a large photo's memory small.
		options.inSampleSize = 1;
		// For a 4000 x 3000 photo and maxSide 1024: 4000 / 2 = 2000 >= 1024 doubles the step to 2,
		// and 4000 / 4 = 1000 stops the loop. The photo is decoded at 2000 x 1500, never below
		// maxSide.
		while (longerSide / (options.inSampleSize * 2) >= maxSide) {
			options.inSampleSize *= 2;
		}
		options.inJustDecodeBounds = false;
		// RGB_565 takes 2 bytes per pixel instead of 4 and has no alpha.
		options.inPreferredConfig = Bitmap.Config.RGB_565;
		Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
		Size size = new Size(bitmap.getWidth(), bitmap.getHeight());
		if (Math.max(size.width, size.height) > maxSide) {
			// The exact scale fits the longer side to maxSide, so 1024 / 2000 gives 1024 x 768 in
			// the example. Each side stays at least 1.
			float scale = (float) maxSide / Math.max(size.width, size.height);
			size = new Size(Math.max(1, Math.round(size.width * scale)), Math.max(1, Math.round(size.height * scale)));
			Bitmap scaled = Bitmap.createScaledBitmap(bitmap, size.width, size.height, true);
			// createScaledBitmap can return its input when the size is unchanged, and recycling it
			// then would destroy the result.
			if (scaled != bitmap) {
				bitmap.recycle();
			}
			bitmap = scaled;
		}
		resultSize.width = size.width;
		resultSize.height = size.height;
		return bitmap;
	}

	public static String readStringFromResource(Context context, int rawId) {
		try {
			InputStream inputStream = context.getResources().openRawResource(rawId);
			String text = new String(toByteArray(inputStream), "UTF-8");
			inputStream.close();
			return text;
		} catch (IOException e) {
			// An I/O failure becomes an unchecked exception, so callers need no try.
			throw new RuntimeException(e);
		}
	}

	public static AbsoluteLayout.LayoutParams cloneLayoutParams(AbsoluteLayout.LayoutParams params) {
		// A new object with the same size and position, so the copy can change without moving the
		// original's view.
		return new AbsoluteLayout.LayoutParams(params.width, params.height, params.x, params.y);
	}
}
