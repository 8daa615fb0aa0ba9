/*
 * Tests printing end to end against a print service run as a separate Java process that stores
 * every accepted upload. A second test uses an in-process HttpServer that refuses every upload
 * with 400. Both bind loopback at the port of the print_service_url string, so the upload goes to
 * whichever one is running, and the two tests can't overlap. printAndWait clicks print and returns
 * the toast that ends the attempt, checking that the progress dialog is shown before it and closed
 * after it.
 */
package com.lorvenia.pencilcamerahd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import com.ixvodex.plugin.api.Ixvodex;
import com.ixvodex.plugin.api.IxvodexCallbackListener;
import com.ixvodex.plugin.api.IxvodexResult;
import com.lorvenia.pencilcamerahd.lib.R;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Printing the picture on screen through the print service (the stand-in in stubs/).
 */
public class PrintTest extends AppTestBase {

    static int servicePort() {
        // Only the port of the configured URL is used; the servers bind the loopback address, so
        // they are reached only if that URL's host is local.
        return Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.print_service_url)).getPort();
    }

    static Process startService(File store) throws Exception {
        // Starts the service with the JDK of this test run in the java launcher's single-file
        // source mode, passing the port and the order folder; inheritIO puts its log in the test
        // output.
        Process service = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/PrintService.java",
                String.valueOf(servicePort()), store.getPath()).inheritIO().start();
        // The process returns before the server listens, so this polls until a TCP connect to the
        // port succeeds.
        waitFor(() -> {
            try (Socket socket = new Socket(InetAddress.getLoopbackAddress(), servicePort())) {
                return true;
            } catch (Exception e) {
                return false;
            }
        });
        return service;
    }

    static String printAndWait(MainActivity activity) throws Exception {
        // Clears old toasts, so the wait below stops on this print's toast and not on one left
        // from an earlier print.
        ShadowToast.reset();
        activity.mainView.getPrintButton().performClick();
        ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertFalse(dialog.isShowing());
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void printSendsTheStillToTheServiceAndTellsTheUser() throws Exception {
        // nanoTime gives each run a fresh order folder, so the count below sees only this run's
        // order.
        File store = new File("target/print-test-orders-" + System.nanoTime());
        MainActivity activity = startMain();
        GalleryShareTest.pick(activity, new Intent().setData(Uri.fromFile(writeJpeg(activity.getCacheDir(), "p.jpg", 160, 120))));
        Process service = startService(store);
        try {
            assertEquals(activity.getString(R.string.print_done), printAndWait(activity));
            // Progress reaching 100 shows that upload progress was reported to the dialog all the
            // way.
            assertEquals(100, ((ProgressDialog) ShadowDialog.getLatestDialog()).getProgress());
            File[] orders = store.listFiles();
            assertEquals(1, orders.length);
            assertEquals("160x120", sizeOf(orders[0]));
        } finally {
            service.destroy();
            service.waitFor();
        }
        // The service has been destroyed and waited for, so this print meets nothing on the port
        // and must end with print_failed.
        assertEquals(activity.getString(R.string.print_failed), printAndWait(activity));
    }

    @Test
    public void refusedUploadReachesOnFailure() throws Exception {
        HttpServer refusing = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), servicePort()), 0);
        refusing.createContext("/upload", exchange -> {
            // The body is read in full before the 400 goes back, so the client finishes sending
            // and then reads a proper answer.
            exchange.getRequestBody().readAllBytes();
            byte[] answer = "checksum mismatch".getBytes();
            exchange.sendResponseHeaders(400, answer.length);
            exchange.getResponseBody().write(answer);
            exchange.close();
        });
        refusing.start();
        final AtomicReference<String> outcome = new AtomicReference<String>();
        try {
            Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
            Ixvodex.uploadImage(bitmap, RuntimeEnvironment.getApplication(), new IxvodexCallbackListener() {
                public void onSuccess(IxvodexResult result) {
                    outcome.set("success");
                }

                public void onFailure(IxvodexResult result) {
                    outcome.set(result.getStatusCode() + " " + result.getResponse());
                }

                public void onError(Exception error) {
                    outcome.set("error " + error);
                }

                public void onProgress(int bytesWritten, int totalSize) {
                }
            });
            // onProgress leaves the outcome null, so only one of the three end callbacks stops
            // this wait.
            waitFor(() -> outcome.get() != null);
        } finally {
            refusing.stop(0);
        }
        // Status and body together show the refusal reached onFailure and not onError.
        assertEquals("400 checksum mismatch", outcome.get());
    }
}
