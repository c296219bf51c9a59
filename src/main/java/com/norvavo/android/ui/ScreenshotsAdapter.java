/*
 * Lists the report's screenshot items, reading the report's item list directly for the count, the
 * items and each row's two image paths. Each getView call inflates a new element rather than
 * reusing convertView, which the ViewHolder lint suppression allows.
 */
package com.norvavo.android.ui;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.norvavo.android.R;
import com.norvavo.android.messages.Report;

/**
 * Adapter for adding screenshots to report  
 */
@SuppressLint("ViewHolder")
public class ScreenshotsAdapter extends BaseAdapter {

    final ProblemActivity problemActivity;
    final Report report;
    final LayoutInflater inflater;

    public ScreenshotsAdapter(ProblemActivity context, Report report) {
        this.problemActivity = context;
        this.report = report;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return report.reportItems.size();
    }

    @Override
    public Object getItem(int position) {
        return report.reportItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0l;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ScreenshotElementView layout = (ScreenshotElementView) inflater.inflate(R.layout.applause_screenshot_element, parent, false);
        String path = report.reportItems.get(position).screenshotPath;
        layout.setScreenshotPath(path);
        layout.setOverlayPath(report.reportItems.get(position).overlayPath);
        // Every row but the last shows the next button: with 3 items, positions 0 and 1 show it
        // and position 2 hides it.
        layout.showNext(position != getCount() - 1 /* last screenshot */);
        return layout;
    }

}
