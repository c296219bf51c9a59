/*
 * Single entry point that forwards status bar requests to the three injected notification objects,
 * each of which owns its own notification ID and lifecycle registration. The update notification
 * is removed only through clearNotifications, which hides all three.
 */
package com.norvavo.android.notification;

import com.norvavo.android.log.LibLog;
import com.norvavo.android.protocol.identify.IdentifyResponse;
import com.norvavo.android.protocol.model.Version;

import com.google.inject.Inject;

/**
 * Posts notifications in the Android Notification Bar.
 */
public class Notifier {
    private static final String TAG = Notifier.class.getSimpleName();

    @Inject
    LoginNotification loginNotification;
    @Inject
    UpdateNotification updateNotification;
    @Inject
    ReportNotification reportNotification;

    /**
     * Each notification is hidden whether it is showing or not; every hide cancels by its ID and
     * unregisters its lifecycle listener.
     */
    public void clearNotifications() {
        LibLog.i(TAG, "Removing status bar notification");
        loginNotification.hide();
        updateNotification.hide();
        reportNotification.hide();
    }

    public void setLoginNotification() {
        loginNotification.show();
    }

    public void updateLoginNotification(String username, IdentifyResponse response) {
        loginNotification.update(username, response);
    }

    public void cancelLoginNotification() {
        loginNotification.hide();
    }

    public void setUpdateNotification(Version updateTarget, String url) {
        updateNotification.show(updateTarget, url);
    }

    public void setReportNotification() {
        reportNotification.show();
    }

    public void cancelReportNotification() {
        reportNotification.hide();
    }
}
