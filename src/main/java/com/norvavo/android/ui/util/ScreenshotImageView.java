/*
 * An ImageView whose load methods delegate to a LocalAsyncImageLoader bound to itself. It offers
 * scaled and cached loading, or full-size loading, from file paths, with an optional completion
 * notice.
 */
package com.norvavo.android.ui.util;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class ScreenshotImageView extends ImageView {

    LocalAsyncImageLoader localAsyncImageLoader;

    public ScreenshotImageView(Context context) {
        super(context);
        init();
    }

    public ScreenshotImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ScreenshotImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Every constructor ends here. In the layout editor no loader is created, so the load methods
     * are for runtime use only.
     */
    void init() {
        if (!isInEditMode()) {
            localAsyncImageLoader = new LocalAsyncImageLoader(this);
        }
    }

    /**
     * Load scaled bitmap.
     */
    public void loadScaledBitmap(String path) {
        localAsyncImageLoader.loadScaled(path);
    }

    /**
     * Load bitmap.
     */
    public void loadBitmap(String path) {
        localAsyncImageLoader.loadOriginal(path);

    }

    /**
     * Load scaled bitmap and notify when loaded.
     */
    public void loadScaledBitmap(String screenshotPath, LocalAsyncImageLoader.LoadNotify loadNotify) {
        // The LoadNotify stays on the loader and is also told about later loads on this view.
        localAsyncImageLoader.loadScaled(screenshotPath, loadNotify);
    }
}
