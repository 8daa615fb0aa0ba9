/*
 * Chains three steps on one background thread: saveBitmapToCache, then loadFileInfo, then upload.
 * Each step hands its result to the next through a listener, and calls that listener before it
 * returns. The steps therefore run strictly in order, and nothing runs in parallel. Any exception
 * ends the chain and reaches the caller's onError. upload's status and body are wrapped in
 * IxvodexResult for onSuccess or onFailure.
 */
package com.ixvodex.plugin.api;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Scanner;

/**
 * Sends an image to the print service: saves it as a JPEG in the cache, reads its checksum and
 * size, and uploads the file by HTTP POST to the address in the app's string resource
 * print_service_url, with the checksum and size in headers.
 */
public class Ixvodex {

    /**
     * Returns at once, and the result arrives only through the listener. The bitmap is compressed
     * on the new thread, so it must stay unrecycled until then.
     */
    public static void uploadImage(final Bitmap bitmap, final Context context, final IxvodexCallbackListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // The address is a string resource looked up by name at run time, with
                    // "upload" appended directly. The value must end in a slash for the path to
                    // join, e.g. "/v1/" gives "/v1/upload". A missing resource makes getString
                    // throw, and the outer catch reports that through onError.
                    final String url = context.getString(context.getResources().getIdentifier("print_service_url", "string", context.getPackageName())) + "upload";
                    // saveBitmapToCache calls back before it returns, so every nested step runs on
                    // this thread.
                    saveBitmapToCache(bitmap, context, new SaveBitmapToCacheAsyncTaskListener() {
                        @Override
                        public void onCompleted(final File file) {
                            try {
                                loadFileInfo(file, new FileInfoLoadAsyncTaskListener() {
                                    @Override
                                    public void onCompleted(String checksum, ImageParams params) {
                                        upload(url, file, checksum, params, new RestRequestListener<String>() {
                                            @Override
                                            public void onProgress(int progress, int max) {
                                                listener.onProgress(progress, max);
                                            }

                                            @Override
                                            public void onError(Exception e) {
                                                listener.onError(e);
                                            }

                                            @Override
                                            public void onFailure(int statusCode, String response) {
                                                listener.onFailure(new IxvodexResult(statusCode, response));
                                            }

                                            @Override
                                            public void onSuccess(int statusCode, String response) {
                                                listener.onSuccess(new IxvodexResult(statusCode, response));
                                            }
                                        });
                                    }
                                });
                            } catch (Exception e) {
                                // Failures while reading the checksum or size land here; upload
                                // reports its own I/O errors through onError.
                                listener.onError(e);
                            }
                        }
                    });
                } catch (Exception e) {
                    // Covers the resource lookup and writing the JPEG.
                    listener.onError(e);
                }
            }
        }, "Ixvodex upload").start();
    }

    /**
     * Always writes the same cache file, so each upload overwrites the previous one's JPEG. The
     * file is kept after the upload ends. JPEG quality is 95 of 100.
     */
    static void saveBitmapToCache(Bitmap bitmap, Context context, SaveBitmapToCacheAsyncTaskListener listener) throws IOException {
        File file = new File(context.getCacheDir(), "ixvodex_upload.jpg");
        FileOutputStream out = new FileOutputStream(file);
        bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        out.close();
        // Called only after the stream is closed, so the later steps read the complete file.
        listener.onCompleted(file);
    }

    /**
     * Streams the file through MD5 in 8 KiB blocks, so memory use doesn't grow with the file size.
     */
    static void loadFileInfo(File file, FileInfoLoadAsyncTaskListener listener) throws IOException, NoSuchAlgorithmException {
        MessageDigest md5 = MessageDigest.getInstance("MD5");
        InputStream in = new FileInputStream(file);
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) != -1) {
            md5.update(buffer, 0, read);
        }
        in.close();
        // Two lowercase hex digits per byte give a 32-character checksum. %02x keeps the leading
        // zero, e.g. byte 0x0a becomes "0a".
        StringBuilder checksum = new StringBuilder();
        for (byte b : md5.digest()) {
            checksum.append(String.format("%02x", b));
        }
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Reads only the header, so the width and height come back in options without decoding any
        // pixels. The returned bitmap is null and ignored.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        // fileSize is the JPEG's length on disk, which upload declares as the exact body length.
        listener.onCompleted(checksum.toString(), new ImageParams(options.outWidth, options.outHeight, file.length()));
    }

    /**
     * Progress while sending, success on a 2xx answer, failure with the status and answer
     * otherwise, error when the service can't be reached.
     */
    static void upload(String url, File file, String checksum, ImageParams params, RestRequestListener<String> listener) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            // The body length is declared up front, so exactly fileSize bytes must be written. The
            // file is streamed rather than buffered whole in memory.
            connection.setFixedLengthStreamingMode((int) params.fileSize);
            connection.setRequestProperty("Content-Type", "image/jpeg");
            // The checksum and pixel size travel as request headers beside the raw JPEG body.
            connection.setRequestProperty("X-Checksum", checksum);
            connection.setRequestProperty("X-Image-Width", String.valueOf(params.width));
            connection.setRequestProperty("X-Image-Height", String.valueOf(params.height));
            OutputStream out = connection.getOutputStream();
            InputStream in = new FileInputStream(file);
            byte[] buffer = new byte[8192];
            int read, written = 0;
            // Progress is cumulative. With a 20000-byte file the calls report 8192, 16384 and
            // 20000, each out of 20000.
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
                written += read;
                listener.onProgress(written, (int) params.fileSize);
            }
            in.close();
            out.close();
            // Reading the status waits for the server's answer, which comes after the whole body
            // is sent.
            int status = connection.getResponseCode();
            // Statuses of 400 and above carry their body on the error stream, which can be null
            // when the server sent none.
            InputStream answer = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            // The \A delimiter matches only at the start of input, so next() returns the whole
            // body as one token. A missing or empty body gives "".
            Scanner scanner = answer == null ? null : new Scanner(answer, "UTF-8").useDelimiter("\\A");
            String response = scanner != null && scanner.hasNext() ? scanner.next() : "";
            connection.disconnect();
            // 3xx statuses go to onFailure as well.
            if (status >= 200 && status < 300) {
                listener.onSuccess(status, response);
            } else {
                listener.onFailure(status, response);
            }
        } catch (IOException e) {
            listener.onError(e);
        }
    }
}
