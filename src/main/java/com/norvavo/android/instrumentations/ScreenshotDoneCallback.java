/*
 * Callback whose single method, refresh, receives a String tag.
 */
package com.norvavo.android.instrumentations;

public interface ScreenshotDoneCallback {

    public void refresh(String tag);
}
