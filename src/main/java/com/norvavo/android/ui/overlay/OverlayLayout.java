/*
 * Builds the screenshot editor screen from its layout, wires the eraser, pen and spray buttons,
 * and keeps the selected drawing tool that OverlayView reads on each touch. OverlayView forwards
 * every touch event to this object's gestureDetector, so single taps reach onSingleTapUp and
 * toggle the header and toolbar. setBitmaps decodes the screenshot and overlay off the main thread
 * and hands them to the view. The public header, toolbar, save and delete views are exposed for
 * the host activity to wire; save and delete get no listener here.
 */
package com.norvavo.android.ui.overlay;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.view.GestureDetector;
import android.view.GestureDetector.SimpleOnGestureListener;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.norvavo.android.R;

/**
 * Part of screenshot editor used for editing screenshot content. Creates, displays and handles interaction with {@link OverlayView}
 */
public class OverlayLayout extends SimpleOnGestureListener implements View.OnClickListener {

    private View content;
    private OverlayView overlayView;
    /**
     * Fed by OverlayView.onTouchEvent with every touch event, including those that arrive before
     * the bitmaps are loaded.
     */
    GestureDetector gestureDetector = new GestureDetector(this);

    public View header, toolbar, saveOverlay, deleteButton;

    /**
     * Read by OverlayView on every touch to choose between stroke drawing and spray; the click
     * handler keeps it in step with the selected button.
     */
    DrawingTool currentTool = DrawingTool.PEN;

    enum DrawingTool {
        PEN, SPRAY,
    }

    private View pen;

    private View spray;

    public OverlayLayout(Activity activity) {
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent; the host attaches it through getContentView.
        content = inflater.inflate(R.layout.applause_editor, null);
        overlayView = (OverlayView) content.findViewById(R.id.applause_overlay);
        overlayView.setOverlayLayout(this);
        header = content.findViewById(R.id.applause_overlay_header);
        toolbar = content.findViewById(R.id.applause_overlay_toolbar);
        content.findViewById(R.id.applause_overlay_eraser).setOnClickListener(this);
        (pen = content.findViewById(R.id.applause_overlay_pencil)).setOnClickListener(this);
        pen.setSelected(true);
        currentTool = DrawingTool.PEN;
        (spray = content.findViewById(R.id.applause_overlay_spray)).setOnClickListener(this);

        saveOverlay = content.findViewById(R.id.applause_overlay_go_report);
        deleteButton = content.findViewById(R.id.applause_overlay_delete_screenshot);
    }

    public View getContentView() {
        return content;
    }

    public Bitmap getOverlayBitmap() {
        // Returns the view's editable overlay bitmap itself, which is null until an overlay has
        // been set or init has run.
        return overlayView.bitmap;
    }

    public void setBitmaps(final String overlayPath, final String screenshotPath) {
        new AsyncTask<Void,Void,Bitmap[]>() {
            @Override
            protected Bitmap[] doInBackground(Void... params) {
                Bitmap[] bitmaps = new Bitmap[2];
                try {
                    // decodeFile returns null for a missing or undecodable file; only running out
                    // of memory falls back to the warning icon.
                    bitmaps[0] = BitmapFactory.decodeFile(screenshotPath);
                } catch (OutOfMemoryError e) {
                    bitmaps[0] = BitmapFactory.decodeResource(content.getResources(), R.drawable.applause_ic_warn);
                }
                try {
                    bitmaps[1] = BitmapFactory.decodeFile(overlayPath);
                } catch (OutOfMemoryError e) {
                    bitmaps[1] = BitmapFactory.decodeResource(content.getResources(), R.drawable.applause_ic_warn);
                }
                return bitmaps;
            }
            @Override
            protected void onPostExecute(Bitmap[] bitmaps) {
                super.onPostExecute(bitmaps);
                // The screenshot must be set first: setOverlayBitmap does nothing while the
                // screenshot is null, and a null overlay becomes an empty display-sized bitmap.
                overlayView.setScreenshotBitmap(bitmaps[0]);
                overlayView.setOverlayBitmap(bitmaps[1]);
                overlayView.invalidate();
            }
        }.execute((Void) null);
    }

    public void clear() {
        overlayView.clear();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if(id == R.id.applause_overlay_eraser){
            // The eraser wipes the whole overlay and leaves the current tool unchanged.
            clear();
        } else if(id == R.id.applause_overlay_pencil){
            pen.setSelected(true);
            spray.setSelected(false);
            currentTool = DrawingTool.PEN;
        } else if(id == R.id.applause_overlay_spray){
            pen.setSelected(false);
            spray.setSelected(true);
            currentTool = DrawingTool.SPRAY;
        }
    }    
    
    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        // Header visibility decides the direction and the toolbar follows it, so both fade in or
        // out together.
        if (header.getVisibility() == View.GONE) {
            Animation anim = AnimationUtils.loadAnimation(getContentView().getContext(), R.anim.applause_edit_screeshot_fadein);
            header.startAnimation(anim);
            toolbar.startAnimation(anim);
            header.setVisibility(View.VISIBLE);
            toolbar.setVisibility(View.VISIBLE);
        } else {
            Animation anim = AnimationUtils.loadAnimation(getContentView().getContext(), R.anim.applause_edit_screeshot_fadeout);
            header.startAnimation(anim);
            toolbar.startAnimation(anim);
            header.setVisibility(View.GONE);
            toolbar.setVisibility(View.GONE);
        }
        // Returning false leaves the tap unconsumed; OverlayView ignores this result and handles
        // the event itself.
        return false;
    }

    
}
