/*
 * Drives MainActivity's gallery and share buttons under Robolectric and checks what reaches the
 * renderer and which activities get started. pick clicks the gallery button, checks the chooser it
 * starts, answers it, and then syncs the GL thread. That sync matters because the picked picture
 * is handed to the renderer there, so the texture provider only changes after the GL thread has
 * run. assertStill then reads the new provider's size and the accept and reject buttons. Every
 * test calls pick before it inspects the provider or presses share.
 */
package com.lorvenia.pencilcamerahd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;

import com.lorvenia.pencilcamerahd.gles20ui.GLHost;
import com.lorvenia.pencilcamerahd.gles20ui.LegacyCameraTextureProvider;
import com.lorvenia.pencilcamerahd.gles20ui.StaticImageTextureProvider;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * A picture from the gallery, and sharing the picture on screen.
 */
public class GalleryShareTest extends AppTestBase {

    /**
     * The gallery button, and the gallery's answer.
     */
    static void pick(MainActivity activity, Intent answer) {
        activity.mainView.getGalleryButton().performClick();
        // The gallery button starts a chooser for a result, and the pick intent rides inside it as
        // EXTRA_INTENT, so the chooser is the intent the result must answer.
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        Intent pick = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.getData());
        assertEquals("image/jpeg", pick.getType());
        // Robolectric matches the result to the pending request by its intent, which is why the
        // chooser is passed here and not the inner pick intent.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, answer);
        // Waits until the GL thread has taken the picked picture, so callers see the new texture
        // provider.
        GLHost.sync(renderer(activity));
    }

    static void assertStill(MainActivity activity, String size) {
        // The cast fails if the pick left the camera texture in place, as an answer with no data
        // does in the first test.
        StaticImageTextureProvider still = (StaticImageTextureProvider) renderer(activity).getTextureProvider();
        assertEquals(size, GLHost.originalSize(still));
        assertEquals(View.VISIBLE, activity.mainView.getAcceptButton().getVisibility());
        assertEquals(View.VISIBLE, activity.mainView.getRejectButton().getVisibility());
    }

    @Test
    public void galleryPictureShowsAsTheStill() throws Exception {
        MainActivity activity = startMain();
        // An answer with no data keeps the live camera provider.
        pick(activity, new Intent());
        assertTrue(renderer(activity).getTextureProvider() instanceof LegacyCameraTextureProvider);

        Uri content = Uri.parse("content://media/external/images/media/7");
        shadowOf(activity.getContentResolver()).registerInputStream(content, new ByteArrayInputStream(jpeg(200, 150)));
        pick(activity, new Intent().setData(content));
        assertStill(activity, "200x150");

        // The still is rejected first, and the next picture then comes from a file Uri instead of
        // a content Uri, so both ways of reading a pick are covered.
        activity.mainView.getRejectButton().performClick();
        File file = writeJpeg(activity.getCacheDir(), "picked.jpg", 90, 120);
        pick(activity, new Intent().setData(Uri.fromFile(file)));
        assertStill(activity, "90x120");
    }

    @Test
    public void shareSendsThePictureOnScreenAsAJpeg() throws Exception {
        MainActivity activity = startMain();
        pick(activity, new Intent().setData(Uri.fromFile(writeJpeg(activity.getCacheDir(), "picked.jpg", 240, 180))));
        activity.mainView.getShareButton().performClick();
        GLHost.sync(renderer(activity));

        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/jpeg", send.getType());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        // The stream here is a file Uri, so its path opens the written JPEG directly; 240x180
        // shows the share holds the picture at its own size.
        assertEquals("240x180", sizeOf(new File(stream.getPath())));
    }

    @Test
    public void shareOnAFullDiskSharesNothingAndTheNextShareRuns() throws Exception {
        MainActivity activity = startMain();
        pick(activity, new Intent().setData(Uri.fromFile(writeJpeg(activity.getCacheDir(), "picked.jpg", 240, 180))));
        // The disk is full: share.jpg leads to /dev/full.
        File shareFile = new File(activity.getExternalCacheDir(), "share.jpg");
        // Every write to /dev/full fails with no space left, so the share's JPEG write fails; the
        // test needs a system with /dev/full and symbolic links.
        Files.createSymbolicLink(shareFile.toPath(), Paths.get("/dev/full"));
        // Drops the chooser that pick started, so the null check below sees only what share
        // started.
        shadowOf(activity).clearNextStartedActivities();
        activity.mainView.getShareButton().performClick();
        GLHost.sync(renderer(activity));
        assertNull(shadowOf(activity).getNextStartedActivity());

        // With the link gone, the next share must reach the chooser, showing the failed share left
        // nothing blocking later ones.
        assertTrue(shareFile.delete());
        activity.mainView.getShareButton().performClick();
        GLHost.sync(renderer(activity));
        assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).getNextStartedActivity().getAction());
    }
}
