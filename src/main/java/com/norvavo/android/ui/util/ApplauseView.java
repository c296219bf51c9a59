package com.norvavo.android.ui.util;

import android.graphics.Canvas;

/**
 * Implemented by a host app's view whose content the normal view drawing does not capture (a
 * surface or video view, for example): the screenshot draws it through this method instead.
 */
public interface ApplauseView {

    void drawForScreenshot(Canvas canvas);
}
