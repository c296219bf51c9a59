/*
 * Keeps a report-a-problem entry in the status bar whose tap starts a bug report. show posts the
 * notification and registers this object both as a broadcast receiver for the problem action and
 * with the lifecycle monitor. Going to the background removes the notification and the receiver,
 * and returning to the foreground attaches both again. hide removes everything and stops the
 * lifecycle callbacks.
 */
package com.norvavo.android.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.norvavo.android.R;
import com.norvavo.android.common.AppInfo;
import com.norvavo.android.inject.AppInjector;
import com.norvavo.android.report.ReportInterface;
import com.norvavo.android.util.monitor.ActivityLifecycleMonitorInterface;

import com.google.inject.Inject;

import java.util.UUID;

/**
 * Displays the report problem notification.
 */
public class ReportNotification extends BroadcastReceiver
        implements ActivityLifecycleMonitorInterface.CallbackListener {
    public static final int ID = 411567;

    public static final String PROBLEM_ACTION = ReportNotification.class.getSimpleName() + "/REPORT";

    static final String PROBLEM_ACTION_TOKEN = ReportNotification.class.getSimpleName() + "/REPORT_TOKEN";

    /**
     * Random per instance and put into the pending intent; onReceive ignores broadcasts without
     * this exact token, including ones with no token extra.
     */
    final String actionToken = UUID.randomUUID().toString();

    @Inject
    Context context;
    @Inject
    AppInfo appInfo;
    @Inject
    ActivityLifecycleMonitorInterface monitorInterface;
    @Inject
    ReportInterface reportInterface;
    NotificationManager notificationManager;

    /**
     * Injection has to come before getSystemService, which needs the injected context.
     */
    public ReportNotification() {
        AppInjector.injectMembers(this);
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /**
     * Actually show the problem notification.
     */
    public void show() {
        attachNotification();
        monitorInterface.register(this);
    }

    public void hide() {
        detachNotification();
        monitorInterface.unregister(this);
    }

    /**
     * The same pending intent serves as contentIntent and as the tap action passed to
     * setLatestEventInfo.
     */
    Notification createNotification() {
        Notification notification = new Notification();
        notification.icon = com.norvavo.android.util.System.getApplicationIconId(context);
        notification.contentIntent = getReportProblemAction();
        notification.tickerText = context.getString(R.string.applause_notification_text_report);

        notification.setLatestEventInfo(
                context,
                appInfo.getFullName(),
                context.getString(R.string.applause_notification_text_report),
                notification.contentIntent);
        return notification;
    }

    /**
     * The category is the package name, matching the filter built in attachNotification;
     * FLAG_UPDATE_CURRENT updates the extras of an existing matching pending intent.
     */
    PendingIntent getReportProblemAction() {
        Intent problemIntent = new Intent(PROBLEM_ACTION);
        problemIntent.addCategory(context.getPackageName());
        problemIntent.putExtra(PROBLEM_ACTION_TOKEN, actionToken);
        return PendingIntent.getBroadcast(context, 0, problemIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!actionToken.equals(intent.getStringExtra(PROBLEM_ACTION_TOKEN))) {
            return;
        }
        reportInterface.reportBug();
    }

    /**
     * The receiver is registered before the notification is posted, so a tap has somewhere to go.
     * Each foreground transition registers again, and detachNotification unregisters through
     * unregisterReceiverSafely.
     */
    void attachNotification() {
        IntentFilter ifilter = new IntentFilter(PROBLEM_ACTION);
        ifilter.addCategory(context.getPackageName());
        context.registerReceiver(this, ifilter);
        notificationManager.notify(ID, createNotification());
    }

    void detachNotification() {
        notificationManager.cancel(ID);
        com.norvavo.android.util.System.unregisterReceiverSafely(context, this);
    }

    @Override
    public void wentToForeground() {
        attachNotification();
    }

    @Override
    public void wentToBackground() {
        detachNotification();
    }
}
