/*
 * Checks the slide show's empty screen, then own photos shown as framed image views, then other
 * photos shown on a GL surface, and finally that leaving the screen stops the timer. frames reads
 * the image views' layout params as the frame sizes on screen. The steps must run in this order
 * within one test. The own photo is deleted before the other photo is written, so each
 * SlideShowActivity finds only one kind of picture.
 */
package com.lorvenia.pencilcamerahd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.view.View;
import android.widget.ImageView;

import com.lorvenia.pencilcamerahd.gles20ui.GLHost;
import com.lorvenia.pencilcamerahd.gles20ui.GLES20SurfaceView;
import com.lorvenia.pencilcamerahd.gles20ui.StaticImageTextureProvider;
import com.lorvenia.pencilcamerahd.ui.SlideShowLayout;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The slide show.
 */
public class SlideShowTest extends AppTestBase {

    /**
     * The framed photos on the screen, as width x height.
     */
    static List<String> frames(SlideShowLayout layout) {
        List<String> frames = new ArrayList<String>();
        for (int i = 0; i < layout.getChildCount(); i++) {
            View child = layout.getChildAt(i);
            if (child instanceof ImageView) {
                frames.add(child.getLayoutParams().width + "x" + child.getLayoutParams().height);
            }
        }
        return frames;
    }

    @Test
    public void slideShowShowsOwnPhotosAsTheyAreAndOthersThroughAFilter() throws Exception {
        MainActivity main = start(MainActivity.class);
        main.mainView.getSlideShowButton().performClick();
        assertEquals(SlideShowActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        SlideShowActivity empty = start(SlideShowActivity.class);
        // With no pictures there is nothing to wait for, so a fixed 300 ms sleep gives the loading
        // time to finish before the empty check.
        Thread.sleep(300);
        waitFor(() -> true);
        assertTrue(frames(empty.mainView).isEmpty());

        // The cell is 24 x 14 of the 32 x 18 grid: 600 x 350 on this screen.
        File own = writeJpeg(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "PencilCameraHD"), "own.jpg", 640, 480);
        SlideShowActivity show = start(SlideShowActivity.class);
        waitFor(() -> frames(show.mainView).size() == 1);
        // 640x480 at the cell's 600 width keeps 4:3: 600 x 450.
        assertEquals("[600x450]", frames(show.mainView).toString());

        assertTrue(own.delete());
        writeJpeg(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera"), "other.jpg", 800, 600);
        // The layout's GL view is private, so it is read by a field name that must match the field
        // in SlideShowLayout.
        GLES20SurfaceView surfaceView = ReflectionHelpers.getField(show.mainView, "surfaceView");
        // Every poll syncs the GL thread, since that is where the decoded picture reaches the
        // view's texture provider.
        waitFor(() -> {
            GLHost.sync(surfaceView);
            return surfaceView.getTextureProvider() instanceof StaticImageTextureProvider;
        });
        // Decoded to fit the cell's width.
        assertEquals("600x450", GLHost.originalSize(surfaceView.getTextureProvider()));
        // 466x350 is the 600x450 picture at the cell's 350 height: 350 * 600 / 450 = 466.7, cut to
        // 466.
        GLHost.drawFrame(surfaceView, 350, 25);
        waitFor(() -> frames(show.mainView).equals(Arrays.asList("466x350")));

        // Leaving the screen stops the timer.
        started.remove(started.size() - 1).pause().stop().destroy();
        assertNull(ReflectionHelpers.getField(show.mainView, "timer"));
    }
}
