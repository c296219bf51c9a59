/*
 * Shows one screenshot thumbnail with its drawn overlay on top, a loading indicator and an
 * optional next button, and opens the editor when tapped. Child views are looked up in
 * onFinishInflate, so the setters, showNext and setOnLongClickListener must only be called after
 * inflation. Setting the screenshot path starts a scaled load that reports back through
 * loadNotify, which hides the loader; the overlay loads without a callback.
 */
package com.norvavo.android.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.norvavo.android.R;
import com.norvavo.android.ui.util.LocalAsyncImageLoader;
import com.norvavo.android.ui.util.ScreenshotImageView;

/**
 * Screnshot image with scaled overlay and expand button
 */
public class ScreenshotElementView extends LinearLayout implements View.OnClickListener, LocalAsyncImageLoader.LoadNotify {

    String screenshotPath;
    String overlayPath;

    ScreenshotImageView screenshotSmall;
    ScreenshotImageView screenshotOverlay;
    View nextScreenshotBtn, screenshotContainer, screenshotLoader;

    public ScreenshotElementView(Context context) {
        super(context);
    }

    public ScreenshotElementView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setScreenshotPath(String path) {
        screenshotPath = path;
        // Passes this view as the load callback so loadNotify can hide the loader once the
        // thumbnail is ready.
        screenshotSmall.loadScaledBitmap(path, this);
    }

    public void setOverlayPath(String path) {
        overlayPath = path;
        screenshotOverlay.loadScaledBitmap(path);
    }

    @Override
    public void onClick(View v) {
        // Both stored paths go to the editor; either is null if its setter was never called.
        ScreenshotEditorActivity.startActivity(getContext(), screenshotPath, overlayPath, true);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        screenshotSmall = (ScreenshotImageView) findViewById(R.id.applause_screenshot_small);
        screenshotOverlay = (ScreenshotImageView) findViewById(R.id.applause_screenshot_overlay);
        nextScreenshotBtn = findViewById(R.id.applause_gallery_next);

        screenshotContainer = findViewById(R.id.applause_screenshot_container);
        screenshotContainer.setOnClickListener(this);

        screenshotLoader = findViewById(R.id.applause_screenshot_loader);
    }

    @Override
    public void setOnLongClickListener(OnLongClickListener l) {
        // Long clicks are routed to the container, the same view that takes taps, so both gestures
        // land on one target.
        this.screenshotContainer.setOnLongClickListener(l);
    }

    /**
     * True shows the next button and false removes it from layout.
     */
    public void showNext(boolean show) {
        nextScreenshotBtn.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    @Override
    public void loadNotify() {
        screenshotLoader.setVisibility(View.GONE);
    }
}
