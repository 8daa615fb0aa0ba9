/*
 * Builds MainActivity on a device with two faked cameras, draws one GL frame by hand and saves a
 * software rendering of the whole window as a PNG. The cameras are registered before the activity
 * is built, so they exist when it is set up. The frame goes through GLHost because no real GL
 * surface exists. The drawing time is set by reflection right before the decor view is drawn, so
 * animated views paint at their current state. Nothing is asserted; the test prints only the
 * filter name and the camera type.
 */
package com.lorvenia.pencilcamerahd;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.hardware.Camera;
import android.os.SystemClock;
import android.view.View;

import com.lorvenia.pencilcamerahd.gles20ui.GLHost;
import com.lorvenia.pencilcamerahd.gles20ui.GLES20SurfaceView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;

import java.io.FileOutputStream;

/**
 * Starts the app in its host, as the README says: MainActivity on a device with a rear and a front
 * camera, one first frame drawn, the main screen written to target/main-screen.png. Not part of
 * the plain test run.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h450dp-land")
public class MainScreenExample {

    @Test
    public void start() throws Exception {
        Camera.CameraInfo rear = new Camera.CameraInfo();
        rear.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, rear);
        Camera.CameraInfo front = new Camera.CameraInfo();
        front.facing = Camera.CameraInfo.CAMERA_FACING_FRONT;
        ShadowCamera.addCameraInfo(1, front);

        // setup() takes the activity through create, start and resume and makes it visible, which
        // gives the renderer view the size that the frame below uses.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        GLES20SurfaceView rendererView = activity.mainView.getRendererView();
        GLHost.drawFrame(rendererView, rendererView.getWidth(), rendererView.getHeight());
        // The first run shows the help overlay; a tap hides it.
        activity.mainView.getHelpOverlayButton().performClick();

        View screen = activity.getWindow().getDecorView();
        // The host's part: a frame's drawing time, which the views' fade-in animations read.
        ReflectionHelpers.setField(ReflectionHelpers.getField(screen, "mAttachInfo"), "mDrawingTime", SystemClock.uptimeMillis());
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The relative path needs an existing target folder in the working directory; otherwise
        // the stream constructor throws FileNotFoundException.
        FileOutputStream out = new FileOutputStream("target/main-screen.png");
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        System.out.println("Main screen written to target/main-screen.png: filter "
                + activity.mainView.getFilterName().getText() + ", camera " + rendererView.getCameraManager().getCurrentCameraType());
    }
}
