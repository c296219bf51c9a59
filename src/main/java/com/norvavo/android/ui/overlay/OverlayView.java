/*
 * Draws the screenshot with an editable overlay bitmap on top and lets the user paint on that
 * overlay with a pen stroke or a grey noise spray. Both bitmaps share one coordinate space, fitted
 * to the view in draw; onTouchEvent maps each touch back into that space before drawing. Pen
 * strokes build a Path shown live and committed on release, while spray stamps straight into the
 * overlay. The screenshot must be set before the overlay, and setOverlayLayout before any touch,
 * since every event goes to that layout.
 */
package com.norvavo.android.ui.overlay;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;

import java.util.Random;

public class OverlayView extends View {

    private Paint paint = new Paint();
    private OverlayLayout overlayLayout;
    /**
     * Smallest box holding all raw view touch points since the last clearBounds; it starts
     * inverted so the first touch sets all four sides.
     */
    Rect touchBounds;
    public void setOverlayLayout(OverlayLayout overlayLayout) {
        this.overlayLayout = overlayLayout;
    }

    public OverlayView(Context c) {
        super(c);
        _constructor(c);
    }

    public OverlayView(Context context, AttributeSet attrs) {
        super(context, attrs);
        _constructor(context);
    }

    public OverlayView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        _constructor(context);
    }

    /**
     * Pixels of movement on either axis needed before a pen point is added, and the distance below
     * which a pen release counts as a tap.
     */
    private static final float TOUCH_TOLERANCE = 4;
    private Path path;
    private Paint mPaint;
    /**
     * Last touch point in bitmap space: the pen's curve anchor and the spray's previous point.
     */
    private float mX, mY;

    private Bitmap screenshotBitmap;
    private Bitmap noiseBitmap;
    /**
     * Sets up the painting state: noise tile, pen path and pen paint.
     * @param c
     */
    private void _constructor(Context c) {
        // A 5 by 5 tile refilled with random greys for each spray stamp.
        noiseBitmap = Bitmap.createBitmap(5, 5, Bitmap.Config.ARGB_8888);

        path = new Path();

        mPaint = new Paint();
        mPaint.setAntiAlias(true);
        mPaint.setDither(true);
        mPaint.setColor(0xFFFF0000);
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setStrokeWidth(5);

        touchBounds = new Rect();

        clearBounds();
        setDrawingCacheEnabled(false);

    }

    private Canvas bitmapCanvas;

    /**
     * Editable overlay drawn above the screenshot; bitmapCanvas draws into it, so the two must be
     * replaced together.
     */
    Bitmap bitmap;

    public void init() {
        createEmptyBitmap();
        bitmapCanvas = new Canvas(bitmap);
    }

    /**
     * Sized to the display in pixels; it makes no canvas, so callers must create bitmapCanvas
     * afterwards.
     */
    public void createEmptyBitmap() {
        DisplayMetrics displayMetrics = getContext().getResources().getDisplayMetrics();
        bitmap = Bitmap.createBitmap(displayMetrics.widthPixels, displayMetrics.heightPixels,
                Bitmap.Config.ARGB_8888);
    }

    public void setOverlayBitmap(Bitmap newBitmap) {
        if (screenshotBitmap != null) {
            if (newBitmap == null) {
                createEmptyBitmap();
            } else {
                // The copy is mutable ARGB_8888 because a Canvas can only draw into a mutable
                // bitmap.
                bitmap = newBitmap.copy(Bitmap.Config.ARGB_8888, true);
            }
            bitmapCanvas = new Canvas(bitmap);
        }
    }

    @Override
    public void draw(Canvas canvas) {

        super.draw(canvas);
        canvas.save();
        if (!isInEditMode() && bitmap != null) {
            // Fits the overlay to the view: a wider bitmap is scaled to the view's width and
            // centred vertically, else a taller one is scaled to its height and centred
            // horizontally, else it is drawn at 1:1. Example: a 1080 by 1920 overlay in a 540 by
            // 800 view scales by 0.5 to 540 by 960 and shifts by (800 - 960) / 2 = -80.
            if (bitmap.getWidth() > getWidth()) {
                canvas.translate(0, (getHeight() - getWidth() / ((float) bitmap.getWidth()) * ((float) bitmap.getHeight())) / 2);
                canvas.scale(getWidth() / ((float) bitmap.getWidth()), getWidth() / ((float) bitmap.getWidth()));
            } else if (bitmap.getHeight() > getHeight()) {
                canvas.translate((getWidth() - getHeight() / ((float) bitmap.getHeight()) * ((float) bitmap.getWidth())) / 2, 0);
                canvas.scale(getHeight() / ((float) bitmap.getHeight()), getHeight() / ((float) bitmap.getHeight()));
            }
            canvas.clipRect(new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), Region.Op.INTERSECT);
            // Screenshot, then committed overlay, then the stroke in progress, so newer marks sit
            // on top.
            canvas.drawBitmap(screenshotBitmap, 0, 0, null);
            canvas.drawBitmap(bitmap, 0, 0, null);
            canvas.drawPath(path, mPaint);
            canvas.restore();
        }
    }

    private void touchStart(float x, float y) {
        path.reset();
        path.moveTo(x, y);
        mX = x;
        mY = y;
    }

    private void touchMove(float x, float y) {
        float dx = Math.abs(x - mX);
        float dy = Math.abs(y - mY);
        if (dx >= TOUCH_TOLERANCE || dy >= TOUCH_TOLERANCE) {
            // The previous point becomes the control point and the midpoint the end, giving a
            // smoothed curve through the touches.
            path.quadTo(mX, mY, (x + mX) / 2, (y + mY) / 2);
            mX = x;
            mY = y;
        }
    }

    private void touchUp(float x, float y) {
        // A release with no curve added and under 4 pixels from the start is a tap and leaves the
        // overlay untouched.
        if (Math.hypot(mX - x, mY - y) < TOUCH_TOLERANCE && path.isEmpty()) {
            // tap, do not draw
        } else {
            path.lineTo(mX, mY);
            // Commits the stroke into the overlay and empties the path so draw no longer shows it
            // separately.
            bitmapCanvas.drawPath(path, mPaint);
            path.reset();
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The gesture detector sees every event first, so taps toggle the editor bars even before
        // the bitmaps load.
        overlayLayout.gestureDetector.onTouchEvent(event);
        // Nothing to draw on until the screenshot is decoded.
        if (bitmap == null || bitmapCanvas == null) {
            return true;
        }
        float x = event.getX();
        float y = event.getY();
        touchBounds.left = Math.min(touchBounds.left, (int) x);
        touchBounds.top = Math.min(touchBounds.top, (int) y);
        touchBounds.right = Math.max(touchBounds.right, (int) x);
        touchBounds.bottom = Math.max(touchBounds.bottom, (int) y);
        
        Matrix matrix = new Matrix();
        // Inverts the draw transform, applying the translation first and then the scale. With the
        // 1080 by 1920 overlay in a 540 by 800 view, a touch at (270, 400) becomes (270 * 2, (400
        // + 80) * 2) = (540, 960), the overlay's centre.
        if (bitmap.getWidth() > getWidth()) {
            matrix.preScale(bitmap.getWidth() / ((float) getWidth()),  bitmap.getWidth() / ((float) getWidth()));
            matrix.preTranslate(0, -(getHeight() - getWidth() / ((float) bitmap.getWidth()) * ((float) bitmap.getHeight())) / 2);
        } else if (bitmap.getHeight() > getHeight()) {
            matrix.preScale(bitmap.getHeight() / ((float) getHeight()),  bitmap.getHeight() / ((float) getHeight()));
            matrix.preTranslate(-(getWidth() - getHeight() / ((float) bitmap.getHeight()) * ((float) bitmap.getWidth())) / 2, 0);
        }
        float[] f = {x, y};
        matrix.mapPoints(f);
        
        if(overlayLayout.currentTool ==  OverlayLayout.DrawingTool.PEN){
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                    touchStart(f[0], f[1]);
                    invalidate();
                    break;
                case MotionEvent.ACTION_MOVE:
                    touchMove(f[0], f[1]);
                    invalidate();
                    break;
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                    touchUp(f[0], f[1]);
                    invalidate();
                    break;
            }
        } else {
            // Spray only paints on moves; the last point is updated for every event below, so the
            // first move measures from the down point.
            if (event.getAction() == MotionEvent.ACTION_MOVE) {
                Random r = new Random(System.currentTimeMillis());
                int noiseSize = 30;

                paint.setAntiAlias(false);
                float dist = (float) Math.hypot(mX - f[0], mY - f[1]);
                // Stamps along the segment from the current point back to the previous one, one
                // per 30 pixels and at least one. Example: a distance of 75 gives ceil(2.5) = 3
                // stamps, at 0, 1/3 and 2/3 of the way.
                for (float i = 0, e = (float) Math.ceil(Math.max(1, dist / noiseSize)); i < e; i++) {
                    for (int ix = 0; ix < 5; ix++) {
                        for (int iy = 0; iy < 5; iy++) {
                            int col = r.nextInt(150) + 100;
                            noiseBitmap.setPixel(ix, iy, Color.rgb(col, col, col));
                        }
                    }
                    int ix = (int) (i / e * (mX - f[0]) + f[0]);
                    int iy = (int) (i / e * (mY - f[1]) + f[1]);
                    
                    // Each tile is stretched over a 60 by 60 square centred on the stamp point,
                    // with anti-aliasing off.
                    bitmapCanvas.drawBitmap(noiseBitmap, new Rect(0,0, noiseBitmap.getWidth() - 1, noiseBitmap.getHeight() - 1), 
                            new RectF(ix - noiseSize, iy - noiseSize, ix + noiseSize, iy + noiseSize), paint);
                }
                invalidate();
            }
            mX = f[0];
            mY = f[1];
        }
        return true;
    }

    public void clearBounds() {
        touchBounds.left = Integer.MAX_VALUE;
        touchBounds.top = Integer.MAX_VALUE;
        touchBounds.right = Integer.MIN_VALUE;
        touchBounds.bottom = Integer.MIN_VALUE;
    }

    public void clear() {
        clearBounds();
        if (bitmapCanvas != null) {
            // CLEAR mode sets every pixel transparent whatever colour is passed.
            bitmapCanvas.drawColor(Color.BLACK, PorterDuff.Mode.CLEAR);
        }
        path.reset();
        postInvalidate();
    }

    public void setScreenshotBitmap(Bitmap bitmap) {
        this.screenshotBitmap = bitmap;
    }

    public Bitmap getScreenshotBitmap() {
        return screenshotBitmap;
    }
}
