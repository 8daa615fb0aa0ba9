/*
 * Robolectric base for the app's tests. Each test registers shadow cameras with addCamera, then
 * starts activities through start so that finishActivities can tear them down afterwards.
 * resetCamera clears the shared CameraManager before every test. startMain adds the usual two
 * cameras. The jpeg and sizeOf helpers make and measure images, and waitFor drives the main
 * looper.
 */
package com.lorvenia.pencilcamerahd;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.os.Looper;

import com.lorvenia.pencilcamerahd.core.CameraManager;
import com.lorvenia.pencilcamerahd.gles20ui.GLHost;
import com.lorvenia.pencilcamerahd.gles20ui.GLES20SurfaceView;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * The device for the app's tests: a landscape screen, a rear and a front camera unless a test
 * says otherwise, and the app's one camera released between tests.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h450dp-land")
public abstract class AppTestBase {

    /**
     * Controllers in start order; JUnit builds a new instance for each test, so the list only
     * holds one test's activities.
     */
    List<ActivityController<?>> started = new ArrayList<ActivityController<?>>();

    @Before
    public void resetCamera() {
        // CameraManager is one shared instance, so without this a camera or camera type from the
        // last test would carry over.
        CameraManager.getCameraManager().releaseCamera();
        CameraManager.getCameraManager().setCurrentCameraType(null);
    }

    @After
    public void finishActivities() {
        for (ActivityController<?> controller : started) {
            controller.pause().stop().destroy();
        }
    }

    static void addCamera(int id, int facing) {
        Camera.CameraInfo info = new Camera.CameraInfo();
        info.facing = facing;
        // The ids registered here are the only cameras the app can find.
        ShadowCamera.addCameraInfo(id, info);
    }

    <T extends Activity> T start(Class<T> activityClass) {
        // setup() takes the activity through create, start and resume.
        ActivityController<T> controller = Robolectric.buildActivity(activityClass).setup();
        started.add(controller);
        return controller.get();
    }

    /**
     * MainActivity on a device with a rear and a front camera, the help overlay of the first run
     * tapped away and one frame drawn.
     */
    MainActivity startMain() {
        addCamera(0, Camera.CameraInfo.CAMERA_FACING_BACK);
        addCamera(1, Camera.CameraInfo.CAMERA_FACING_FRONT);
        MainActivity activity = start(MainActivity.class);
        // Taps away the help overlay, which otherwise covers the controls on the first run.
        activity.mainView.getHelpOverlayButton().performClick();
        GLHost.drawFrame(renderer(activity), 400, 300);
        return activity;
    }

    static GLES20SurfaceView renderer(MainActivity activity) {
        return activity.mainView.getRendererView();
    }

    static byte[] jpeg(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // One solid, opaque fill, so the file's content and size depend only on width, height and
        // quality.
        bitmap.eraseColor(0xFF3366CC);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    static File writeJpeg(File folder, String name, int width, int height) throws IOException {
        folder.mkdirs();
        File file = new File(folder, name);
        FileOutputStream out = new FileOutputStream(file);
        out.write(jpeg(width, height));
        out.close();
        return file;
    }

    /**
     * Width x height of a JPEG file.
     */
    static String sizeOf(File file) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Only the header is read: no bitmap is returned, but outWidth and outHeight are filled,
        // so a 320x240 file gives "320x240".
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        return options.outWidth + "x" + options.outHeight;
    }

    /**
     * Runs the UI thread's work, its clock keeping pace, until the condition holds, for at most
     * 20 s.
     */
    static void waitFor(Callable<Boolean> condition) throws Exception {
        // A wall-clock deadline; the looper's own clock advances separately below.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // The real sleep gives other threads time to run, and idleFor moves the main looper's
            // clock ahead 20 ms, running tasks that are due; the condition is checked again after
            // each round.
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        }
    }
}
