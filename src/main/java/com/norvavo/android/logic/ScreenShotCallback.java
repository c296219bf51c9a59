package com.norvavo.android.logic;

/**
 * Told when a screenshot for a report has been taken.
 */
public interface ScreenShotCallback {

    void screenShotTaken(String screenshotPath);
}
