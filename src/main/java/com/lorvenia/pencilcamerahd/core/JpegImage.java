/*
 * Holds one image as JPEG bytes and as an RGBA buffer and converts between them through native
 * calls. The caller loads or sets JPEG bytes, then calls decode or decodeToFitSquare to get RGBA
 * data; encode goes back the other way. The params array carries width and height at entries 0 and
 * 1 and the encoded size at entry 3. The releaseRGBAData flag tracks whether the RGBA buffer was
 * produced natively, so that release frees only those buffers.
 */
package com.lorvenia.pencilcamerahd.core;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;

public class JpegImage {

	/**
	 * Passed to the native decode and encode calls; getWidth and getHeight read entries 0 and 1.
	 */
	int params[] = new int[5];
	byte[] jpegData;
	ByteBuffer rgbaData;
	boolean releaseRGBAData = false;
	
	public void loadJpegDataFromRawResource(Context context, int rawId) throws IOException {
		InputStream inputStream = context.getResources().openRawResource(rawId);
		loadJpegDataFromStream(inputStream);
		inputStream.close();
	}
	
	public void loadJpegDataFromStream(InputStream inputStream) throws IOException {
		setJpegData(Utils.toByteArray(inputStream));
	}

	public void setJpegData(byte[] jpegData) {
		this.jpegData = jpegData;
	}

	public void setRGBAData(ByteBuffer rgbaData,int width,int height) {
		this.rgbaData = rgbaData;
		// A caller-supplied buffer is not freed by release.
		this.releaseRGBAData = false;
		params[0] = width;
		params[1] = height;
	}

	/**
	 * Scales the longer side down to screenSize and keeps the aspect ratio, rounding the other
	 * side up; e.g. screen 1000 and bitmap 4000x3000 gives 1000x750. A square bitmap becomes
	 * screenSize by screenSize.
	 */
	private Size getBestSizeForSquare(int screenSize,Size bitmapSize) {			
		//resize
		 if(bitmapSize.width>screenSize || bitmapSize.height>screenSize)
		    {
		
		    	int newWidth = screenSize;
		    	int newHeight = screenSize;
		    	if(bitmapSize.width>bitmapSize.height)
		    	{
		    		newHeight = (int) Math.ceil(((float)screenSize/(float)bitmapSize.width)*(float)bitmapSize.height);   		
		    	}else if(bitmapSize.width<bitmapSize.height)
		    	{
		    		newWidth = (int) Math.ceil(((float)screenSize/(float)bitmapSize.height)*(float)bitmapSize.width);
		    	}
		    	
		    	return new Size(newWidth,newHeight);    	
		    }else
		    {
		    	return bitmapSize;
		    }
	}
	
	public void decodeToFitSquare(int screenSideSizeInPixels)
	{
		decode();

	    	//check if resize is necessary
		    if(screenSideSizeInPixels<getWidth() || screenSideSizeInPixels<getHeight())
		    {	
		    	Size bestSize = getBestSizeForSquare(screenSideSizeInPixels, new Size(getWidth(), getHeight()));
		    	// Resize before freeing, because the resize reads from the full-size buffer.
		    	ByteBuffer resizedRGBA = (ByteBuffer)JniInterface.resizeRGBABuffer(rgbaData, getWidth(), getHeight(), bestSize.width, bestSize.height);
		    	
		    	params[0] = bestSize.width;
				params[1] = bestSize.height;
				
				JniInterface.freeNativeBuffer(rgbaData);
				rgbaData = resizedRGBA;
				releaseRGBAData = true;
		    }
	}
	
	public void decode() {

		ByteBuffer jpegNativeBuffer = (ByteBuffer) JniInterface.allocNativeBuffer(jpegData.length);
		jpegNativeBuffer.put(jpegData);
		((Buffer) jpegNativeBuffer).position(0);
		rgbaData = (ByteBuffer) JniInterface.decodeJpegBuffer(jpegNativeBuffer, jpegData.length, params,
				params.length);
		releaseRGBAData = true;
		JniInterface.freeNativeBuffer(jpegNativeBuffer);
		
	}

	public ByteBuffer getRGBAByteBuffer() {
		return rgbaData;
	}
	public byte[]  getJpegData() {
		return jpegData;
	}

	public void encode() {
		ByteBuffer encodeJpegBuffer = (ByteBuffer) JniInterface.encodeJpegBuffer(rgbaData, params,
				params.length);
		// The encoded length is read from params[3] after the native call.
		int outputJpegSize = params[3];
		jpegData = new byte[outputJpegSize];
		encodeJpegBuffer.get(jpegData);
		JniInterface.freeNativeBuffer(encodeJpegBuffer);
	}

	public int getWidth() {
		return params[0];
	}

	public int getHeight() {
		return params[1];
	}

	public void release() {
		
		if(releaseRGBAData)
		{	
			JniInterface.freeNativeBuffer(rgbaData);
		}
		// Cleared even when the buffer is not freed.
		rgbaData = null;
		
	}
}
