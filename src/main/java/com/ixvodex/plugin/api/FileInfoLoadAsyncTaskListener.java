/*
 * Callback whose onCompleted does nothing by default; subclasses override it to receive a checksum
 * and ImageParams.
 */
package com.ixvodex.plugin.api;

public class FileInfoLoadAsyncTaskListener {
    public void onCompleted(String checksum, ImageParams params){

    }
}
