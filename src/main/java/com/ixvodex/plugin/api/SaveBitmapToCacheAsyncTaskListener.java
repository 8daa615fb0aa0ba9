/*
 * Callback whose onCompleted does nothing by default; subclasses override it to receive the File.
 */
package com.ixvodex.plugin.api;

import java.io.File;

public class SaveBitmapToCacheAsyncTaskListener {
    public void onCompleted(File file){

    }
}
