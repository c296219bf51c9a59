package com.norvavo.android.ui;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

import com.norvavo.android.messages.Report;

/**
 * A horizontally scrolling row of the adapter's item views. A long press on a screenshot asks the
 * problem screen to delete it.
 */
public class HorizontalList extends HorizontalScrollView {

    static final int DELETE_SCREENSHOT_DIALOG = 1;

    private final LinearLayout row;

    public HorizontalList(Context context, AttributeSet attrs) {
        super(context, attrs);
        row = new LinearLayout(context);
        row.setOrientation(LinearLayout.HORIZONTAL);
        addView(row);
    }

    /**
     * Replaces the shown items with the adapter's.
     */
    public void setAdapter(final ListAdapter adapter) {
        row.removeAllViews();
        for (int i = 0; i < adapter.getCount(); i++) {
            final Object item = adapter.getItem(i);
            View view = adapter.getView(i, null, row);
            view.setOnLongClickListener(new OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    Bundle args = new Bundle();
                    args.putString(ProblemActivity.EXTRA_SCREENSHOT_PATH, ((Report.ReportItem) item).screenshotPath);
                    Activity activity = (Activity) getContext();
                    // The dialog keeps the arguments it was created with, so it is made anew.
                    activity.removeDialog(DELETE_SCREENSHOT_DIALOG);
                    activity.showDialog(DELETE_SCREENSHOT_DIALOG, args);
                    return true;
                }
            });
            row.addView(view);
        }
    }
}
