/*
 * Each onDrawFrame runs on the render thread. It clears to black, lets prepare ready the program
 * and textures, and draws the provider's picture over the whole viewport. It then serves requests
 * that other threads left in fields: a video frame for AVServer while recording, a pending
 * SlideShowFrame, and the after-render runnable. Slider values are uniforms set on every draw,
 * while a switch to another Filter rebuilds the program. renderToRGBA reuses draw against a
 * temporary framebuffer, which serves recording, slide-show pictures and renderToJpeg.
 */
package com.lorvenia.pencilcamerahd.gles20ui;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.util.Log;

import com.lorvenia.pencilcamerahd.core.AVServer;
import com.lorvenia.pencilcamerahd.core.Filter;
import com.lorvenia.pencilcamerahd.core.FilterManager;
import com.lorvenia.pencilcamerahd.core.JniInterface;
import com.lorvenia.pencilcamerahd.core.Size;
import com.lorvenia.pencilcamerahd.core.SlideShowFrame;
import com.lorvenia.pencilcamerahd.core.Utils;
import com.lorvenia.pencilcamerahd.lib.R;
import com.lorvenia.pencilcamerahd.ui.KeepAspectRatioResizer;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;

/**
 * Draws the view's TextureProvider through the current filter. The program joins the provider's
 * fragment part, filter_common and the filter's own part; it is linked on the first frame after a
 * provider or filter change.
 */
public class GLES20Renderer implements GLSurfaceView.Renderer {
    final static String TAG = "GLES20Renderer";

    // A quad over the whole viewport; the picture's top row (t = 0) at the top.
    private static final float[] QUAD = {
            -1f, -1f, 0f, 1f,
            1f, -1f, 1f, 1f,
            -1f, 1f, 0f, 0f,
            1f, 1f, 1f, 0f };

    GLES20SurfaceView view;
    /**
     * Public, and also read through isInitialized(). destroy resets it, so prepare links and
     * activates again on the next frame.
     */
    public boolean isInitialized = false;
    int program;
    /**
     * Read every frame. changeFilter swaps it, and draw takes the slider values from it.
     */
    Filter filter;
    /**
     * The filter the current program was linked with. prepare compares it with filter by identity
     * to decide whether to relink.
     */
    Filter programFilter;
    /**
     * The last joined fragment source, kept after linking.
     */
    String fragmentShader;
    /**
     * Surface size from onSurfaceChanged. renderToRGBA restores the viewport to it, and recording
     * waits until it is known.
     */
    int width, height;
    boolean recording = false;
    List<KeepAspectRatioResizer> resizers = new ArrayList<KeepAspectRatioResizer>();
    /**
     * Volatile because other threads register it; the render thread takes it once.
     */
    volatile SlideShowFrame slideShowFrame;
    Runnable afterRenderCompleteRunnable;
    /**
     * Interleaved x, y, s, t floats, 16 bytes per vertex, in the native byte order GL reads.
     */
    FloatBuffer quad = ByteBuffer.allocateDirect(QUAD.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();

    public GLES20Renderer(GLES20SurfaceView view, FilterManager filterManager) {
        this.view = view;
        this.filter = filterManager.getCurrentFilter();
        // put leaves the position at the end, and rewinding makes the buffer start at the first
        // vertex.
        quad.put(QUAD).position(0);
    }

    public boolean isInitialized() {
        return isInitialized;
    }

    /**
     * Nothing is created here; prepare links the program on the first frame that has a provider.
     */
    @Override
    public void onSurfaceCreated(javax.microedition.khronos.opengles.GL10 gl, javax.microedition.khronos.egl.EGLConfig config) {
    }

    @Override
    public void onSurfaceChanged(javax.microedition.khronos.opengles.GL10 gl, int w, int h) {
        width = w;
        height = h;
        // The quad spans the viewport, so the picture stretches to the surface.
        GLES20.glViewport(0, 0, w, h);
    }

    @Override
    public void onDrawFrame(javax.microedition.khronos.opengles.GL10 gl) {
        GLES20.glClearColor(0f, 0f, 0f, 1f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        TextureProvider provider = view.getTextureProvider();
        // Without a provider the frame stays black.
        if (provider == null) {
            return;
        }
        prepare(provider);
        draw(provider, provider.isTextureFlippedV());
        // Each recorded frame is the filtered picture at surface size, drawn a second time
        // offscreen.
        if (recording && width > 0 && height > 0) {
            AVServer.getInstance(view.getContext()).addVideoFrame(renderToRGBA(provider, width, height), width, height);
        }
        // Read once into a local because other threads can set the field at any moment.
        SlideShowFrame frame = slideShowFrame;
        if (frame != null) {
            // Taken once; later frames skip this until another frame is registered.
            slideShowFrame = null;
            // The largest size with the picture's aspect ratio that fits the frame's cell.
            Size picture = provider.originalTextureSize;
            // For example, a 1600 x 1200 picture and a 400 x 400 cell give scale min(0.25, 0.333)
            // = 0.25, so 400 x 300.
            float scale = Math.min((float) frame.getW() / picture.width, (float) frame.getH() / picture.height);
            int w = Math.max(1, (int) (picture.width * scale));
            int h = Math.max(1, (int) (picture.height * scale));
            Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            // Both hold w * h * 4 bytes of RGBA, top row first, which ARGB_8888 stores in the same
            // byte order.
            bitmap.copyPixelsFromBuffer(renderToRGBA(provider, w, h));
            frame.setBitmap(bitmap);
            frame.showBitmap();
        }
        // Runs after every frame, not just once, until it is replaced.
        if (afterRenderCompleteRunnable != null) {
            afterRenderCompleteRunnable.run();
        }
    }

    /**
     * Links and activates on the first frame after a provider change, relinks after a filter
     * change, then loads the provider's new texture data.
     */
    private void prepare(TextureProvider provider) {
        if (!isInitialized) {
            program = createProgram(provider);
            GLES20.glUseProgram(program);
            provider.activate(width, height, program);
            // Resizers fit their views to the picture's original size each time a provider is
            // activated.
            for (KeepAspectRatioResizer resizer : resizers) {
                resizer.stretchAndKeepRatio(provider.originalTextureSize.width, provider.originalTextureSize.height);
            }
            isInitialized = true;
        } else if (programFilter != filter) {
            int oldProgram = program;
            program = createProgram(provider);
            // copySamplers needs the new program current for its glUniform1i calls and the old one
            // still alive for its queries, hence this order.
            GLES20.glUseProgram(program);
            copySamplers(oldProgram, program);
            GLES20.glDeleteProgram(oldProgram);
        }
        // Texture data is loaded every frame, after any relink.
        provider.loadTextures();
    }

    private int createProgram(TextureProvider provider) {
        // Set before linking, so a failed link is logged once and not retried every frame.
        programFilter = filter;
        // The raw resources are read again on every link.
        fragmentShader = provider.getFragmentShaderData() + "\n"
                + Utils.readStringFromResource(view.getContext(), R.raw.filter_common) + "\n"
                + Utils.readStringFromResource(view.getContext(), filter.getShaderResourceId());
        int vertex = loadShader(GLES20.GL_VERTEX_SHADER, provider.getVertexShaderData());
        int fragment = loadShader(GLES20.GL_FRAGMENT_SHADER, fragmentShader);
        int newProgram = GLES20.glCreateProgram();
        GLES20.glAttachShader(newProgram, vertex);
        GLES20.glAttachShader(newProgram, fragment);
        GLES20.glLinkProgram(newProgram);
        int[] status = new int[1];
        GLES20.glGetProgramiv(newProgram, GLES20.GL_LINK_STATUS, status, 0);
        // A failed link is only logged, and the program id is still returned.
        if (status[0] != GLES20.GL_TRUE) {
            Log.e(TAG, "Could not link program: " + GLES20.glGetProgramInfoLog(newProgram));
        }
        // The program keeps the shaders until it is deleted.
        GLES20.glDeleteShader(vertex);
        GLES20.glDeleteShader(fragment);
        return newProgram;
    }

    private int loadShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] status = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
        // A failed compile is only logged and the shader is still returned, so the link then fails
        // and logs as well.
        if (status[0] == 0) {
            Log.e(TAG, "Could not compile shader " + type + ": " + GLES20.glGetShaderInfoLog(shader));
        }
        return shader;
    }

    /**
     * The provider bound its samplers to texture units on the old program; the new one samples
     * the same units.
     */
    private void copySamplers(int from, int to) {
        int[] count = new int[1];
        int[] size = new int[1];
        int[] type = new int[1];
        int[] unit = new int[1];
        // Only sampler uniforms are copied, since draw sets the others every frame. A sampler at
        // unit 2 on the old program gets 2 under the same name on the new one.
        GLES20.glGetProgramiv(from, GLES20.GL_ACTIVE_UNIFORMS, count, 0);
        for (int i = 0; i < count[0]; i++) {
            String name = GLES20.glGetActiveUniform(from, i, size, 0, type, 0);
            if (name != null && type[0] == GLES20.GL_SAMPLER_2D) {
                GLES20.glGetUniformiv(from, GLES20.glGetUniformLocation(from, name), unit, 0);
                GLES20.glUniform1i(GLES20.glGetUniformLocation(to, name), unit[0]);
            }
        }
    }

    /**
     * Draws into whatever framebuffer and viewport are bound, so the same call serves the screen
     * and offscreen targets.
     */
    private void draw(TextureProvider provider, boolean flipV) {
        GLES20.glUseProgram(program);
        // Slider values 1 to 100 become 0.01 to 1.0, e.g. 50 gives 0.5. A uniform missing from the
        // shader has location -1, and GL ignores the call.
        GLES20.glUniform1f(GLES20.glGetUniformLocation(program, "uBrightness"), filter.getBrightness() / 100f);
        GLES20.glUniform1f(GLES20.glGetUniformLocation(program, "uContrast"), filter.getContrast() / 100f);
        GLES20.glUniform1f(GLES20.glGetUniformLocation(program, "uContours"), filter.getContours() / 100f);
        // 1 when the provider's texture is stored upside down; renderToRGBA passes the opposite
        // value for readback.
        GLES20.glUniform1f(GLES20.glGetUniformLocation(program, "uFlipV"), flipV ? 1f : 0f);
        // One texel step of the original picture, e.g. 1/1600 across a picture 1600 pixels wide,
        // for sampling neighbours.
        GLES20.glUniform2f(GLES20.glGetUniformLocation(program, "uTexelSize"),
                1f / provider.originalTextureSize.width, 1f / provider.originalTextureSize.height);
        int position = GLES20.glGetAttribLocation(program, "aPosition");
        int texCoord = GLES20.glGetAttribLocation(program, "aTexCoord");
        quad.position(0);
        // With a client-side FloatBuffer the position is the start offset. The 16-byte stride
        // skips to the next vertex's 4 floats.
        GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 16, quad);
        GLES20.glEnableVertexAttribArray(position);
        // Texture coordinates start at the third float of each vertex.
        quad.position(2);
        GLES20.glVertexAttribPointer(texCoord, 2, GLES20.GL_FLOAT, false, 16, quad);
        GLES20.glEnableVertexAttribArray(texCoord);
        // Four vertices as a strip make the two triangles of the quad.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        provider.checkGlError("after draw");
    }

    /**
     * Draws the picture into an offscreen framebuffer of w x h and reads it back as RGBA, top row
     * first. Runs on the GL thread.
     */
    private ByteBuffer renderToRGBA(TextureProvider provider, int w, int h) {
        int[] framebuffer = new int[1];
        int[] texture = new int[1];
        GLES20.glGenFramebuffers(1, framebuffer, 0);
        GLES20.glGenTextures(1, texture, 0);
        // Unit 7 is none of the providers' units, so their bindings stay.
        GLES20.glActiveTexture(GLES20.GL_TEXTURE7);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, texture[0]);
        // Null data allocates w x h of storage without filling it; the draw then overwrites all of
        // it.
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, w, h, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, framebuffer[0]);
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, texture[0], 0);
        if (GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER) != GLES20.GL_FRAMEBUFFER_COMPLETE) {
            Log.e(TAG, "Offscreen framebuffer incomplete");
        }
        // The quad covers the viewport, so the viewport must match the offscreen size for the
        // picture to fill it.
        GLES20.glViewport(0, 0, w, h);
        // glReadPixels returns the bottom row first, so the picture is drawn upside down.
        draw(provider, !provider.isTextureFlippedV());
        // Direct, so glReadPixels can write into it.
        ByteBuffer rgba = (ByteBuffer) JniInterface.allocNativeBuffer(w * h * 4);
        GLES20.glReadPixels(0, 0, w, h, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, rgba);
        rgba.position(0);
        // Drawing returns to the window's framebuffer, and the temporary objects are freed so each
        // call starts fresh.
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        GLES20.glDeleteFramebuffers(1, framebuffer, 0);
        GLES20.glDeleteTextures(1, texture, 0);
        // Restores the surface viewport for the next on-screen draw.
        GLES20.glViewport(0, 0, width, height);
        return rgba;
    }

    /**
     * The current picture through the current filter at w x h, as a JPEG whose limit is its byte
     * count. The caller frees it with JniInterface.freeNativeBuffer.
     */
    public ByteBuffer renderToJpeg(int w, int h) {
        // It makes GL calls, so it needs the current GL context. prepare runs first so a program
        // exists even before the first frame.
        TextureProvider provider = view.getTextureProvider();
        prepare(provider);
        ByteBuffer rgba = renderToRGBA(provider, w, h);
        // w and h go in params[0] and params[1]; encodeJpegBuffer writes the byte count into
        // params[3].
        int[] params = { w, h, 0, 0, 0 };
        ByteBuffer jpeg = (ByteBuffer) JniInterface.encodeJpegBuffer(rgba, params, params.length);
        // The JPEG is already encoded, so the pixel buffer is no longer needed.
        JniInterface.freeNativeBuffer(rgba);
        return jpeg;
    }

    /**
     * Frees the GL objects; the next frame links and activates anew.
     */
    public void destroy() {
        if (isInitialized) {
            // Deleted only when prepare has created one.
            GLES20.glDeleteProgram(program);
        }
        isInitialized = false;
    }

    public void changeFilter(Filter filter) {
        // Takes effect on the next frame, when prepare sees the new object and relinks.
        this.filter = filter;
    }

    public void registerSlideShowFrame(SlideShowFrame slideShowFrame) {
        // Replaces any frame not yet filled.
        this.slideShowFrame = slideShowFrame;
    }

    public void startRecording() {
        // Only marks frames for capture; AVServer drops them unless its own startRecording has
        // run.
        recording = true;
    }

    public void stopRecording() {
        recording = false;
    }

    public void registerResizer(KeepAspectRatioResizer resizer) {
        // Resizers are never removed and are fitted again on each activation.
        resizers.add(resizer);
    }

    public void setAfterRenderCompleteRunnable(Runnable afterRenderCompleteRunnable) {
        this.afterRenderCompleteRunnable = afterRenderCompleteRunnable;
    }
}
