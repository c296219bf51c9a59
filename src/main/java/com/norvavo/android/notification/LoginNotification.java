/*
 * Shows the login entry in the status bar and, after an automatic login, turns a tap on it into a
 * broadcast that this receiver catches to open the login dialog with the identify response. show
 * posts a notification whose tap does nothing; update replaces it, registers this receiver for the
 * login action and remembers the filter. Both register with the lifecycle monitor, which cancels
 * the notification and unregisters the receiver in the background, then reposts the last
 * notification and re-registers the receiver in the foreground. hide undoes both.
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
import com.norvavo.android.dialog.LoginDialogWrapper;
import com.norvavo.android.inject.AppInjector;
import com.norvavo.android.log.LibLog;
import com.norvavo.android.protocol.identify.IdentifyResponse;
import com.norvavo.android.util.monitor.ActivityLifecycleMonitorInterface;

import com.google.inject.Inject;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.UUID;

/**
 * The login notification.
 */
public class LoginNotification extends BroadcastReceiver
        implements ActivityLifecycleMonitorInterface.CallbackListener {
    /**
     * Shared by show and update, so each replaces the same status bar entry, and cancel removes
     * it.
     */
    static final int ID = 352538;

    static final String LOGIN_ACTION = LoginNotification.class.getSimpleName() + "/LOGIN";

    static final String LOGIN_ACTION_EXTRAS = LoginNotification.class.getSimpleName() + "/LOGIN_EXTRA";

    static final String LOGIN_ACTION_TOKEN = LoginNotification.class.getSimpleName() + "/LOGIN_TOKEN";

    /**
     * Random per instance; onReceive ignores any login broadcast that does not carry this exact
     * token in its extras.
     */
    final String actionToken = UUID.randomUUID().toString();

    @Inject
    Context context;
    @Inject
    AppInfo appInfo;
    @Inject
    ActivityLifecycleMonitorInterface monitorInterface;
    NotificationManager notificationManager;

    IntentFilter lastIntentFilter;
    Notification lastNotification;

    /**
     * Member injection has to run first, since the notification manager is looked up through the
     * injected context.
     */
    LoginNotification() {
        AppInjector.injectMembers(this);
        this.notificationManager = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Also rejects a missing token extra, since equals on null returns false.
        if (!actionToken.equals(intent.getStringExtra(LOGIN_ACTION_TOKEN))) {
            return;
        }
        try {
            // The extra holds the JSON that getLoginAction wrote with IdentifyResponse.toJson.
            IdentifyResponse identifyResponse = IdentifyResponse.fromJson(
                    new JSONObject(intent.getStringExtra(LOGIN_ACTION_EXTRAS))
            );
            AppInjector.getInstance(LoginDialogWrapper.class).show(identifyResponse);
        } catch (JSONException e) {
            LibLog.d("APPLAUSE", "Could not read identify from json", e);
        }
    }

    /**
     * Actually show the login notification.
     */
    public void show() {
        Notification noti = new Notification(
                com.norvavo.android.util.System.getApplicationIconId(context),
                null,
                System.currentTimeMillis());

        noti.tickerText = context.getString(R.string.applause_notification_text_login);
        noti.setLatestEventInfo(
                context,
                appInfo.getFullName(),
                context.getString(R.string.applause_notification_text_login),
                getNullAction());
        // Kept so wentToForeground can post the same notification again after wentToBackground
        // cancelled it.
        this.lastNotification = noti;
        notificationManager.notify(LoginNotification.ID, lastNotification);
        monitorInterface.register(this);
    }

    public void update(String username, IdentifyResponse response) {
        Notification noti = new Notification(
                com.norvavo.android.util.System.getApplicationIconId(context),
                null,
                System.currentTimeMillis());
        String autoLoggedUserText =
                context.getString(R.string.applause_notification_text_auto_login, username);
        noti.tickerText = autoLoggedUserText;
        noti.setLatestEventInfo(
                context,
                appInfo.getFullName(),
                autoLoggedUserText,
                getLoginAction(response));
        this.lastNotification = noti;
        notificationManager.notify(LoginNotification.ID, lastNotification);
        // Stored so the receiver can be registered again on return to the foreground; until update
        // runs it is null, and wentToForeground registers nothing.
        lastIntentFilter = getIntentFilter();
        context.registerReceiver(this, lastIntentFilter);
        monitorInterface.register(this);
    }

    public void hide() {
        notificationManager.cancel(LoginNotification.ID);
        com.norvavo.android.util.System.unregisterReceiverSafely(context, this);
        monitorInterface.unregister(this);
    }

    /**
     * An empty broadcast intent used as the content action, so a tap on the plain login
     * notification sends nothing this class listens for.
     */
    PendingIntent getNullAction() {
        Intent nullIntent = new Intent();
        return PendingIntent.getBroadcast(context, 0, nullIntent, 0);
    }

    PendingIntent getLoginAction(IdentifyResponse response) {
        Intent loginIntent = new Intent(LOGIN_ACTION);
        loginIntent.putExtra(LOGIN_ACTION_EXTRAS, response.toJson());
        loginIntent.putExtra(LOGIN_ACTION_TOKEN, actionToken);
        // Only this app's receiver gets the response and the token.
        loginIntent.setPackage(context.getPackageName());
        // FLAG_UPDATE_CURRENT lets a later update replace the extras of the existing pending
        // intent with the newest response.
        return PendingIntent.getBroadcast(context, 0, loginIntent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    IntentFilter getIntentFilter() {
        String appPackage = context.getPackageName();
        IntentFilter ifilter = new IntentFilter(LOGIN_ACTION);
        ifilter.addCategory(appPackage);
        return ifilter;
    }

    @Override
    public void wentToForeground() {
        // Reposts lastNotification, which only show or update sets, so this listener must not be
        // registered before one of them has run.
        notificationManager.notify(ID, lastNotification);
        if (lastIntentFilter != null) {
            context.registerReceiver(this, lastIntentFilter);
        }
    }

    @Override
    public void wentToBackground() {
        notificationManager.cancel(ID);
        com.norvavo.android.util.System.unregisterReceiverSafely(context, this);
    }
}
