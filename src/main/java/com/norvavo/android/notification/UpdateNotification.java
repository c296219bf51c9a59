/*
 * Posts a notification offering a newer version, whose tap opens the given URL through an
 * ACTION_VIEW activity intent. show builds and posts it and registers with the lifecycle monitor.
 * In the background the notification is cancelled, and in the foreground the last one built is
 * posted again until hide unregisters. No broadcast receiver is involved, unlike the login and
 * report notifications.
 */
package com.norvavo.android.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.norvavo.android.R;
import com.norvavo.android.common.AppInfo;
import com.norvavo.android.inject.AppInjector;
import com.norvavo.android.protocol.model.Version;
import com.norvavo.android.util.Network;
import com.norvavo.android.util.monitor.ActivityLifecycleMonitorInterface;

import com.google.inject.Inject;

/**
 * The upgrade notification.
 */
public class UpdateNotification implements ActivityLifecycleMonitorInterface.CallbackListener {

    static final int ID = 674151;

    @Inject
    Context context;
    @Inject
    AppInfo appInfo;
    @Inject
    ActivityLifecycleMonitorInterface monitorInterface;
    NotificationManager notificationManager;
    Notification lastNotification;

    public UpdateNotification() {
        AppInjector.injectMembers(this);
        this.notificationManager = (NotificationManager) context.getSystemService(
                Context.NOTIFICATION_SERVICE);

    }

    /**
     * Each call replaces lastNotification, so only the newest target version and URL come back
     * after a foreground transition.
     */
    public void show(Version updateTarget, String url) {
        lastNotification = createNotification(updateTarget, url);
        notificationManager.notify(ID, lastNotification);
        monitorInterface.register(this);
    }

    public void hide() {
        notificationManager.cancel(ID);
        monitorInterface.unregister(this);
    }

    Notification createNotification(Version version, String url) {
        // The title takes the app name; the text takes the version number, then its name, as
        // format arguments.
        String updateTitle = context.getString(R.string.applause_notification_update_title, appInfo.getName());
        String updateText = context.getString(R.string.applause_notification_update_text, version.getNumber(), version.getName());
        Notification noti = new Notification(
                com.norvavo.android.util.System.getApplicationIconId(context),
                null,
                System.currentTimeMillis());
        noti.tickerText = context.getString(R.string.applause_notification_update_ticker);
        // Auto cancel removes the entry when tapped, but wentToForeground reposts
        // lastNotification, so it reappears until hide is called.
        noti.flags = Notification.FLAG_AUTO_CANCEL;
        noti.setLatestEventInfo(context, updateTitle, updateText, getUpdateAction(url));
        return noti;
    }

    public PendingIntent getUpdateAction(String url) {
        // Network.getUri turns the URL string into the Uri that is handed to whichever activity
        // handles viewing it.
        Intent intent = new Intent(Intent.ACTION_VIEW, Network.getUri(url));
        return PendingIntent.getActivity(context, 0, intent, 0);
    }

    @Override
    public void wentToForeground() {
        notificationManager.notify(ID, lastNotification);
    }

    @Override
    public void wentToBackground() {
        notificationManager.cancel(ID);
    }
}
