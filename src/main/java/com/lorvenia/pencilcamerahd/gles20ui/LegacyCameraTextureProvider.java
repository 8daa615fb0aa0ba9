/*
 * Feeds live camera preview frames into three GL textures, one for each of the Y, U and V planes,
 * for the legacy fragment shader. activate creates the textures, picks preview and picture sizes,
 * allocates one callback buffer and starts the preview. onPreviewFrame then splits each frame into
 * the planes and requests a render, and loadTextures uploads them on the GL thread and hands the
 * buffer back to the camera. Because only one buffer is queued and it is returned after each
 * upload, the camera delivers at most one frame per upload. takePicture and deactivate both stop
 * this flow, but only deactivate releases the camera.
 */
package com.lorvenia.pencilcamerahd.gles20ui;

import android.content.Context;
import android.hardware.Camera;
import android.opengl.GLES20;
import android.util.Log;
import android.view.Display;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

import com.lorvenia.pencilcamerahd.core.CameraManager;
import com.lorvenia.pencilcamerahd.core.Size;
import com.lorvenia.pencilcamerahd.core.Utils;
import com.lorvenia.pencilcamerahd.lib.R;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;

public class LegacyCameraTextureProvider extends TextureProvider implements Camera.PreviewCallback {
    final static String TAG = "LegacyCameraTextureProvider";

    /**
     * Surface handed to the camera as its preview display. Frames are read through the preview
     * callback, not from this view.
     */
    SurfaceView sv;
    int[] textures;

    /**
     * previewBuffer is the single buffer the camera fills, and the three plane buffers are copies
     * that loadTextures reads. All four are sized in activate from the chosen preview size.
     */
    private byte[] previewBuffer;
    private byte[] yBuffer;
    private byte[] uBuffer;
    private byte[] vBuffer;
    /**
     * bufferReady is true while the planes hold a frame not yet uploaded. previewRunning gates
     * buffer recycling, render requests, zoom and focus.
     */
    private boolean bufferReady = false;
    private boolean previewRunning = false;

    /**
     * Zoom step, from 0 up to the camera's getMaxZoom. It starts at 0 for each provider.
     */
    int currentZoom = 0;

    public LegacyCameraTextureProvider(GLES20SurfaceView view, SurfaceView dummySurfaceView) {
        super(view);
        sv = dummySurfaceView;
    }

    @Override
    public String getVertexShaderData() {
        return Utils.readStringFromResource(view.getContext(), R.raw.vertex_shader);
    }

    @Override
    public String getFragmentShaderData() {
        return Utils.readStringFromResource(view.getContext(), R.raw.fragment_shader_legacy);
    }

    /**
     * Returns true after uploading a new frame, and false when no frame has arrived since the last
     * upload. It is synchronized on this together with onPreviewFrame, so the planes are not
     * rewritten mid-upload.
     */
    @Override
    public boolean loadTextures() {

        synchronized (this) {
            if (bufferReady) {

                GLES20.glActiveTexture(GLES20.GL_TEXTURE3);
                // GL_ALPHA stores one byte per texel, matching one sample per plane byte. Y is
                // full size, while U and V are half width and half height, so 640x480 luma comes
                // with 320x240 chroma.
                GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_ALPHA, originalTextureSize.width, originalTextureSize.height, 0, GLES20.GL_ALPHA, GLES20.GL_UNSIGNED_BYTE, ByteBuffer.wrap(yBuffer));
                checkGlError("after ybuffer");

                GLES20.glActiveTexture(GLES20.GL_TEXTURE4);
                GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_ALPHA, originalTextureSize.width / 2, originalTextureSize.height / 2, 0, GLES20.GL_ALPHA, GLES20.GL_UNSIGNED_BYTE, ByteBuffer.wrap(uBuffer));
                checkGlError("after ubuffer");

                GLES20.glActiveTexture(GLES20.GL_TEXTURE5);
                GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_ALPHA, originalTextureSize.width / 2, originalTextureSize.height / 2, 0, GLES20.GL_ALPHA, GLES20.GL_UNSIGNED_BYTE, ByteBuffer.wrap(vBuffer));
                checkGlError("after vbuffer");


                // The buffer goes back to the camera only after the upload and only while the
                // preview runs. After takePicture or deactivate, no further frame is requested.
                if (previewRunning) {
                    bufferReady = false;
                    CameraManager.getCameraManager().getCamera().addCallbackBuffer(previewBuffer);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * The program must be current, because glUniform1i sets uniforms of the current program.
     * Sampler uniforms are bound to texture units 3, 4 and 5, and then the camera is configured
     * and the preview started.
     */
    @Override
    public void activate(int w, int h, int program) {
        //1. vygenerovat textury
        textures = new int[4];
        GLES20.glGenTextures(4, textures, 0);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE3);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[0]);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);/*clamp to edge is*/
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);/*necessary for NPOT textures*/
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);/*GL_LINEAR*/
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "yTexture"), 3);

        GLES20.glActiveTexture(GLES20.GL_TEXTURE4);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[1]);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);/*clamp to edge is*/
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);/*necessary for NPOT textures*/
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);/*GL_LINEAR*/
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "uTexture"), 4);

        GLES20.glActiveTexture(GLES20.GL_TEXTURE5);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[2]);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);/*clamp to edge is*/
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);/*necessary for NPOT textures*/
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);/*GL_LINEAR*/
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "vTexture"), 5);


        //2. spojit camera a surfaceview
        Log.d(TAG, "Before openning camera...");


        WindowManager wm = (WindowManager) view.getContext().getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();

        // The preview is capped by both the texture limit and the display size; for example, a
        // 2048 limit and a 1920x1080 display give bounds of 1920x1080.
        int prevW = Math.min(maxTextureSize(), display.getWidth());
        int prevH = Math.min(maxTextureSize(), display.getHeight());

        Camera.Parameters param = CameraManager.getCameraManager().getCamera().getParameters();
        android.hardware.Camera.Size bestPreviewSize = getBestSize(param.getSupportedPreviewSizes(), prevW, prevH);

        // If no supported size fits within the bounds, the camera's current preview size is kept.
        if (bestPreviewSize == null) {
            bestPreviewSize = param.getPreviewSize();
        }

        originalTextureSize = new Size(bestPreviewSize.width, bestPreviewSize.height);

        param.setPreviewSize(originalTextureSize.width, originalTextureSize.height);


        // The picture size is bounded only by the texture limit, not by the display, and falls
        // back to the preview size when nothing fits.
        Camera.Size bestPictureSize = getBestSize(param.getSupportedPictureSizes(), maxTextureSize(), maxTextureSize());
        if (bestPictureSize == null) {
            bestPictureSize = param.getPreviewSize();
        }

        param.setPictureSize(bestPictureSize.width, bestPictureSize.height);

        param.set("orientation", "landscape");

        CameraManager.getCameraManager().getCamera().setParameters(param);


        // A frame has 12 bits per pixel: 640x480 gives 460,800 bytes for previewBuffer, 307,200
        // for Y and 76,800 each for U and V.
        previewBuffer = new byte[(originalTextureSize.width * 3 * originalTextureSize.height) / 2];
        yBuffer = new byte[(originalTextureSize.width * originalTextureSize.height)];
        uBuffer = new byte[(originalTextureSize.width * originalTextureSize.height) / 4];
        vBuffer = new byte[(originalTextureSize.width * originalTextureSize.height) / 4];

        SurfaceHolder sh = sv.getHolder();

        try {
            CameraManager.getCameraManager().getCamera().setPreviewDisplay(sh);
        } catch (IOException e) {
            e.printStackTrace();
        }

        // Cleared before the buffer is queued, so no stale plane data is uploaded before the first
        // callback.
        bufferReady = false;

        // With the buffer variant, the camera delivers frames only into buffers added with
        // addCallbackBuffer. This single buffer is re-added by loadTextures.
        CameraManager.getCameraManager().getCamera().setPreviewCallbackWithBuffer(this);
        CameraManager.getCameraManager().getCamera().addCallbackBuffer(previewBuffer);

        CameraManager.getCameraManager().getCamera().startPreview();
        previewRunning = true;

    }

    /**
     * Returns the listed 640x480 entry, or null when the list has none.
     */
    @SuppressWarnings("deprecation")
    public android.hardware.Camera.Size getBestSize640(List<android.hardware.Camera.Size> sizes) {
        for (Camera.Size s : sizes) {
            if (s.width == 640 && s.height == 480) {
                return s;
            }
        }
        return null;
    }

    @SuppressWarnings("deprecation")
    public android.hardware.Camera.Size getBestSize(List<android.hardware.Camera.Size> sizes, int maxW, int maxH) {
        if (sizes == null || sizes.size() <= 0) {
            return null;
        }


        android.hardware.Camera.Size bestSize = null;
        android.hardware.Camera.Size bestSize4to3 = null;
        for (int i = 0; i < sizes.size(); i++) {
            android.hardware.Camera.Size current = sizes.get(i);
            if (current.width <= maxW && current.height <= maxH) {
                if (bestSize == null) {
                    bestSize = current;
                }
                if (bestSize.width * bestSize.height < current.width * current.height) {
                    bestSize = current;
                }
                if (current.width / 4 * 3 == current.height) {
                    if (bestSize4to3 == null) {
                        bestSize4to3 = current;
                    }
                    if (bestSize4to3.width * bestSize4to3.height < current.width * current.height) {
                        bestSize4to3 = current;
                    }
                }
            }
        }
        if (bestSize4to3 != null) {
            return bestSize4to3;
        }
        return bestSize;
    }

    /**
     * Does nothing once the preview is stopped, so a repeated call is ignored. The frame flow
     * stops first. In auto or macro focus mode the picture is taken after the autofocus callback,
     * whatever its success flag; otherwise it is taken at once. Only the JPEG callback is
     * supplied.
     */
    public synchronized void takePicture(final Camera.PictureCallback jpegCallback) {
        if (previewRunning) {
            previewRunning = false;
            bufferReady = false;
            CameraManager.getCameraManager().getCamera().setPreviewCallback(null);
            String focusMode = CameraManager.getCameraManager().getCamera().getParameters().getFocusMode();
            if (focusMode.equals(android.hardware.Camera.Parameters.FOCUS_MODE_AUTO) || focusMode.equals(android.hardware.Camera.Parameters.FOCUS_MODE_MACRO)) {
                CameraManager.getCameraManager().getCamera().autoFocus(new Camera.AutoFocusCallback() {
                    @Override
                    public void onAutoFocus(boolean success, Camera camera) {
                        CameraManager.getCameraManager().getCamera().takePicture(null, null, null, jpegCallback);
                    }
                });
            } else {
                CameraManager.getCameraManager().getCamera().takePicture(null, null, null, jpegCallback);
            }
        }
    }

    /**
     * Must run on the GL thread because it deletes textures. The preview is stopped and its
     * callback cleared before the camera is released through CameraManager.
     */
    @Override
    public void deactivate() {
        previewRunning = false;
        bufferReady = false;
        CameraManager.getCameraManager().getCamera().stopPreview();
        Log.d(TAG, "Camera preview stopped.");
        CameraManager.getCameraManager().getCamera().setPreviewCallbackWithBuffer(null);
        CameraManager.getCameraManager().releaseCamera();
        if (textures != null) {
            GLES20.glDeleteTextures(textures.length, textures, 0);
        }
    }

    @Override
    public boolean isTextureFlippedV() {
        return (CameraManager.getCameraManager().getCurrentCameraType() == CameraManager.CameraTypeEnum.Front);
    }

    /**
     * Copies the frame out of the camera's buffer, so the buffer can be returned while the planes
     * stay intact. The Y plane is the first width*height bytes.
     */
    @Override
    synchronized public void onPreviewFrame(byte[] data, Camera camera) {

        int ySamples = originalTextureSize.width * originalTextureSize.height;
        for (int y = 0; y < ySamples; y++) {
            yBuffer[y] = data[y];
        }

        // Each chroma plane holds a quarter of the luma count; for 640x480 that is 76,800 V/U
        // pairs starting at byte 307,200.
        int uvSamples = (originalTextureSize.width * originalTextureSize.height) / 4;
        int uvSource = originalTextureSize.width * originalTextureSize.height;

        // chroma plane is interleaved V/U after the luma plane
        for (int uv = 0; uv < uvSamples; uv++) {
            vBuffer[uv] = data[uvSource++];
            uBuffer[uv] = data[uvSource++];
        }

        bufferReady = true;
        // Once takePicture or deactivate has cleared previewRunning, a frame already delivered is
        // still copied, but no render is requested.
        if (previewRunning)
            view.requestRender();
    }

    /**
     * Each call moves one zoom step, only while previewing and only when the camera supports zoom.
     * The step stops at getMaxZoom here and at 0 in zoomOut.
     */
    public void zoomIn() {
        if (previewRunning) {
            Camera.Parameters p = CameraManager.getCameraManager().getCamera().getParameters();
            if (p.isZoomSupported() && currentZoom < p.getMaxZoom()) {
                ++currentZoom;
                p.setZoom(currentZoom);
                Log.d("zoom", String.format("ZoomIN :%d", currentZoom));
                CameraManager.getCameraManager().getCamera().setParameters(p);
            }
        }
    }

    public void zoomOut() {
        if (previewRunning) {
            Camera.Parameters p = CameraManager.getCameraManager().getCamera().getParameters();
            if (p.isZoomSupported() && currentZoom > 0) {
                --currentZoom;
                p.setZoom(currentZoom);
                Log.d("zoom", String.format("ZoomOUT :%d", currentZoom));
                CameraManager.getCameraManager().getCamera().setParameters(p);
            }
        }
    }

    /**
     * Triggers a single autofocus only in auto or macro mode. The result is ignored, and other
     * modes do nothing.
     */
    public void focus() {
        if (previewRunning) {
            String focusMode = CameraManager.getCameraManager().getCamera().getParameters().getFocusMode();
            if (focusMode.equals(android.hardware.Camera.Parameters.FOCUS_MODE_AUTO) || focusMode.equals(android.hardware.Camera.Parameters.FOCUS_MODE_MACRO)) {
                CameraManager.getCameraManager().getCamera().autoFocus(new Camera.AutoFocusCallback() {
                    @Override
                    public void onAutoFocus(boolean success, Camera camera) {
                    }
                });
            }
        }

    }

}
