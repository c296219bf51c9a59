/*
 * Gives the classes of the activities that start the feedback, problem and screenshot editor
 * screens. Each method returns one fixed class.
 */
package com.norvavo.android.ui;

import android.app.Activity;
import android.content.Context;

/**
 * The report screens' activity classes, started from the app's context.
 */
public class ActivityWrapper {

    /**
     * Holds static methods only and has no instances.
     */
    private ActivityWrapper() {
    }

    public static Class<? extends Activity> getFeedbackActivityClass(Context context) {
        return FeedbackActivity.class;
    }

    public static Class<? extends Activity> getProblemActivityClass(Context context) {
        return ProblemActivity.class;
    }

    public static Class<? extends Activity> getScreenshotEditorActivityClass(Context context) {
        return ScreenshotEditorActivity.class;
    }
}
