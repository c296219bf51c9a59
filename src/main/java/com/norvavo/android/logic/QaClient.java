/*
 * QA client variant. Login starts a background identify request whose result goes to the injected
 * IdentifyFinishedListener, and a first-run toast is shown meanwhile. When login is finalized with
 * the fetched test cycles, it picks the test cycle. With none it logs a warning; with one it
 * chooses it and persists it; with several it offers them in a dialog on the main thread. It then
 * uploads stored sessions, cleans completed ones and hooks condition filters. Shake detection
 * starts disabled and the notifier is fetched lazily. Notifications are cleared on finish, on a
 * crash report, and when going online leaves the session unable to log.
 */
package com.norvavo.android.logic;

import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.norvavo.android.Applause;
import com.norvavo.android.R;
import com.norvavo.android.common.Tree;
import com.norvavo.android.dialog.TestCycleDialog;
import com.norvavo.android.inject.AppInjector;
import com.norvavo.android.log.LibLog;
import com.norvavo.android.messages.ConditionMessage;
import com.norvavo.android.notification.Notifier;
import com.norvavo.android.protocol.model.ConditionFilters;
import com.norvavo.android.protocol.model.Version;
import com.norvavo.android.session.Session;
import com.norvavo.android.session.Storage;
import com.norvavo.android.session.TestCycle;
import com.norvavo.android.util.Common;
import com.norvavo.android.util.DeviceShakenListener;
import com.norvavo.android.util.ShakeDetector;

import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class QaClient extends AbstractClient {
    private static final String TAG = "ApplauseClient";

    /**
     * Bound to the main looper, so work posted from any thread, such as the test cycle dialog,
     * runs on the UI thread.
     */
    private final Handler uiHandler;

    @Inject
    ShakeDetector shakeDetector;
    @Inject
    IdentifyFinishedListener identifyFinishedListener;
    /**
     * Stays null until createLoginNotification runs. finish, reportCrash and onNetworkConnection
     * call it directly, so scheduleLogin is expected to have run first.
     */
    private Notifier notifier;

    public QaClient() {
        // The shaken listener is registered but the detector is turned off.
        // IdentifyFinishedListener enables it after a successful silent login.
        DeviceShakenListener deviceShakenListener = new DeviceShakenListener(context);

        shakeDetector.addOnDeviceShakenListener(deviceShakenListener);
        shakeDetector.disable();

        uiHandler = new Handler(Looper.getMainLooper());
    }

    /**
     * Obtains the notifier if it hasn't been obtained yet.
     */
    public void createLoginNotification() {

        // Fetched only once, so repeated calls keep the same instance.
        if(notifier == null) {
            notifier = AppInjector.getInstance(Notifier.class);
        }
    }

    @Override
    public void scheduleLogin(String apiKey, Version appVersion) {
        QaIdentifyHandler identifyHandler = AppInjector.getInstance(QaIdentifyHandler.class);
        // The listener is set before identify starts so the background result reaches it.
        identifyHandler.setOnIdentifyFinishedListener(identifyFinishedListener);
        // The permission check only logs; identify runs whether or not INTERNET is granted.
        final int res = context.checkCallingOrSelfPermission(
                android.Manifest.permission.INTERNET);
        if (res != PackageManager.PERMISSION_GRANTED) {
            LibLog.d(TAG, "Application has NO INTERNET PERMISSION");
        } else {
            LibLog.d(TAG, "Application has internet permission");
        }
        // The notifier is obtained before identify, so the methods that later clear notifications
        // have it.
        createLoginNotification();
        identifyHandler.identify();
        // identify returns after starting its own thread, so the toast appears at once rather than
        // after the response.
        Toast.makeText(context, R.string.applause_toast_first_run, Toast.LENGTH_LONG).show();
    }

    @Override
    public void finalizeLogin(final List<TestCycle> testCycles) {
        if (activeSession == null || !activeSession.canLog()) {
            return;
        }

        // Test cycle selection happens only when the configuration's withUTest flag is set.
        if (configuration.withUTest) {
            if (testCycles.isEmpty()) {
                LibLog.w(TAG, "No test cycles were found for this application.");
            } else if (testCycles.size() == 1) {
                Storage storage = Applause.getClient().getActiveSession().getStorage();
                activeSession.getSessionInfo().setTestCycle(testCycles.get(0));
                storage.updateSessionInfo(activeSession.getSessionInfo());

                LibLog.w(TAG, "Test cycle was selected automatically.");
            } else {
                // With several cycles, the dialog is built and shown on the main thread through
                // uiHandler. testCycles is final so the posted Runnable can capture it.
                uiHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        TestCycleDialog dialog = new TestCycleDialog(getContext().getApplicationContext(), testCycles);
                        dialog.show();
                    }
                });
            }
        }

        // Uploads run only while the active session is online. Cleanup and hooking run either way.
        if (!activeSession.isOfflineMode()) {
            uploadStoredSessions();
        }

        cleanCompletedSessions();

        // Each level of the configuration is null-checked before each filter is hooked onto the
        // watcher.
        if (conditionWatcher != null && activeSession.getSessionInfo().getBootstrap().getConfiguration() != null &&
                activeSession.getSessionInfo().getBootstrap().getConfiguration().getConditionFilter() != null) {
            for (ConditionFilters.Filter filter : activeSession.getSessionInfo().getBootstrap().getConfiguration().getConditionFilter()) {
                conditionWatcher.hook(filter);
            }
        }

    }

    /**
     * Called to upload sessions that haven't been uploaded yet. Those sessions
     * need to come from storage.
     */
    public synchronized void uploadStoredSessions() {
        Map<String, Session> ss = new HashMap<String, Session>();
        // Keys are indexed from a snapshot of sessions. Unlike MarketClient, candidates here are
        // the current sessions on disk, and each loaded session is kept in sessions.
        ArrayList<Session> sessionsCopy = new ArrayList<Session>(sessions);
        for (Session s : sessionsCopy) {
            ss.put(s.getSessionInfo().getSessionKey(), s);
        }
        List<String> storedSessions = Storage.listCurrentSessions(this.context);
        for (String key : storedSessions) {
            // A key is loaded only if it is neither the active session nor already in memory. For
            // example, with active key A, in-memory {B} and disk {A, B, C}, only C is loaded.
            if ((activeSession == null || !key.equals(activeSession.getSessionInfo().getSessionKey()))  &&
                    !ss.containsKey(key)) {
                //Key not found in current sessions - there is old session that should be uploaded
                Session session = Session.fromDisk(context, key);

                // Adding it before starting means the next call rebuilds the map with this key and
                // does not load the session a second time.
                sessions.add(session);
                session.tryToStartInOnlineMode(this);

                LibLog.d(TAG, "Starting upload of offline session " + key);
            }
        }
    }

    @Override
    public synchronized void finish() {
        LibLog.v(TAG, "Finishing work for Applause client");
        // Notifications are cleared first, then hooks are removed (only when a configuration and
        // watcher exist) and the session list is emptied.
        notifier.clearNotifications();
        if (activeSession != null && activeSession.getSessionInfo().getBootstrap().getConfiguration() != null &&
                conditionWatcher != null) {
            conditionWatcher.unhookAll();
        }
        sessions.remove(activeSession);
        sessions.clear();
        LibLog.d(TAG, "Finished work for Applause client");
    }

    /**
     * Deletes every completed session on disk except the one whose key matches the active session.
     */
    public void cleanCompletedSessions() {
        List<String> storedSessions = Storage.listCompletedSessions(this.context);
        for (String key : storedSessions) {
            if (activeSession == null || !key.equals(activeSession.getSessionInfo().getSessionKey())
                    ) {
                sessionCleaner.clean(key);
            }
        }
    }

    @Override
    public void reportConditionChange(Tree data, ConditionFilters.Filter triggeredRule) {
        // A null rule always passes. A non-null rule must be one of the active configuration's
        // filters, and the session must exist and be initialized.
        if (activeSession != null && activeSession.isInitialized() &&
                (triggeredRule == null || activeSession.getSessionInfo().getBootstrap().getConfiguration().getConditionFilter().contains(triggeredRule))) {
            double timestamp = Common.getCurrentTimestamp();
            putCondition(timestamp, data);
        }
    }

    @Override
    public void onNetworkConnection() {
        LibLog.i(TAG, "Applause detected network connection.");
        if (activeSession != null && activeSession.isInitialized()) {
            if (activeSession.isOfflineMode()) {
                LibLog.d(TAG, "Active session switching to online mode");
                activeSession.switchToOnlineMode();
                if (!activeSession.canLog()) {
                    LibLog.v(TAG, "Active session found out to be unable to log");
                    // If the session still cannot log after going online, the login notification
                    // is dropped.
                    notifier.clearNotifications();
                }
            }
        }
        uploadStoredSessions();
    }

    @Override
    public void reportCrash(Throwable throwable) {
        // Base crash handling runs first, then notifications are cleared.
        super.reportCrash(throwable);
        notifier.clearNotifications();
    }

    public void putCondition(double timestamp, Tree data) {
        // This public entry throws rather than silently ignoring a missing session or null data.
        if (activeSession == null) {
            throw new IllegalStateException("No active session.");
        }
        if (data == null) {
            throw new IllegalArgumentException("Condition data cannot be null.");
        }
        ConditionMessage conditionMessage = new ConditionMessage(data);
        conditionMessage.setTimestamp(timestamp);
        activeSession.putMessage(conditionMessage);
    }
}
