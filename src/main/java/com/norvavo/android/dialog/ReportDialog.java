/*
 * Offers a choice between reporting a bug and giving feedback. While it is shown, shake detection
 * is off and the pending report notification is cleared. Picking an option clears
 * showNotification, dismisses the dialog and starts that report. Any other dismissal posts the
 * report notification again, and every dismissal turns shake detection back on.
 */
package com.norvavo.android.dialog;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.View;

import com.norvavo.android.R;
import com.norvavo.android.inject.AppInjector;
import com.norvavo.android.notification.Notifier;
import com.norvavo.android.report.ReportInterface;
import com.norvavo.android.util.ShakeDetector;

import com.google.inject.Inject;

@SuppressLint("ViewConstructor")
public class ReportDialog extends ApplauseDialog {

    /**
     * Left true unless the user picks a report type, which tells dismiss whether to post the
     * report notification again.
     */
    boolean showNotification = true;

    @Inject
    Notifier notifier;

    @Inject
    ReportInterface reportInterface;

    @Inject
    ShakeDetector shakeDetector;

    public ReportDialog(Context context) {
        super(context, R.layout.applause_report);
        // Fields are injected here, so they are ready when show and dismiss use them.
        AppInjector.injectMembers(this);
    }

    @Override
    public void show() {
        super.show();
        shakeDetector.disable();
        notifier.cancelReportNotification();
        findViewById(R.id.applause_report_dialog_bug).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag is cleared before dismiss runs, so choosing a report does not bring the
                // notification back.
                showNotification = false;
                dismiss();
                reportInterface.reportBug();
            }
        });

        findViewById(R.id.applause_report_dialog_feedback).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showNotification = false;
                dismiss();
                reportInterface.reportFeedback();
            }
        });
    }

    @Override
    public void dismiss() {
        super.dismiss();
        if (showNotification) {
            notifier.setReportNotification();
        }
        // Shake detection is turned back on for every dismissal, pairing with the disable in show.
        shakeDetector.enable();
    }
}
