package com.norvavo.android.report;

import android.content.Context;

import com.norvavo.android.logic.ScreenShotCallback;
import com.norvavo.android.ui.ProblemActivity;

/**
 * Reacts to a finished screenshot by opening ProblemActivity with the Context captured when the
 * callback was created.
 */
public  class ProblemScreenShotCallback implements ScreenShotCallback {
    private static final String TAG = ProblemScreenShotCallback.class.getSimpleName();
    private Context context;

    public ProblemScreenShotCallback(Context context) {
        this.context = context;
    }

    @Override
    public void screenShotTaken(String screenShotPath) {
        ProblemActivity.start(context);
    }
}
