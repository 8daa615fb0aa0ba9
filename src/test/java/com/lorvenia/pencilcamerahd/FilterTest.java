/*
 * Tests that the renderer draws the live camera through the current filter and that the buttons,
 * sliders and picker screen change that filter. The fragment shader is the provider's part
 * followed by the filter's part, so assertShows checks the end of the shader after a drawn frame.
 * assertShows also checks the filter name and the three sliders. The sliders change a filter's
 * values only when released, and the values stay with that Filter object when the current filter
 * changes.
 */
package com.lorvenia.pencilcamerahd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.SeekBar;

import com.lorvenia.pencilcamerahd.core.CameraManager;
import com.lorvenia.pencilcamerahd.core.Filter;
import com.lorvenia.pencilcamerahd.core.FilterManager;
import com.lorvenia.pencilcamerahd.core.Utils;
import com.lorvenia.pencilcamerahd.gles20ui.GLHost;
import com.lorvenia.pencilcamerahd.gles20ui.LegacyCameraTextureProvider;
import com.lorvenia.pencilcamerahd.lib.R;
import com.lorvenia.pencilcamerahd.ui.CustomSliderView;

import org.junit.Test;
import org.robolectric.shadows.ShadowCamera;

/**
 * The live camera through the current filter, previous / next filter, the sliders
 * and the filter picker.
 */
public class FilterTest extends AppTestBase {

    static String shaderOf(MainActivity activity, Filter filter) {
        // Reads the filter's own shader source, the part that goes after the provider's part.
        return Utils.readStringFromResource(activity, filter.getShaderResourceId());
    }

    static void assertShows(MainActivity activity, Filter filter) {
        assertEquals(filter.getName(), activity.mainView.getFilterName().getText().toString());
        assertEquals(filter.getBrightness(), activity.mainView.getSeekBar1().getProgress());
        assertEquals(filter.getContrast(), activity.mainView.getSeekBar2().getProgress());
        assertEquals(filter.getContours(), activity.mainView.getSeekBar3().getProgress());
        // Draws a frame first so the shader is built for the filter that is current now.
        GLHost.drawFrame(renderer(activity), 400, 300);
        // endsWith, because the provider's part comes before the filter's part.
        assertTrue(GLHost.fragmentShader(renderer(activity)).endsWith(shaderOf(activity, filter)));
    }

    @Test
    public void mainScreenShowsTheLiveCameraThroughTheCurrentFilter() {
        MainActivity activity = startMain();
        assertTrue(renderer(activity).getTextureProvider() instanceof LegacyCameraTextureProvider);
        ShadowCamera camera = shadowOf(CameraManager.getCameraManager().getCamera());
        assertTrue(camera.isPreviewing());
        String shader = GLHost.fragmentShader(renderer(activity));
        // The legacy camera provider's part comes first.
        assertTrue(shader.startsWith(Utils.readStringFromResource(activity, R.raw.fragment_shader_legacy)));
        assertShows(activity, renderer(activity).getFilterManager().getCurrentFilter());

        // A preview frame is uploaded on the next frame, which hands the buffer back to the camera.
        int buffers = camera.getAddedCallbackBuffers().size();
        camera.invokePreviewCallback(camera.getAddedCallbackBuffers().get(0));
        GLHost.drawFrame(renderer(activity), 400, 300);
        // The buffer handed back after the upload is the one extra entry.
        assertEquals(buffers + 1, camera.getAddedCallbackBuffers().size());
    }

    @Test
    public void previousAndNextFilterShowTheFilterAndWrapAround() {
        MainActivity activity = startMain();
        FilterManager filters = renderer(activity).getFilterManager();
        // Starting from index 0: right gives 1, left twice gives 0 and then the last filter, and
        // right from the last wraps to 0.
        activity.mainView.getRightButton().performClick();
        assertShows(activity, filters.get(1));
        activity.mainView.getLeftButton().performClick();
        activity.mainView.getLeftButton().performClick();
        assertShows(activity, filters.get(filters.size() - 1));
        activity.mainView.getRightButton().performClick();
        assertShows(activity, filters.get(0));
    }

    static void release(CustomSliderView slider, int value) {
        // setProgress alone doesn't fire the tracking callbacks, so the start and stop of a touch
        // are called by hand; the values are applied only when tracking stops.
        slider.setProgress(value);
        SeekBar.OnSeekBarChangeListener listener = shadowOf(slider).getOnSeekBarChangeListener();
        listener.onStartTrackingTouch(slider);
        listener.onStopTrackingTouch(slider);
    }

    @Test
    public void slidersTuneTheCurrentFilterAndTheValuesStayWithIt() {
        MainActivity activity = startMain();
        Filter filter = renderer(activity).getFilterManager().getCurrentFilter();
        release(activity.mainView.getSeekBar1(), 11);
        release(activity.mainView.getSeekBar2(), 22);
        release(activity.mainView.getSeekBar3(), 33);
        // A slider moved without being released changes nothing.
        activity.mainView.getSeekBar1().setProgress(90);

        // Switching away and back loads the sliders from the filter again, so the unreleased 90
        // gives way to 11.
        activity.mainView.getRightButton().performClick();
        activity.mainView.getLeftButton().performClick();
        assertEquals(11, filter.getBrightness());
        assertEquals(22, filter.getContrast());
        assertEquals(33, filter.getContours());
        assertShows(activity, filter);
    }

    @Test
    public void filterPickedOnThePickerScreenBecomesCurrent() {
        MainActivity activity = startMain();
        activity.mainView.getFilterPickerButton().performClick();
        // The picker is started for a result; this request is kept so the result can be delivered
        // to it later.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(FilterPickerActivity.class.getName(), request.getComponent().getClassName());

        // The test starts the picker itself.
        FilterPickerActivity picker = start(FilterPickerActivity.class);
        FilterManager filters = renderer(activity).getFilterManager();
        // One button for each filter.
        assertEquals(filters.size(), picker.mainView.getButtons().size());
        picker.mainView.getButtons().get(2).performClick();
        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());

        // Hands the picker's result to the main activity, which makes filter 2 current.
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
        assertShows(activity, filters.get(2));
    }
}
