/*
 * Lets tests run code on a GLES20SurfaceView's GL thread, wait for it, and reach the renderer and
 * texture fields from the view's own package. Every call goes through onGlThread. It queues a
 * Runnable, blocks until that has run, and rethrows any failure on the test thread as an
 * AssertionError. It then idles the main looper, so UI work posted by the GL code has run before
 * the caller makes its checks.
 */
package com.lorvenia.pencilcamerahd.gles20ui;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Plays the host's part for GLES20SurfaceView under Robolectric, whose GLSurfaceView never gets a
 * surface: runs work on the view's GL thread and calls the renderer as a surface would.
 */
public class GLHost {

    /**
     * Runs r on the GL thread after everything queued before it, then runs the UI thread's posted
     * work.
     */
    public static void onGlThread(GLES20SurfaceView view, final Runnable r) {
        final CountDownLatch done = new CountDownLatch(1);
        // The array lets the anonymous class hand the failure back; the latch's countDown before
        // await returns makes that write visible to the waiting thread.
        final Throwable[] failure = new Throwable[1];
        view.queueEvent(new Runnable() {
            @Override
            public void run() {
                try {
                    r.run();
                } catch (Throwable t) {
                    failure[0] = t;
                }
                // Counted down after a failure too, so the test doesn't sit out the timeout.
                done.countDown();
            }
        });
        try {
            // The 20-second limit turns a stuck or dead GL thread into a failed test rather than a
            // hang.
            if (!done.await(20, TimeUnit.SECONDS)) {
                throw new AssertionError("GL thread did not answer");
            }
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        if (failure[0] != null) {
            throw new AssertionError(failure[0]);
        }
        // Runs what the GL code posted to the UI thread, so views are up to date when the caller
        // checks them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * An empty task: this returns once everything queued earlier on the GL thread has run.
     */
    public static void sync(GLES20SurfaceView view) {
        onGlThread(view, new Runnable() {
            @Override
            public void run() {
            }
        });
    }

    /**
     * A surface of w x h appears and one frame is drawn.
     */
    public static void drawFrame(final GLES20SurfaceView view, final int w, final int h) {
        onGlThread(view, new Runnable() {
            @Override
            public void run() {
                // The renderer receives null for GL10 and EGLConfig, so it must not use them.
                view.renderer.onSurfaceCreated(null, null);
                view.renderer.onSurfaceChanged(null, w, h);
                view.renderer.onDrawFrame(null);
            }
        });
    }

    public static GLES20Renderer renderer(GLES20SurfaceView view) {
        return view.renderer;
    }

    public static String originalSize(TextureProvider provider) {
        return provider.originalTextureSize.width + "x" + provider.originalTextureSize.height;
    }

    /**
     * The program's fragment shader, as last linked.
     */
    public static String fragmentShader(GLES20SurfaceView view) {
        return view.renderer.fragmentShader;
    }
}
