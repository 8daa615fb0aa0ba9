/*
 * Holds a JPEG still and shows it as the picture, decoding it once in the constructor so its size
 * is known before any GL work. The three short constructors all lead to the byte-array one, with
 * maxSize 0 meaning no limit. On the GL thread the order is activate, then loadTextures, then
 * deactivate. activate creates the texture and clears textureLoaded, loadTextures uploads the
 * decoded pixels once for each activate, and deactivate deletes the texture and frees the pixels.
 * activate decodes the pixels again if deactivate has freed them.
 */
package com.lorvenia.pencilcamerahd.gles20ui;

import android.opengl.GLES20;

import com.lorvenia.pencilcamerahd.core.JpegImage;
import com.lorvenia.pencilcamerahd.core.Size;
import com.lorvenia.pencilcamerahd.core.Utils;
import com.lorvenia.pencilcamerahd.lib.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * A still JPEG, decoded through JpegImage and drawn from one RGBA texture on unit 0.
 */
public class StaticImageTextureProvider extends TextureProvider {

    /**
     * Keeps the JPEG bytes and the decoded RGBA pixels; its width and height become
     * originalTextureSize.
     */
    JpegImage image = new JpegImage();
    boolean flippedV;
    int maxSize;
    /**
     * Null until activate and after deactivate; loadTextures reads textures[0], so it needs an
     * activate first.
     */
    int[] textures;
    /**
     * Makes each activate upload the pixels only once.
     */
    boolean textureLoaded = false;

    public StaticImageTextureProvider(GLES20SurfaceView view, File file, boolean flippedV) {
        this(view, file, flippedV, 0);
    }

    public StaticImageTextureProvider(GLES20SurfaceView view, File file, boolean flippedV, int size) {
        // readFile runs inside the this(...) call, so a file that can't be read throws before the
        // provider is built.
        this(view, readFile(file), flippedV, size);
    }

    public StaticImageTextureProvider(GLES20SurfaceView view, byte[] jpegImage, boolean flippedV) {
        this(view, jpegImage, flippedV, 0);
    }

    /**
     * A maxSize above 0 limits the longer side of the decoded image.
     */
    public StaticImageTextureProvider(GLES20SurfaceView view, byte[] jpegImage, boolean flippedV, int maxSize) {
        super(view);
        this.flippedV = flippedV;
        this.maxSize = maxSize;
        image.setJpegData(jpegImage);
        decode();
    }

    /**
     * Reads the whole file into memory and wraps an IOException in an unchecked exception, because
     * the constructors declare none.
     */
    private static byte[] readFile(File file) {
        try {
            FileInputStream inputStream = new FileInputStream(file);
            byte[] data = Utils.toByteArray(inputStream);
            inputStream.close();
            return data;
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    private void decode() {
        // For example, with maxSize 1024 a 4000x3000 JPEG decodes with its longer side no more
        // than 1024, while maxSize 0 keeps the full size.
        if (maxSize > 0) {
            image.decodeToFitSquare(maxSize);
        } else {
            image.decode();
        }
        // Read after decoding, so the size matches the buffer that loadTextures uploads with these
        // dimensions.
        originalTextureSize = new Size(image.getWidth(), image.getHeight());
    }

    @Override
    public String getVertexShaderData() {
        return Utils.readStringFromResource(view.getContext(), R.raw.vertex_shader);
    }

    @Override
    public String getFragmentShaderData() {
        return Utils.readStringFromResource(view.getContext(), R.raw.fragment_shader_static);
    }

    @Override
    public boolean loadTextures() {
        if (textureLoaded) {
            // false tells the caller that no new data went to the GPU.
            return false;
        }
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[0]);
        // Uploads width*height*4 bytes to unit 0; for example, 320x240 is 307,200 bytes.
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, originalTextureSize.width, originalTextureSize.height,
                0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, image.getRGBAByteBuffer());
        checkGlError("after rgba texture");
        textureLoaded = true;
        return true;
    }

    /**
     * The pixels released by deactivate are decoded again, so the provider can be activated anew.
     */
    @Override
    public void activate(int w, int h, int program) {
        if (image.getRGBAByteBuffer() == null) {
            decode();
        }
        // Each activation gets a fresh texture name, and deactivate deletes it.
        textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[0]);
        // GLES 2.0 samples a texture whose sides are not powers of two only with CLAMP_TO_EDGE
        // wrapping and a filter without mipmaps, and photo sizes are seldom powers of two.
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        // Unit 0 matches the glActiveTexture(GL_TEXTURE0) in loadTextures; this sets the sampler
        // in the program currently in use.
        GLES20.glUniform1i(GLES20.glGetUniformLocation(program, "rgbaTexture"), 0);
        // The new texture holds no pixels yet, so the next loadTextures must upload them.
        textureLoaded = false;
    }

    @Override
    public void deactivate() {
        // The null check lets deactivate run without a prior activate, or run twice.
        if (textures != null) {
            GLES20.glDeleteTextures(1, textures, 0);
            textures = null;
        }
        image.release();
    }

    @Override
    public boolean isTextureFlippedV() {
        return flippedV;
    }
}
