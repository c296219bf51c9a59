package com.norvavo.android.ui.util;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;

/**
 * Stands in for an {@link ApplauseView} while a screenshot is taken, drawing its content through
 * {@link ApplauseView#drawForScreenshot(Canvas)}.
 */
public class CustomViewWrapper extends View {

    private ApplauseView view;

    public CustomViewWrapper(Context context) {
        super(context);
    }

    public void setView(ApplauseView view) {
        this.view = view;
    }

    public ApplauseView getView() {
        return view;
    }

    @Override
    public void draw(Canvas canvas) {
        super.draw(canvas);
        if (view != null) {
            view.drawForScreenshot(canvas);
        }
    }
}
