/*
 * Captures the views of the current window into a PNG file in the app's files directory and
 * records that file's path in a new item of the injected Report. takeScreenshot first swaps
 * special views for wrapper views: GLSurfaceViews get a GL call wrapper plus an OpenGLViewWrapper,
 * ApplauseViews get a CustomViewWrapper, and subclasses may add TextureView wrappers. It then
 * calls Screenshot.take and undoes the swaps before handing the path to the callback. The
 * glWrappers map is the state these steps share, so the GL wrappers must be installed before the
 * OpenGL view wrappers that read them. A separate path copies GL pixels onto a Canvas by blocking
 * on the GL thread, and draws a framed "OpenGL" placeholder when the pixels cannot be read.
 */
package com.norvavo.android.report;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.opengl.GLSurfaceView;
import android.view.View;
import android.view.ViewGroup;

import com.norvavo.android.inject.AppInjector;
import com.norvavo.android.instrumentations.GLSurfaceViewWrapper;
import com.norvavo.android.log.LibLog;
import com.norvavo.android.logic.ScreenShotCallback;
import com.norvavo.android.messages.Report;
import com.norvavo.android.ui.util.ApplauseView;
import com.norvavo.android.ui.util.CustomViewWrapper;
import com.norvavo.android.ui.util.OpenGLViewWrapper;
import com.norvavo.android.util.Common;
import com.norvavo.android.util.Files;
import com.norvavo.android.util.System;
import com.norvavo.android.util.monitor.WindowManagerWrapper;

import java.io.File;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.microedition.khronos.opengles.GL;

public class ScreenshotHelper {

    private static final String TAG = ScreenshotHelper.class.getSimpleName();

    public static final String SCREENSHOT_FILENAME_PREFIX = "applause_screen_";
    public static final String SCREENSHOT_FILENAME_EXTENSION = ".png";

    /**
     * Filled by prepareGLSurfaceViewWrapper and emptied by removeGLWrappers; keyed by the surface
     * view so prepareOpenGLViewWrapper and overlayGLSurfaceContent can find the wrapper installed
     * on that view.
     */
    private Map<GLSurfaceView, GLSurfaceViewWrapper> glWrappers = new HashMap<GLSurfaceView, GLSurfaceViewWrapper>();
    private Map<GLSurfaceView, GLSurfaceViewWrapper> customWrappers = new HashMap<GLSurfaceView, GLSurfaceViewWrapper>();
    private Map<GLSurfaceView, GLSurfaceViewWrapper> openGLWrappers = new HashMap<GLSurfaceView, GLSurfaceViewWrapper>();

    /**
     * Both paints only draw the placeholder frame and label in overlayGLWatermark.
     */
    private Paint borderPaint;
    private Paint watermarkPaint;
    final Context context;
    WindowManagerWrapper windowManagerWrapper;

    public ScreenshotHelper(Context context) {
        this.context = context;
        borderPaint = new Paint();
        // Alpha 128 of 255 gives a half-transparent black one-pixel outline.
        borderPaint.setARGB(128, 0, 0, 0);
        borderPaint.setStyle(Paint.Style.STROKE);
        borderPaint.setStrokeWidth(1.0f);
        watermarkPaint = new Paint();
        watermarkPaint.setTextAlign(Paint.Align.CENTER);
        watermarkPaint.setLinearText(true);
        watermarkPaint.setARGB(128, 64, 64, 64);
        watermarkPaint.setTypeface(Typeface.MONOSPACE);
        watermarkPaint.setTextSize(24.0f);
        // Supplies the window's view list in takeScreenshot.
        windowManagerWrapper = AppInjector.getInstance(WindowManagerWrapper.class);
    }

    /**
     * Clears the previous map first, so only views found under this root keep an entry; returns
     * true when at least one GLSurfaceView was found.
     */
    private boolean prepareGLWrappers(View view) {
        glWrappers.clear();
        List<View> glSurfaceViews = System.findViewsByClass(view, GLSurfaceView.class);
        for (View v : glSurfaceViews) {
            GLSurfaceView glSurfaceView = (GLSurfaceView) v;
            prepareGLSurfaceViewWrapper(glSurfaceView);
        }
        return !glSurfaceViews.isEmpty();
    }

    private void prepareCustomWrappers(View view) {
        customWrappers.clear();
        List<View> customViews = System.findViewsByClass(view, ApplauseView.class);
        for (View v : customViews) {
            ApplauseView applauseView = (ApplauseView) v;
            prepareApplauseViewWrapper(applauseView);
        }
    }

    /**
     * Empty hook, package-private so ScreenshotHelperApi8 in the same package can override it;
     * takeScreenshot calls it between the custom and OpenGL wrapper steps.
     */
    void prepareTextureViewWrappers(View view) {
    }

    /**
     * The wrapper gets the view's current bounds, then replaces the view at the same child index
     * so sibling order is unchanged; the parent is cast to ViewGroup without a check.
     */
    private void prepareApplauseViewWrapper(ApplauseView applauseView) {
        View view = (View) applauseView;
        CustomViewWrapper viewWrapper = new CustomViewWrapper(view.getContext());
        viewWrapper.layout(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
        ViewGroup viewGroup = (ViewGroup) view.getParent();

        for (int i = 0; i < viewGroup.getChildCount(); i++) {
            // The view is detached before being handed to the wrapper, and the scan stops at once
            // because the child list has just changed.
            if (viewGroup.getChildAt(i).equals(view)) {
                viewGroup.removeView(view);
                viewWrapper.setView(applauseView);
                viewGroup.addView(viewWrapper, i);
                break;
            }
        }
    }

    private boolean prepareOpenGLViewWrappers(View view) {
        openGLWrappers.clear();
        List<View> glSurfaceViews = System.findViewsByClass(view, GLSurfaceView.class);
        for (View v : glSurfaceViews) {
            GLSurfaceView glSurfaceView = (GLSurfaceView) v;
            prepareOpenGLViewWrapper(glSurfaceView);
        }
        return !glSurfaceViews.isEmpty();
    }

    /**
     * Unlike the custom wrapper, the GLSurfaceView stays in its parent; the wrapper is inserted at
     * its index, pushing the GL view one slot later. glWrappers.get returns null for a view that
     * prepareGLWrappers did not register.
     */
    private void prepareOpenGLViewWrapper(GLSurfaceView view) {
        OpenGLViewWrapper viewWrapper = new OpenGLViewWrapper(view.getContext());
        viewWrapper.layout(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
        ViewGroup viewGroup = (ViewGroup) view.getParent();

        for (int i = 0; i < viewGroup.getChildCount(); i++) {
            if (viewGroup.getChildAt(i).equals(view)) {
                viewWrapper.setGlView(view);
                viewWrapper.setWrapper(glWrappers.get(view));
                viewGroup.addView(viewWrapper, i);
                break;
            }
        }
    }

    /**
     * Installs a GL wrapper on the view, records it, and then tries to hand it the GL object
     * stored in the view's field named "gl".
     */
    private void prepareGLSurfaceViewWrapper(GLSurfaceView glSurfaceView) {
        LibLog.v(TAG, "Layout pass -- preparing cache for OpenGL screenshots (GLSurfaceView id=" + glSurfaceView.getId()
                + ")");

        GLSurfaceViewWrapper wrapper = new GLSurfaceViewWrapper(glSurfaceView);
        glSurfaceView.setGLWrapper(wrapper);

        glWrappers.put(glSurfaceView, wrapper);

        try {
            // getDeclaredField looks only at fields declared by the runtime class itself, not its
            // superclasses; when no such field exists the exception is printed and wrap is
            // skipped, while the wrapper stays installed and recorded.
            Field gl = glSurfaceView.getClass().getDeclaredField("gl");
            gl.setAccessible(true);
            wrapper.wrap((GL) gl.get(glSurfaceView));
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }

        // Requests a layout pass unless one is already pending, which is the pass the following
        // log message waits for.
        if (!glSurfaceView.isLayoutRequested()) {
            glSurfaceView.requestLayout();
        }

        LibLog.v(TAG, "Waiting for layout pass to prepare cache for OpenGL screenshots...");
    }

    /**
     * Detaches each recorded wrapper by setting the view's GL wrapper to null, then empties the
     * map.
     */
    public void removeGLWrappers() {
        for (GLSurfaceView view : glWrappers.keySet()) {
            view.setGLWrapper(null);
        }
        glWrappers.clear();
    }

    /**
     * An empty view list does nothing at all, and the callback is not called. The last view of the
     * list is the root searched for wrappers, while every view is passed to Screenshot.take.
     */
    public void takeScreenshot(ScreenShotCallback screenShotCallback) {
        List<View> views = windowManagerWrapper.extractViewsFromWindow();
        if (!views.isEmpty()) {
            View view = views.get(views.size() - 1);
            String screenFilename = Files.getRandomName(SCREENSHOT_FILENAME_PREFIX, SCREENSHOT_FILENAME_EXTENSION);
            File screenshotPath = new File(context.getFilesDir(), screenFilename);

            // The item is added to the report before the image is written.
            Report report = AppInjector.getInstance(Report.class);
            Report.ReportItem item = new Report.ReportItem();
            item.screenshotPath = screenshotPath.getAbsolutePath();
            report.reportItems.add(item);

            // GL wrappers go first because prepareOpenGLViewWrappers reads glWrappers.
            prepareGLWrappers(view);
            prepareCustomWrappers(view);
            prepareTextureViewWrappers(view);
            prepareOpenGLViewWrappers(view);

            Screenshot.take(views, context, screenshotPath);

            // Swaps are undone in reverse order, with the GL wrappers detached last, so the view
            // tree is back to normal before the callback runs.
            removeOpenGLWrappers(view);
            removeCustomWrappers(view);
            removeTextureViewWrappers(view);
            removeGLWrappers();

            screenShotCallback.screenShotTaken(screenshotPath.getAbsolutePath());
        }
    }

    /**
     * Finds every CustomViewWrapper under the root and puts its held view back in its place.
     */
    private void removeCustomWrappers(View view) {
        customWrappers.clear();
        List<View> viewWrappers = System.findViewsByClass(view, CustomViewWrapper.class);
        for (View v : viewWrappers) {
            CustomViewWrapper viewWrapper = (CustomViewWrapper) v;
            removeApplauseViewWrapper(viewWrapper);
        }
    }

    void removeTextureViewWrappers(View view) {
    }

    /**
     * Puts the held view back at the wrapper's own index so sibling order is unchanged.
     */
    private void removeApplauseViewWrapper(CustomViewWrapper viewWrapper) {
        ViewGroup viewGroup = (ViewGroup) viewWrapper.getParent();

        for (int i = 0; i < viewGroup.getChildCount(); i++) {
            if (viewGroup.getChildAt(i).equals(viewWrapper)) {
                viewGroup.removeView(viewWrapper);
                viewGroup.addView((View) viewWrapper.getView(), i);
                break;
            }
        }
    }

    /**
     * Removes every OpenGLViewWrapper under the root; the GLSurfaceViews themselves were never
     * taken out.
     */
    private void removeOpenGLWrappers(View view) {
        openGLWrappers.clear();
        List<View> viewWrappers = System.findViewsByClass(view, OpenGLViewWrapper.class);
        for (View v : viewWrappers) {
            OpenGLViewWrapper viewWrapper = (OpenGLViewWrapper) v;
            removeOpenGLViewWrapper(viewWrapper);
        }
    }

    /**
     * Only the wrapper leaves the parent; the GL view is then set VISIBLE, whatever its visibility
     * was before.
     */
    private void removeOpenGLViewWrapper(OpenGLViewWrapper viewWrapper) {
        ViewGroup viewGroup = (ViewGroup) viewWrapper.getParent();

        for (int i = 0; i < viewGroup.getChildCount(); i++) {
            if (viewGroup.getChildAt(i).equals(viewWrapper)) {
                viewGroup.removeView(viewWrapper);
                viewWrapper.getGlView().setVisibility(View.VISIBLE);
                break;
            }
        }
    }

    /**
     * Rejects null arguments, then overlays each GLSurfaceView under the root whose visibility is
     * VISIBLE; invisible and gone views are skipped.
     */
    private void drawGLViews(View rootView, Canvas canvas) {
        if (rootView == null) {
            throw new IllegalArgumentException("Root view must not be null");
        }
        if (canvas == null) {
            throw new IllegalArgumentException("Canvas must not be null");
        }
        List<View> glSurfaceViews = System.findViewsByClass(rootView, GLSurfaceView.class);
        LibLog.d(TAG, "Found " + glSurfaceViews.size() + " GLSurfaceView(s)");
        for (View v : glSurfaceViews) {
            if (v.getVisibility() == View.VISIBLE) {
                GLSurfaceView glView = (GLSurfaceView) v;
                drawGLView(glView, canvas);
            }
        }
    }

    /**
     * Builds the target rectangle from screen coordinates; a 200x100 view at screen position (10,
     * 50) gives Rect(10, 50, 210, 150). Falls back to the placeholder when no pixels were
     * captured.
     */
    private void drawGLView(GLSurfaceView glView, Canvas canvas) {
        int[] pos = new int[2];
        glView.getLocationOnScreen(pos);
        int left = pos[0];
        int top = pos[1];
        Rect glViewRect = new Rect(left, top, left + glView.getWidth(), top + glView.getHeight());

        LibLog.v(TAG, "Attempting to overlay actual OpenGL content...");
        boolean glCaptured = overlayGLSurfaceContent(glView, glViewRect, canvas);
        if (!glCaptured) {
            overlayGLWatermark(canvas, glViewRect);
        }
    }

    /**
     * Insetting by 4 on each side turns Rect(10, 50, 210, 150) into (14, 54, 206, 146), and the
     * label is centred horizontally at x = 14 + 192/2 = 110 with its baseline at y = 54 + 92/2 =
     * 100.
     */
    private void overlayGLWatermark(Canvas canvas, Rect glViewRect) {
        LibLog.w(TAG, "Unable to overlay OpenGL content; using placeholder instead");
        Rect textRect = new Rect(glViewRect);
        textRect.inset(4, 4);
        canvas.drawRect(textRect, borderPaint);
        canvas.drawText("OpenGL", textRect.left + textRect.width() / 2, textRect.top + textRect.height() / 2,
                watermarkPaint);
    }

    /**
     * Returns true only when the GL thread drew the read pixels onto the canvas; a view with no
     * recorded wrapper returns false without waiting.
     */
    private boolean overlayGLSurfaceContent(final GLSurfaceView glView, final Rect glViewRect, final Canvas canvas) {
        boolean captured = false;

        if (glView == null) {
            throw new IllegalArgumentException("GLSurfaceView must not be null");
        }
        if (glViewRect == null) {
            throw new IllegalArgumentException("Rect must not be null");
        }
        if (canvas == null) {
            throw new IllegalArgumentException("Canvas must not be null");
        }

        final GLSurfaceViewWrapper wrapper = glWrappers.get(glView);
        if (wrapper == null) {
            LibLog.d(TAG, "No GLSurfaceViewWrapper found for this GLSurfaceView");
        } else {
            LibLog.v(TAG, "Waiting for GL rendering pass...");
            // Switching to RENDERMODE_WHEN_DIRTY and calling requestRender asks for one frame on
            // demand; the earlier mode is restored inside the queued event, on the GL thread.
            final int previousRenderMode = glView.getRenderMode();
            glView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
            glView.requestRender();
            // The latch lets this thread wait for the GL thread, and the AtomicBoolean carries the
            // result back across threads.
            final CountDownLatch latch = new CountDownLatch(1);
            final AtomicBoolean screenshotTaken = new AtomicBoolean();
            glView.queueEvent(new Runnable() {
                @Override
                public void run() {
                    LibLog.d(TAG, "Frame rendered; attempting to read pixels...");
                    glView.setRenderMode(previousRenderMode);
                    // A null bitmap counts as a failed read; otherwise the whole bitmap is scaled
                    // into glViewRect.
                    Bitmap pixels = wrapper.savePixels();
                    if (pixels != null) {
                        LibLog.v(TAG, "OpenGL pixels read successfully");
                        canvas.drawBitmap(pixels, new Rect(0, 0, pixels.getWidth(), pixels.getHeight()), glViewRect,
                                null);
                        screenshotTaken.set(true);
                    } else {
                        LibLog.i(TAG, "Could not read OpenGL pixels");
                        screenshotTaken.set(false);
                    }
                    latch.countDown();
                }
            });

            // Blocks until the queued event counts the latch down, so the result is read only
            // after it has been set.
            Common.waitOnLatch(latch);
            captured = screenshotTaken.get();
        }

        return captured;
    }
}
