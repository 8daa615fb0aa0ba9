/*
 * Records a video with a faked microphone and checks the button states, the timer text and the AVI
 * written to the public Movies folder. microphone installs an AudioRecord source that gives sound
 * only while feeding is set, and only until SOUND_BYTES, so the file's sound total is exact.
 * feeding and fed are shared between the test thread and the recorder's reading thread, hence the
 * atomics. The second test blocks the video folder with a plain file. It checks that a recording
 * which can't open its file undoes itself and lets the microphone go.
 */
package com.lorvenia.pencilcamerahd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Environment;
import android.os.Looper;

import com.lorvenia.pencilcamerahd.gles20ui.GLHost;
import com.lorvenia.pencilcamerahd.lib.R;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowAudioRecord;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Recording a video with sound.
 */
public class RecordingTest extends AppTestBase {

    /**
     * Each read gives at most 1000 bytes, so this total takes at least six reads; the AVI's
     * non-video chunks must add up to exactly this.
     */
    static final int SOUND_BYTES = 6000;

    final AtomicBoolean feeding = new AtomicBoolean(false);
    final AtomicInteger fed = new AtomicInteger();

    /**
     * The microphone: SOUND_BYTES of sound once feeding starts, silence before and after.
     */
    void microphone() {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] buffer, int offset, int size, boolean isBlocking) {
                // Example: with fed at 5500 and a 4096-byte buffer, n is min(1000, min(4096, 500))
                // = 500; once fed reaches 6000, n is 0 and reads give silence.
                int n = feeding.get() ? Math.min(1000, Math.min(size, SOUND_BYTES - fed.get())) : 0;
                if (n <= 0) {
                    try {
                        // The short sleep keeps the reading thread from spinning while there is no
                        // sound to give.
                        Thread.sleep(2);
                    } catch (InterruptedException e) {
                        return 0;
                    }
                    return 0;
                }
                for (int i = 0; i < n; i++) {
                    buffer[offset + i] = (byte) i;
                }
                fed.addAndGet(n);
                return n;
            }
        });
    }

    @After
    public void quietMicrophone() {
        // The source is static in ShadowAudioRecord, so it is cleared after each test to keep it
        // out of later tests.
        ShadowAudioRecord.clearSource();
    }

    static File videoFolder() {
        return new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "PencilCameraHD");
    }

    static int recordImage(MainActivity activity) {
        Drawable background = activity.mainView.getRecordButton().getBackground();
        // Takes drawable 3 of the button's state list; the resource it was created from tells
        // record2 from record, which is how the tests see the button blink.
        Drawable normal = ((StateListDrawable) background).getStateDrawable(3);
        return shadowOf(normal).getCreatedFromResId();
    }

    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void recordWritesTheFramesAndTheSoundIntoAVideo() throws Exception {
        microphone();
        MainActivity activity = startMain();
        activity.mainView.getRecordButton().performClick();
        // Sound starts only after the click, so all SOUND_BYTES belong to this recording.
        feeding.set(true);
        assertFalse(activity.mainView.getCameraButton().isEnabled());
        assertEquals("00:00", activity.mainView.getRecordTimeTextView().getText().toString());
        waitFor(() -> recordImage(activity) == R.drawable.record2);
        waitFor(() -> recordImage(activity) == R.drawable.record);
        waitFor(() -> activity.mainView.getRecordTimeTextView().getText().toString().equals("00:01"));

        // Three frames at 400 x 300 while recording; the header checks below expect exactly this
        // count and size.
        for (int i = 0; i < 3; i++) {
            GLHost.drawFrame(renderer(activity), 400, 300);
        }
        waitFor(() -> fed.get() == SOUND_BYTES);
        activity.mainView.getRecordButton().performClick();
        // One more frame after the stop click; the file still holds three, so it shows that a
        // frame drawn after stop is not written.
        GLHost.drawFrame(renderer(activity), 400, 300);
        idle(1200);
        assertEquals(R.drawable.record, recordImage(activity));
        assertEquals("", activity.mainView.getRecordTimeTextView().getText().toString());
        assertTrue(activity.mainView.getCameraButton().isEnabled());

        File[] videos = videoFolder().listFiles();
        assertEquals(1, videos.length);
        ByteBuffer avi = ByteBuffer.wrap(Files.readAllBytes(videos[0].toPath())).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals("RIFF", fourCC(avi, 0));
        // The RIFF size at offset 4 counts everything after the 8-byte RIFF id and size.
        assertEquals(avi.capacity() - 8, avi.getInt(4));
        // The avih chunk's data starts at 32, so in the AVI main header 32+16 is dwTotalFrames and
        // 32+32 and 32+36 are dwWidth and dwHeight.
        assertEquals("avih", fourCC(avi, 24));
        assertEquals(3, avi.getInt(32 + 16));
        assertEquals(400, avi.getInt(32 + 32));
        assertEquals(300, avi.getInt(32 + 36));
        int frames = 0;
        int sound = 0;
        // The walk starts at the fixed offset 324 and ends at idx1 or the end of the file; each
        // chunk is a 4-byte id, a 4-byte length, the data, and a pad byte when the length is odd.
        for (int at = 324; at < avi.capacity() - 8 && !fourCC(avi, at).equals("idx1"); ) {
            int length = avi.getInt(at + 4);
            if (fourCC(avi, at).equals("00dc")) {
                frames++;
                // Read little-endian, the bytes FF D8 give 0xD8FF, the JPEG start marker, so each
                // video chunk holds a JPEG frame.
                assertEquals(0xD8FF, avi.getShort(at + 8) & 0xFFFF);
            } else {
                // Every chunk that is not a video chunk counts as sound.
                sound += length;
            }
            // Example: a 1001-byte chunk at 400 moves the walk to 400 + 8 + 1001 + 1 = 1410.
            at += 8 + length + length % 2;
        }
        assertEquals(3, frames);
        assertEquals(SOUND_BYTES, sound);
    }

    static String fourCC(ByteBuffer buffer, int at) {
        return new String(buffer.array(), at, 4);
    }

    @Test
    public void recordThatCannotOpenItsFileStopsAgain() throws Exception {
        microphone();
        MainActivity activity = startMain();
        videoFolder().getParentFile().mkdirs();
        // A plain file where the video folder should be makes opening the video file fail.
        assertTrue(videoFolder().createNewFile());

        activity.mainView.getRecordButton().performClick();
        // Real time lets the background threads settle, and main-looper time runs the UI work they
        // posted, before anything is checked.
        Thread.sleep(700);
        idle(1300);
        assertTrue(activity.mainView.getCameraButton().isEnabled());
        assertEquals(R.drawable.record, recordImage(activity));
        assertEquals("", activity.mainView.getRecordTimeTextView().getText().toString());

        // The microphone was let go.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            assertFalse(thread.getName().equals("AudioRecorder"));
        }
    }
}
