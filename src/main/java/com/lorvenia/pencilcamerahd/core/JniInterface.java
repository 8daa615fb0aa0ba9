/*
 * Every buffer parameter and result is a ByteBuffer typed as Object, as the casts require.
 * Decoding and resizing go through a Bitmap. toRGBA copies an ARGB_8888 bitmap's pixels out, which
 * Android stores as R, G, B, A bytes, and fromRGBA copies them back in. Each bitmap is recycled as
 * soon as its pixels have been copied.
 */
package com.lorvenia.pencilcamerahd.core;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;

/**
 * Image buffers for the renderer and JpegImage: JPEG decoding and encoding and RGBA resizing over
 * direct ByteBuffers, done with android.graphics. RGBA buffers hold 4 bytes per pixel, row by
 * row from the top.
 */
public class JniInterface {

	public static Object allocNativeBuffer(int size) {
		// Direct, so GL calls such as glReadPixels can write into it.
		return ByteBuffer.allocateDirect(size);
	}

	/**
	 * The buffers are garbage collected, so freeing only drops the caller's reference.
	 */
	public static void freeNativeBuffer(Object buffer) {
	}

	/**
	 * Writes the width and height into params[0] and params[1] and returns the RGBA pixels.
	 */
	public static Object decodeJpegBuffer(Object jpeg, int length, int[] params, int paramsLength) {
		byte[] data = new byte[length];
		// The duplicate reads from index 0 without moving the caller's position; the first length
		// bytes are taken whatever that position was.
		ByteBuffer source = ((ByteBuffer) jpeg).duplicate();
		source.position(0);
		source.get(data);
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;
		Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, length, options);
		if (bitmap == null) {
			throw new IllegalArgumentException("Not a JPEG image");
		}
		params[0] = bitmap.getWidth();
		params[1] = bitmap.getHeight();
		// The result holds width * height * 4 bytes with position 0; toRGBA recycles the bitmap.
		return toRGBA(bitmap);
	}

	/**
	 * Encodes params[0] x params[1] RGBA pixels, reports the byte count in params[3] and returns
	 * the JPEG with its limit at that count.
	 */
	public static Object encodeJpegBuffer(Object rgba, int[] params, int paramsLength) {
		Bitmap bitmap = fromRGBA((ByteBuffer) rgba, params[0], params[1]);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Quality 90 of 100; of params, only params[3] is written.
		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		bitmap.recycle();
		params[3] = out.size();
		ByteBuffer jpeg = ByteBuffer.allocateDirect(out.size());
		jpeg.put(out.toByteArray());
		// flip leaves the position at 0 and the limit at the byte count.
		jpeg.flip();
		return jpeg;
	}

	public static Object resizeRGBABuffer(Object rgba, int width, int height, int newWidth, int newHeight) {
		Bitmap bitmap = fromRGBA((ByteBuffer) rgba, width, height);
		Bitmap resized = Bitmap.createScaledBitmap(bitmap, newWidth, newHeight, true);
		// createScaledBitmap returns the same bitmap when the size doesn't change, and that one
		// must not be recycled before it is copied.
		if (resized != bitmap) {
			bitmap.recycle();
		}
		return toRGBA(resized);
	}

	private static ByteBuffer toRGBA(Bitmap bitmap) {
		ByteBuffer rgba = ByteBuffer.allocateDirect(bitmap.getWidth() * bitmap.getHeight() * 4);
		bitmap.copyPixelsToBuffer(rgba);
		// The caller's bitmap is recycled here and can't be used afterwards.
		bitmap.recycle();
		// copyPixelsToBuffer advances the position, so rewinding lets readers start at the first
		// pixel.
		rgba.position(0);
		return rgba;
	}

	private static Bitmap fromRGBA(ByteBuffer rgba, int width, int height) {
		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		// The buffer must hold at least width * height * 4 bytes from index 0. The duplicate
		// leaves the caller's position alone.
		ByteBuffer pixels = rgba.duplicate();
		pixels.position(0);
		bitmap.copyPixelsFromBuffer(pixels);
		return bitmap;
	}
}
