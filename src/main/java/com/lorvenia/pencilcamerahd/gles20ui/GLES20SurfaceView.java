/*
 * Hosts an OpenGL ES 2.0 view that draws the current image source through the selected filter,
 * renders only on request, and routes capture, share, save, print and recording requests to the
 * renderer. The active TextureProvider is either a live camera feed or a still JPEG. It is swapped
 * only on the GL thread via queueEvent, where the old provider is deactivated and the renderer
 * torn down first. Work that renders or touches GL state is queued to the GL thread, while results
 * meant for the UI, such as sharing, are posted back with post. Taking a picture replaces the
 * camera provider with a still provider built from the returned JPEG.
 */
package com.lorvenia.pencilcamerahd.gles20ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.opengl.GLSurfaceView;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.lorvenia.pencilcamerahd.core.CameraManager;
import com.lorvenia.pencilcamerahd.core.FilterManager;
import com.lorvenia.pencilcamerahd.core.IOHelper;
import com.lorvenia.pencilcamerahd.core.JniInterface;
import com.lorvenia.pencilcamerahd.core.ShareImage;
import com.lorvenia.pencilcamerahd.core.SingleMediaScanner;
import com.lorvenia.pencilcamerahd.core.SlideShowFrame;
import com.lorvenia.pencilcamerahd.ui.KeepAspectRatioResizer;
import com.ixvodex.plugin.api.Ixvodex;
import com.ixvodex.plugin.api.IxvodexCallbackListener;
import com.ixvodex.plugin.api.IxvodexResult;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;

public class GLES20SurfaceView extends GLSurfaceView {

    /**
     * Current image source. It is written only inside queued GL-thread events and stays null until
     * the first setter event runs.
     */
    TextureProvider textureProvider;

    boolean isSharingImage = false;
    FilterManager filterManager;
    GLES20Renderer renderer;

    TextureProviderChangeListener textureProviderChangeListener;


    public GLES20SurfaceView(Context c) {
        super(c);
        // Must come before setRenderer, because GLSurfaceView fixes the context version once the
        // renderer and its GL thread are set up.
        setEGLContextClientVersion(2);
        filterManager = new FilterManager();
        renderer = new GLES20Renderer(this, filterManager);
        super.setRenderer(renderer);
        // Frames are drawn only when requestRender is called, so the camera preview callback and
        // provider swaps drive every redraw.
        setRenderMode(RENDERMODE_WHEN_DIRTY);
    }

    public TextureProvider getTextureProvider() {
        return textureProvider;
    }

    public FilterManager getFilterManager() {
        return this.filterManager;
    }

    public CameraManager getCameraManager() {
        return CameraManager.getCameraManager();
    }

    /**
     * The flip flag is false for every static source built by these setters; takePicture is the
     * one place that passes the camera's flip state.
     */
    public void setStaticImageTextureProvider(File file) {
        setTextureProvider(new StaticImageTextureProvider(this, file, false));
    }

    public void setStaticImageTextureProvider(File f, int size) {
        setTextureProvider(new StaticImageTextureProvider(this, f, false, size));
    }

    public void setStaticImageTextureProvider(byte[] jpegImage, int maxSize) {
        setTextureProvider(new StaticImageTextureProvider(this, jpegImage, false, maxSize));
    }

    public void setStaticImageTextureProvider(byte[] jpegImage) {
        setTextureProvider(new StaticImageTextureProvider(this, jpegImage, false));
    }

    public void setCameraTextureProvider(final SurfaceView dummySurfaceView) {
        setTextureProvider(new LegacyCameraTextureProvider(this, dummySurfaceView));
    }

    /**
     * The camera type is set before the provider is built, so the provider's later CameraManager
     * calls see the requested type.
     */
    public void setCameraTextureProvider(final SurfaceView dummySurfaceView, final CameraManager.CameraTypeEnum cameraType) {
        CameraManager.getCameraManager().setCurrentCameraType(cameraType);
        setTextureProvider(new LegacyCameraTextureProvider(this, dummySurfaceView));
    }

    /**
     * Runs on the GL thread so the old provider's GL objects are released on the thread that owns
     * the context. The old provider is deactivated only when the renderer reports it is
     * initialized. After the swap the listener is told and a frame is requested, because rendering
     * is on demand and the new source would not otherwise be drawn.
     */
    private void setTextureProvider(final TextureProvider provider) {
        queueEvent(new Runnable() {
            @Override
            public void run() {
                if (renderer != null && renderer.isInitialized()) {
                    textureProvider.deactivate();
                    renderer.destroy();
                }

                textureProvider = provider;
                if (textureProviderChangeListener != null)
                    textureProviderChangeListener.textureProviderChanged();
                requestRender();
            }
        });

    }

    /**
     * Applies whatever FilterManager currently selects. The index changes on the caller's thread,
     * while the shader change is queued to the GL thread.
     */
    public void setFilter() {
        queueEvent(new Runnable() {
            @Override
            public void run() {
                renderer.changeFilter(filterManager.getCurrentFilter());
            }
        });
    }

    public void prevFilter() {
        filterManager.prev();
        setFilter();
    }

    public void setFilter(int index) {
        filterManager.setCurrentIndex(index);
        setFilter();
    }

    public void nextFilter() {
        filterManager.next();
        setFilter();
    }

    /**
     * Releases the provider's resources first (for the camera provider, the camera itself) and
     * then the renderer, on the GL thread.
     */
    public void deactivateRenderer() {
        queueEvent(new Runnable() {
            @Override
            public void run() {
                if (getTextureProvider() != null)
                    getTextureProvider().deactivate();
                renderer.destroy();
            }
        });
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Cleanup is queued after the superclass has handled the surface loss, and it uses the
        // same provider-then-renderer order as deactivateRenderer.
        super.surfaceDestroyed(holder);
        queueEvent(new Runnable() {
            @Override
            public void run() {
                if (getTextureProvider() != null)
                    getTextureProvider().deactivate();
                renderer.destroy();
            }
        });
    }

    /**
     * Does nothing unless the camera provider is active. The flip state is read now, while the
     * camera type still describes the shot. The returned JPEG bytes then replace the camera feed
     * with a still provider, and that queued swap deactivates the camera provider when the
     * renderer is initialized.
     */
    public void takePicture() {
        if (getTextureProvider() instanceof LegacyCameraTextureProvider) {
            final boolean isFlippedV = getTextureProvider().isTextureFlippedV();
            ((LegacyCameraTextureProvider) getTextureProvider()).takePicture(new Camera.PictureCallback() {
                @Override
                public void onPictureTaken(byte[] data, Camera camera) {
                    setTextureProvider(new StaticImageTextureProvider(GLES20SurfaceView.this, data, isFlippedV));
                }
            });
        }
    }

    public void registerRenderToSlideShowFrame(SlideShowFrame slideShowFrame) {
        renderer.registerSlideShowFrame(slideShowFrame);
    }

    /**
     * RGB_565 uses two bytes per pixel, so a 1280x960 bitmap takes 2,457,600 bytes.
     */
    private Bitmap createBitmapForCurrentImage(int w, int h) {
        return Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565);
    }

    public void shareCurrentImage(final ShareImage shareImage) {

        // This flag blocks overlapping shares. It is cleared on the UI thread once the written
        // file has been handed to shareTempFile, or at once when writing the file fails.
        if (!isSharingImage) {
            isSharingImage = true;
            queueEvent(new Runnable() {
                @Override
                public void run() {
                    try {
                        FileOutputStream fos = shareImage.createFileOutputStream();
                        try {
                            saveToFile(fos);
                        } finally {
                            fos.close();
                        }
                        // shareTempFile is posted so it runs on the UI thread rather than the GL
                        // thread, and only after the stream has been written and closed.
                        post(new Runnable() {
                            @Override
                            public void run() {
                                shareImage.shareTempFile();
                                isSharingImage = false;
                            }
                        });


                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                        isSharingImage = false;
                    } catch (IOException e) {
                        e.printStackTrace();
                        isSharingImage = false;
                    }
                }
            });
        }
    }

    /**
     * Renders the current image at the provider's original size into a JPEG, decodes it to a
     * Bitmap and uploads it. The native JPEG buffer and the bitmap stay alive until the upload
     * ends. Each terminal callback (success, failure, error) recycles the bitmap and frees the
     * buffer before notifying the listener.
     */
    public void print(final IIxvodexListener listener) {
        queueEvent(new Runnable() {
            @Override
            public void run() {

                final ByteBuffer jpegBuffer = renderer.renderToJpeg(getTextureProvider().originalTextureSize.width, getTextureProvider().originalTextureSize.height);
                byte[] buffer = new byte[jpegBuffer.limit()];
                jpegBuffer.get(buffer);

                final Bitmap bitmap = BitmapFactory.decodeByteArray(buffer, 0, buffer.length);
                Ixvodex.uploadImage(bitmap, getContext(), new IxvodexCallbackListener() {
                    @Override
                    public void onSuccess(IxvodexResult result) {
                        bitmap.recycle();
                        JniInterface.freeNativeBuffer(jpegBuffer);
                        listener.success();
                    }

                    @Override
                    public void onFailure(IxvodexResult result) {
                        bitmap.recycle();
                        JniInterface.freeNativeBuffer(jpegBuffer);
                        listener.failure();
                    }

                    @Override
                    public void onError(Exception error) {
                        bitmap.recycle();
                        JniInterface.freeNativeBuffer(jpegBuffer);
                        listener.failure();
                    }

                    @Override
                    public void onProgress(int bytesWritten, int totalSize) {
                        // Progress is a fraction of the total; for example, 512 of 2048 bytes
                        // gives 0.25.
                        listener.uploadProgress((float) bytesWritten / (float) totalSize);
                    }
                });

            }
        });

    }

    /**
     * Only still images are saved as a filter example, so a camera provider is skipped. The file
     * is handed to SingleMediaScanner only when the write succeeded.
     */
    public void saveCurrentImageAsFilterExample(final int index) {
        queueEvent(new Runnable() {
            @Override
            public void run() {
                if (getTextureProvider() instanceof StaticImageTextureProvider) {
                    File f = IOHelper.createFilterFile(index);
                    if (saveToFile(f))
                        new SingleMediaScanner(getContext(), f);
                }
            }
        });
    }

    /**
     * Nothing is saved until the provider has an original size. Output goes to the file returned
     * by IOHelper.createRandPhotoFile and is media-scanned only on success.
     */
    public void saveCurrentImageAsJpeg() {
        queueEvent(new Runnable() {
            @Override
            public void run() {
                if (getTextureProvider().originalTextureSize != null) {
                    File f = IOHelper.createRandPhotoFile();
                    if (saveToFile(f))
                        new SingleMediaScanner(getContext(), f);
                }
            }
        });
    }

    /**
     * This must run on the GL thread because it renders. The native buffer is freed even when the
     * write fails, the failure goes to the caller, and the caller owns and closes the stream.
     */
    private void saveToFile(FileOutputStream fos) throws IOException {
        // limit() marks the JPEG length in the native buffer, so exactly that many bytes are
        // copied into a heap array for the stream.
        ByteBuffer jpegBuffer = renderer.renderToJpeg(getTextureProvider().originalTextureSize.width, getTextureProvider().originalTextureSize.height);

        try {
            byte[] buffer = new byte[jpegBuffer.limit()];
            jpegBuffer.get(buffer);
            fos.write(buffer);
        } finally {
            JniInterface.freeNativeBuffer(jpegBuffer);
        }
    }

    /**
     * The file is opened and closed around the write. Errors are only printed, and the result
     * tells whether the whole image was written.
     */
    private boolean saveToFile(File f) {
        try {
            FileOutputStream fos = new FileOutputStream(f);
            try {
                saveToFile(fos);
            } finally {
                fos.close();
            }
            return true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Recording start and stop are queued, so the renderer changes state on the GL thread in the
     * order of the calls.
     */
    public void startRecording() {
        queueEvent(new Runnable() {
            @Override
            public void run() {
                renderer.startRecording();
            }
        });
    }

    public void stopRecording() {
        queueEvent(new Runnable() {
            @Override
            public void run() {
                renderer.stopRecording();
            }
        });
    }

    /**
     * Unlike the GL work above, these registrations call the renderer directly on the caller's
     * thread.
     */
    public void registerResizer(KeepAspectRatioResizer resizer) {
        renderer.registerResizer(resizer);
    }

    public boolean isRendererInitialized() {
        return renderer.isInitialized;
    }

    public TextureProviderChangeListener getTextureProviderChangeListener() {
        return textureProviderChangeListener;
    }

    public void setTextureProviderChangeListener(TextureProviderChangeListener textureProviderChangeListener) {
        this.textureProviderChangeListener = textureProviderChangeListener;
    }

    /**
     * Precondition: the camera provider must be active, because these three calls cast the
     * provider without a check.
     */
    public void zoomIn() {
        ((LegacyCameraTextureProvider) getTextureProvider()).zoomIn();
    }

    public void zoomOut() {
        ((LegacyCameraTextureProvider) getTextureProvider()).zoomOut();
    }

    public void autoFocus() {
        ((LegacyCameraTextureProvider) getTextureProvider()).focus();
    }

    public void setAfterRenderRunnable(Runnable r) {
        renderer.setAfterRenderCompleteRunnable(r);
    }
}
