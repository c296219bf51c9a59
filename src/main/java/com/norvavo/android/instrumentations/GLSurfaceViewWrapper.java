/*
 * Captures the contents of an OpenGL surface as a Bitmap. Installed as the view's GL wrapper,
 * wrap() records the GL object the renderer uses. savePixels() later reads the framebuffer through
 * that object, reorders rows and channels into Android's pixel layout, and keeps the result as the
 * cached bitmap, recycling the previous one. setScreenshotCacheEnabled pre-sizes the pixel array
 * and bitmap from the view's dimensions, or frees them when disabled or when allocation fails.
 */
package com.norvavo.android.instrumentations;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.opengl.GLSurfaceView;
import android.util.Log;

import com.norvavo.android.log.LibLog;

import java.nio.Buffer;
import java.nio.IntBuffer;
import java.util.concurrent.atomic.AtomicReference;

import javax.microedition.khronos.opengles.GL;
import javax.microedition.khronos.opengles.GL10;

public class GLSurfaceViewWrapper implements GLSurfaceView.GLWrapper {

    private static final String TAG = GLSurfaceViewWrapper.class.getSimpleName();

    private GLSurfaceView glSurfaceView;

    /**
     * Atomic because wrap() runs on the GL thread while savePixels() may run on another thread.
     * Null until the view first calls wrap().
     */
    private AtomicReference<GL> gl;

    // Set to true if the user has enabled screenshot caching
    private boolean screenshotCacheEnabled;

    private int[] pixels;
    private Bitmap screenshotCache;

    public GLSurfaceViewWrapper(GLSurfaceView glSurfaceView) {
        gl = new AtomicReference<GL>();
        screenshotCacheEnabled = false;
        pixels = null;
        screenshotCache = null;

        if (glSurfaceView == null) {
            throw new IllegalArgumentException("GLSurfaceView must not be null");
        }
        this.glSurfaceView = glSurfaceView;
    }

    public GLSurfaceView getSurfaceView() {
        return this.glSurfaceView;
    }

    public GL getGL() {
        return gl.get();
    }

    private boolean allocateScreenshotCache() {
        boolean result = false;

        if (glSurfaceView == null) {
            throw new IllegalStateException("GLSurfaceView must be initialized");
        }

        try {
            int width = glSurfaceView.getWidth();
            int height = glSurfaceView.getHeight();

            // Tries three size sources in order: the laid-out size, then the holder's surface
            // frame, then an unconstrained measure (0 is an UNSPECIFIED MeasureSpec). This lets a
            // view that has not yet been laid out still be sized.
            if (width <= 0 || height <= 0) {
                Rect rect = glSurfaceView.getHolder().getSurfaceFrame();
                if (rect != null) {
                    width = rect.width();
                    height = rect.height();
                }
            }

            if (width <= 0 || height <= 0) {
                glSurfaceView.measure(0, 0);
                width = glSurfaceView.getMeasuredWidth();
                height = glSurfaceView.getMeasuredHeight();
            }

            // Allocate memory for pixels and screenshot bitmap
            if (width > 0 && height > 0) {
                LibLog.d(TAG, "Allocating cache for OpenGL screenshots; width="
                        + width + " height=" + height);
                pixels = new int[width * height];
                screenshotCache = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                result = true;
            }

        }  catch (OutOfMemoryError oome) {
            LibLog.w(TAG, "Could not allocate memory for screenshot cache");
        }

        return result;
    }

    public void setScreenshotCacheEnabled(boolean enabled) {
        // No-op if the current setting equals the requested one
        if (enabled != screenshotCacheEnabled) {
            // A failed allocation takes the else branch, so the flag only becomes true when both
            // buffers exist.
            if (enabled && allocateScreenshotCache()) {
                screenshotCacheEnabled = true;
            } else {
                // Free the memory if disabling or if allocation failed
                pixels = null;
                if (screenshotCache != null) {
                    screenshotCache.recycle();
                }
                screenshotCache = null;
                screenshotCacheEnabled = false;
            }
        }
    }

    public Bitmap savePixels() {
        Bitmap captured = null;

        GL10 gl10 = (GL10) gl.get();
        if (gl10 != null) {
            try {
                int w = glSurfaceView.getWidth();
                int h = glSurfaceView.getHeight();
                // Reallocates only when the size changed, e.g. a 1080x1920 view needs 2073600
                // ints. captureGLPixels reads this field rather than its own fresh array, so it
                // must be sized first.
                if (pixels == null || w * h != pixels.length) {
                    pixels = new int[w * h];
                }
                pixels = this.captureGLPixels(gl10, w, h);
                pixels = this.correctCapturedPixels(pixels, w, h);

                // Dealloc the old cached bitmap
                if (this.screenshotCache != null) {
                    LibLog.v(TAG, "Recycling old OpenGL screneshot cache bitmap");
                    this.screenshotCache.recycle();
                }

                // Built from the corrected array; the bitmap returned by the previous call has
                // just been recycled above.
                this.screenshotCache = Bitmap.createBitmap(pixels, w, h, Bitmap.Config.ARGB_8888);
                captured = this.screenshotCache;
                
            } catch (OutOfMemoryError oome) {
                Log.w("Applause", "Unable to capture OpenGL screenshot due to lack of memory");
            }
        }

        return captured;
    }

    private int[] captureGLPixels(GL10 gl10, int w, int h) {        
        // Wraps the field so glReadPixels fills it in place; it must already hold at least w*h
        // ints.
        IntBuffer ib = IntBuffer.wrap(pixels);
        ((Buffer) ib).position(0);
        // Read the framebuffer as RGBA bytes
        gl10.glReadPixels(0, 0, w, h,
                /* format */ GL10.GL_RGBA,
                /* type   */ GL10.GL_UNSIGNED_BYTE,
                ib);
        return pixels;
    }

    private int[] correctCapturedPixels(int[] pixels, int w, int h) {
        // Swap the red and blue channels and flip the image vertically.
        for (int i = 0; i < (h + 1) / 2; i++) {
            for (int j = 0; j < w; j++) {
                int pix1 = pixels[i * w + j];
                int pix2 = pixels[(h - 1 - i) * w + j];
                int newPix1, newPix2;

                // Keeps alpha and green and swaps the lowest and third bytes, e.g. 0xFF0000FF
                // becomes 0xFFFF0000. The mask discards the sign bits that >> shifts in.
                newPix1 = (pix1 & 0xFF00FF00) | ((pix1 >> 16) & 0x000000FF) | ((pix1 << 16) & 0x00FF0000);
                newPix2 = (pix2 & 0xFF00FF00) | ((pix2 >> 16) & 0x000000FF) | ((pix2 << 16) & 0x00FF0000);

                pixels[(h - 1 - i) * w + j] = newPix1;
                pixels[i * w + j] = newPix2;
            }
        }

        return pixels;
    }

    @Override
    public GL wrap(GL gl) {
        // Returns the GL unchanged; the wrapper only records it.
        this.gl.set(gl);
        return gl;
    }
}
