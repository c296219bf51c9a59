/*
 * Draws a snapshot of a GLSurfaceView onto its own canvas. On each draw it asks the GL thread to
 * render and read the surface's pixels through the supplied GLSurfaceViewWrapper, then waits for
 * that result. It falls back to a bordered "OpenGL" placeholder when no wrapper is set or no
 * pixels come back. setGlView must be called before the first draw, and the wrapped view is hidden
 * after each draw.
 */
package com.norvavo.android.ui.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.opengl.GLSurfaceView;
import android.view.View;

import com.norvavo.android.instrumentations.GLSurfaceViewWrapper;
import com.norvavo.android.log.LibLog;
import com.norvavo.android.util.Common;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * View that wraps a {@link GLSurfaceView} and draws its current contents, or a placeholder
 * when the OpenGL content cannot be read.
 */
public class OpenGLViewWrapper extends View {

    private static final String TAG = OpenGLViewWrapper.class.getSimpleName();
    private GLSurfaceView glView;

    // Wrapper used to read the pixels of the wrapped GLSurfaceView.
    GLSurfaceViewWrapper glWrapper;

    // These two Paint objects are used in the event that OpenGL capture fails.
    private Paint borderPaint = new Paint();
    private Paint watermarkPaint;

    public OpenGLViewWrapper(Context context) {
        super(context);
        borderPaint.setARGB(128, 0, 0, 0);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(1);

        // Semi-transparent grey monospace text, centered horizontally on the x passed to drawText.
        watermarkPaint = new Paint();
        watermarkPaint.setTextAlign(Paint.Align.CENTER);
        watermarkPaint.setLinearText(true);
        watermarkPaint.setARGB(128, 64, 64, 64);
        watermarkPaint.setTypeface(Typeface.MONOSPACE);
        watermarkPaint.setTextSize(24f);
    }

    @Override
    public void draw(Canvas canvas) {
        drawGLView(glView, canvas);

        // Since we overlay the GL snapshot on-screen, we need to hide the GLSurfaceView to avoid
        // double-draw.
        glView.setVisibility(View.GONE);
    }

    public GLSurfaceView getGlView() {
        return glView;
    }

    public void setGlView(GLSurfaceView glView) {
        this.glView = glView;
    }

    public void setWrapper(GLSurfaceViewWrapper glSurfaceViewWrapper) {
        this.glWrapper = glSurfaceViewWrapper;
    }

    private void drawGLView(GLSurfaceView glView, Canvas canvas) {
        int gvLoc[] = new int[2];
        glView.getLocationOnScreen(gvLoc);

        LibLog.v(TAG, "Attempting to overlay actual OpenGL content...");
        boolean glCaptured = overlayGLSurfaceContent(glView, canvas);

        if (!glCaptured) {
            overlayGLWatermark(canvas);
        }
    }

    private void overlayGLWatermark(Canvas canvas) {
        LibLog.w(TAG, "Unable to overlay OpenGL content; using placeholder instead");
        // The placeholder frame is inset 4 pixels on each side. For a 200x100 view, the border
        // runs from (4,4) to (196,96) and the text is centered at x=100 with its baseline at y=50.
        Rect textRect = new Rect(0, 0, getWidth(), getHeight());
        textRect.inset(4, 4);
        canvas.drawRect(textRect, borderPaint);
        canvas.drawText("OpenGL", textRect.left + textRect.width() / 2,
                textRect.top + textRect.height() / 2, watermarkPaint);
    }

    private boolean overlayGLSurfaceContent(final GLSurfaceView glView, final Canvas canvas) {
        boolean captured = false;

        if (glView == null) {
            throw new IllegalArgumentException("GLSurfaceView must not be null");
        }
        if (canvas == null) {
            throw new IllegalArgumentException("Canvas must not be null");
        }

        // Read once, so the GL-thread runnable uses the same wrapper even if setWrapper is called
        // in the meantime.
        final GLSurfaceViewWrapper wrapper = glWrapper;

        if (wrapper == null) {
            LibLog.d(TAG, "No GLSurfaceViewWrapper found for this GLSurfaceView");
        } else {
            LibLog.v(TAG, "Waiting for GL rendering pass...");
            // Saved so the GL thread can restore the earlier render mode after the capture;
            // RENDERMODE_WHEN_DIRTY renders only when requestRender asks for a frame.
            final int previousRenderMode = glView.getRenderMode();

            // Request a fresh frame, then read the pixels on the GL thread
            glView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
            glView.requestRender();

            // The latch and the AtomicBoolean carry the result from the GL thread back to the
            // drawing thread. The queued event sets the flag before counting down, and the flag is
            // read only after Common.waitOnLatch returns.
            final CountDownLatch latch = new CountDownLatch(1);
            final AtomicBoolean screenshotTaken = new AtomicBoolean();


            // queueEvent runs this on the GL rendering thread, where the surface's pixels can be
            // read.
            glView.queueEvent(new Runnable() {
                @Override
                public void run() {
                    LibLog.d(TAG, "Frame rendered; attempting to read pixels...");

                    glView.setRenderMode(previousRenderMode);
                    Bitmap b = wrapper.savePixels();
                    if (b != null) {
                        LibLog.v(TAG, "OpenGL pixels read successfully");
                        // The snapshot is drawn at its own size from the canvas origin, with no
                        // scaling or offset.
                        canvas.drawBitmap(b, new Rect(0, 0, b.getWidth(), b.getHeight()), new Rect(0, 0, b.getWidth(), b.getHeight()), null);
                        screenshotTaken.set(true);
                    } else {
                        LibLog.i(TAG, "Could not read OpenGL pixels");
                        screenshotTaken.set(false);
                    }
                    latch.countDown();
                }
            });
            Common.waitOnLatch(latch);
            // False when savePixels returned null, which makes drawGLView draw the placeholder.
            captured = screenshotTaken.get();
        }

        return captured;
    }
}
