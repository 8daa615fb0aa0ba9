/*
 * Carries the pixel width and height for upload's X-Image headers, and the byte length that upload
 * streams and measures progress against.
 */
package com.ixvodex.plugin.api;

/**
 * The size of an image file, sent with its upload.
 */
public class ImageParams {
    /**
     * Package-private, like the other fields; Ixvodex.upload reads them directly.
     */
    int width;
    int height;
    long fileSize;

    public ImageParams(int width, int height, long fileSize) {
        this.width = width;
        this.height = height;
        this.fileSize = fileSize;
    }
}
