/*
 * Callbacks for an image upload: outcome and fractional progress.
 */
package com.lorvenia.pencilcamerahd.gles20ui;

public interface IIxvodexListener {
    void success();
    void failure();
    void uploadProgress(float progress);
}
