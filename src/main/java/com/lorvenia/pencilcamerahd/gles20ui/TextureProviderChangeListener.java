/*
 * Lets other code react once the renderer has swapped providers.
 */
package com.lorvenia.pencilcamerahd.gles20ui;

public interface TextureProviderChangeListener {
    /**
     * Called on the GL thread once a new provider is in place.
     */
    void textureProviderChanged();
}
