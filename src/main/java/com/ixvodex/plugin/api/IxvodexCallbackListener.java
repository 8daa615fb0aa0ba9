/*
 * Receives progress reports while bytes are sent, then success for a 2xx status, failure for other
 * statuses, or an error.
 */
package com.ixvodex.plugin.api;

/**
 * The outcome of Ixvodex.uploadImage. Its calls come from the upload's own thread.
 */
public interface IxvodexCallbackListener {
    void onSuccess(IxvodexResult result);
    void onFailure(IxvodexResult result);
    void onError(Exception error);
    /**
     * bytesWritten counts up block by block to totalSize, the JPEG's byte length.
     */
    void onProgress(int bytesWritten, int totalSize);
}
