/*
 * Reacts to a finished screenshot by opening FeedbackActivity with the Context given at
 * construction.
 */
package com.norvavo.android.report;

import android.content.Context;

import com.norvavo.android.logic.ScreenShotCallback;
import com.norvavo.android.ui.FeedbackActivity;

public class FeedbackScreenShotCallback implements ScreenShotCallback {
    
    private Context context;

    public FeedbackScreenShotCallback(Context context) {
        this.context = context;
    }

    @Override
    public void screenShotTaken(String screenShotPath) {
        FeedbackActivity.start(context);
    }
}
