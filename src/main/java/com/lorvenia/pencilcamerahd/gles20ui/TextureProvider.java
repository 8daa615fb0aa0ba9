/*
 * Sets the contract between the renderer and a picture source. A subclass fills
 * originalTextureSize and reads its shaders through view's context, and the renderer calls
 * activate before loadTextures and deactivate when it is done. maxTextureSize and checkGlError are
 * GL helpers, so they also need the GL thread and its current context.
 */
package com.lorvenia.pencilcamerahd.gles20ui;

import android.opengl.GLES20;
import android.util.Log;

import com.lorvenia.pencilcamerahd.core.Size;

/**
 * A source of the picture that GLES20Renderer draws: its shaders, its textures and its size. All
 * but the constructor run on the GL thread.
 */
public abstract class TextureProvider {
    final static String TAG = "TextureProvider";

    GLES20SurfaceView view;
    /**
     * Set by subclasses, for example after decoding; it stays null until then.
     */
    Size originalTextureSize;

    public TextureProvider(GLES20SurfaceView view) {
        this.view = view;
    }

    public abstract String getVertexShaderData();

    /**
     * The fragment shader part that defines vTexCoord and getColor(vec2); the filter's part is
     * joined after it.
     */
    public abstract String getFragmentShaderData();

    /**
     * Uploads new texture data, if any; true when it did.
     */
    public abstract boolean loadTextures();

    /**
     * Creates the textures and binds the samplers of the program in use.
     */
    public abstract void activate(int w, int h, int program);

    public abstract void deactivate();

    public abstract boolean isTextureFlippedV();

    public int maxTextureSize() {
        int[] size = new int[1];
        // Needs a current GL context, so it only gives a real value on the GL thread.
        GLES20.glGetIntegerv(GLES20.GL_MAX_TEXTURE_SIZE, size, 0);
        return size[0];
    }

    public void checkGlError(String op) {
        int error;
        // glGetError returns and clears one error flag per call, so the loop drains them all and
        // none carries over into a later check; errors are only logged.
        while ((error = GLES20.glGetError()) != GLES20.GL_NO_ERROR) {
            Log.e(TAG, op + ": glError " + error);
        }
    }
}
