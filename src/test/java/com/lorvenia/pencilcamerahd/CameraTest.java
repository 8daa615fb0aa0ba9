/*
 * Drives MainActivity against Robolectric's ShadowCamera to test camera switching, capture, accept
 * and reject, and the hardware keys. takePicture plays the device's part of a shot: it completes
 * any autofocus the app asked for and calls the JPEG callback the app gave the camera. After each
 * UI action, GLHost.sync lets work on the GL thread finish, such as swapping the live preview
 * provider for the still one, before the tests check providers and button visibility.
 */
package com.lorvenia.pencilcamerahd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.hardware.Camera;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import com.lorvenia.pencilcamerahd.core.CameraManager;
import com.lorvenia.pencilcamerahd.core.CameraManager.CameraTypeEnum;
import com.lorvenia.pencilcamerahd.gles20ui.GLHost;
import com.lorvenia.pencilcamerahd.gles20ui.LegacyCameraTextureProvider;
import com.lorvenia.pencilcamerahd.gles20ui.StaticImageTextureProvider;

import org.junit.Test;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Arrays;

/**
 * Front and rear camera, taking a picture, accepting and rejecting it, and
 * the zoom, focus and camera keys.
 */
public class CameraTest extends AppTestBase {

    static Camera camera() {
        // Returns whatever camera the app holds right now; after a switch this is a different
        // object, so the tests call this again instead of keeping a copy.
        return CameraManager.getCameraManager().getCamera();
    }

    static void assertLiveControls(MainActivity activity) {
        // Live mode means the preview provider, capture and record buttons showing, and accept and
        // reject hidden.
        assertTrue(renderer(activity).getTextureProvider() instanceof LegacyCameraTextureProvider);
        assertEquals(View.VISIBLE, activity.mainView.getCameraButton().getVisibility());
        assertEquals(View.VISIBLE, activity.mainView.getRecordButton().getVisibility());
        assertEquals(View.GONE, activity.mainView.getAcceptButton().getVisibility());
        assertEquals(View.GONE, activity.mainView.getRejectButton().getVisibility());
    }

    /**
     * The camera button, then the device's part: it focuses and delivers the JPEG.
     */
    static void takePicture(MainActivity activity, byte[] jpeg) {
        Camera camera = camera();
        activity.mainView.getCameraButton().performClick();
        // Autofocus is completed with success only if the app asked for it, so the capture goes on
        // either way.
        if (shadowOf(camera).hasRequestedAutoFocus()) {
            shadowOf(camera).invokeAutoFocusCallback(true, camera);
        }
        // The callback the app passed to takePicture is read from the Camera's mJpegCallback field
        // and called directly with the test's bytes.
        Camera.PictureCallback callback = ReflectionHelpers.getField(camera, "mJpegCallback");
        callback.onPictureTaken(jpeg, camera);
        GLHost.sync(renderer(activity));
    }

    @Test
    public void frontAndRearButtonsSwitchTheCamera() {
        MainActivity activity = startMain();
        // startMain registered the rear camera as id 0 and the front as id 1; the rear one is used
        // first, so its own button is disabled.
        assertEquals(CameraTypeEnum.Rear, CameraManager.getCameraManager().getCurrentCameraType());
        assertFalse(activity.mainView.getBackCameraButton().isEnabled());
        assertTrue(activity.mainView.getFrontCameraButton().isEnabled());
        assertEquals(0, ShadowCamera.getLastOpenedCameraId());

        // Only an ACTION_DOWN is sent, and the asserts after the sync show that it is enough to
        // switch.
        activity.mainView.getFrontCameraButton().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        GLHost.sync(renderer(activity));
        assertTrue(activity.mainView.getBackCameraButton().isEnabled());
        assertFalse(activity.mainView.getFrontCameraButton().isEnabled());
        // The check that id 1 was opened comes only after a frame has been drawn.
        GLHost.drawFrame(renderer(activity), 400, 300);
        assertEquals(1, ShadowCamera.getLastOpenedCameraId());
        assertTrue(shadowOf(camera()).isPreviewing());
        // The front camera's texture reports a vertical flip.
        assertTrue(renderer(activity).getTextureProvider().isTextureFlippedV());

        activity.mainView.getBackCameraButton().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        GLHost.sync(renderer(activity));
        assertFalse(activity.mainView.getBackCameraButton().isEnabled());
        assertTrue(activity.mainView.getFrontCameraButton().isEnabled());
    }

    @Test
    public void aDeviceWithOnlyAFrontCameraKeepsTheRearButtonDisabled() {
        // Only one camera, a front one at id 0, and startMain is not used, so there is no rear
        // camera at all.
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_FRONT);
        MainActivity activity = start(MainActivity.class);
        GLHost.sync(renderer(activity));
        assertEquals(CameraTypeEnum.Front, CameraManager.getCameraManager().getCurrentCameraType());
        assertFalse(activity.mainView.getBackCameraButton().isEnabled());
        // Front is disabled because it is in use, and rear because there is none.
        assertFalse(activity.mainView.getFrontCameraButton().isEnabled());
    }

    @Test
    public void takenPictureReplacesThePreviewWithAcceptAndReject() {
        MainActivity activity = startMain();
        takePicture(activity, jpeg(320, 240));
        assertTrue(renderer(activity).getTextureProvider() instanceof StaticImageTextureProvider);
        // The preview stays stopped while the still is on screen.
        assertFalse(shadowOf(camera()).isPreviewing());
        assertEquals(View.VISIBLE, activity.mainView.getAcceptButton().getVisibility());
        assertEquals(View.VISIBLE, activity.mainView.getRejectButton().getVisibility());
        assertEquals(View.GONE, activity.mainView.getCameraButton().getVisibility());
        assertEquals(View.GONE, activity.mainView.getRecordButton().getVisibility());
    }

    @Test
    public void acceptSavesTheStillAndRejectDoesNot() {
        MainActivity activity = startMain();
        // The folder accepted pictures are saved to, under the public Pictures directory.
        File folder = new File(android.os.Environment.getExternalStoragePublicDirectory(
                android.os.Environment.DIRECTORY_PICTURES), "PencilCameraHD");
        takePicture(activity, jpeg(320, 240));
        activity.mainView.getRejectButton().performClick();
        GLHost.sync(renderer(activity));
        assertLiveControls(activity);
        // list() returns null if the folder doesn't exist yet; either way, reject wrote nothing.
        assertTrue(folder.list() == null || folder.list().length == 0);

        // A frame is drawn before the second shot, as startMain does before the first.
        GLHost.drawFrame(renderer(activity), 400, 300);
        takePicture(activity, jpeg(320, 240));
        activity.mainView.getAcceptButton().performClick();
        GLHost.sync(renderer(activity));
        assertLiveControls(activity);
        File[] saved = folder.listFiles();
        assertEquals(1, saved.length);
        // The file keeps the captured 320x240, not the 400x300 drawing size.
        assertEquals("320x240", sizeOf(saved[0]));
        // Exactly one path, the saved file's, is handed to the media scanner.
        assertEquals(Arrays.asList(saved[0].getAbsolutePath()),
                Arrays.asList(ShadowMediaScannerConnection.getSavedPaths().toArray()));
    }

    @Test
    public void keysZoomFocusAndTakeThePicture() {
        MainActivity activity = startMain();
        Camera.Parameters parameters = camera().getParameters();
        parameters.set("zoom-supported", "true");
        // With max zoom 2, the keys below go 0 → 1 → 2 → 2 (held at the maximum) → 1.
        parameters.set("max-zoom", "2");
        parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_AUTO);
        camera().setParameters(parameters);

        int[] keys = { KeyEvent.KEYCODE_ZOOM_IN, KeyEvent.KEYCODE_ZOOM_IN, KeyEvent.KEYCODE_ZOOM_IN, KeyEvent.KEYCODE_ZOOM_OUT };
        for (int key : keys) {
            activity.onKeyDown(key, new KeyEvent(KeyEvent.ACTION_DOWN, key));
        }
        assertEquals(1, camera().getParameters().getZoom());
        // 1 → 0 → 0: zoom stays at the lower bound.
        activity.onKeyDown(KeyEvent.KEYCODE_ZOOM_OUT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ZOOM_OUT));
        activity.onKeyDown(KeyEvent.KEYCODE_ZOOM_OUT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ZOOM_OUT));
        assertEquals(0, camera().getParameters().getZoom());

        // In FOCUS_MODE_AUTO the focus key asks the camera to autofocus.
        activity.onKeyDown(KeyEvent.KEYCODE_FOCUS, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_FOCUS));
        assertTrue(shadowOf(camera()).hasRequestedAutoFocus());

        // The camera key starts a capture, which goes through autofocus; the test then completes
        // the focus and delivers a 64x48 JPEG itself.
        activity.onKeyDown(KeyEvent.KEYCODE_CAMERA, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_CAMERA));
        shadowOf(camera()).invokeAutoFocusCallback(true, camera());
        Camera.PictureCallback callback = ReflectionHelpers.getField(camera(), "mJpegCallback");
        callback.onPictureTaken(jpeg(64, 48), camera());
        GLHost.sync(renderer(activity));
        assertTrue(renderer(activity).getTextureProvider() instanceof StaticImageTextureProvider);
    }
}
