/*
 * Client variant that logs in anonymously. When login is finalized, it hooks the condition filters
 * from the bootstrap configuration, uploads crashed sessions left on disk, and deletes completed
 * ones. It shares activeSession, sessions, context, conditionWatcher and sessionCleaner with its
 * base class. In both upload and cleanup, the active session is excluded by its key. Condition
 * changes become timestamped messages on the active session. A regained network connection moves
 * an offline active session online before stored uploads are retried. finish removes the condition
 * hooks and empties the session list.
 */
package com.norvavo.android.logic;

import com.norvavo.android.common.Tree;
import com.norvavo.android.log.LibLog;
import com.norvavo.android.messages.ConditionMessage;
import com.norvavo.android.protocol.model.ConditionFilters;
import com.norvavo.android.protocol.model.Version;
import com.norvavo.android.session.LoginHandler;
import com.norvavo.android.session.Session;
import com.norvavo.android.session.Storage;
import com.norvavo.android.session.TestCycle;
import com.norvavo.android.util.Common;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MarketClient extends AbstractClient {
    private static final String TAG = "ApplauseClient";

    /**
     * Built during field initialization and given this client.
     */
    LoginHandler loginHandler = new LoginHandler(this);

    @Override
    public void scheduleLogin(String apiKey, Version appVersion) {
        // Market builds log in anonymously with an empty password
        loginHandler.login(activeSession, Session.ANONYMOUS_USER, "");
    }

    @Override
    public void finalizeLogin(List<TestCycle> testCycles) {
        // Without an active session that can log, finalization does nothing: no hooks, no uploads
        // and no cleanup.
        if (activeSession == null || !activeSession.canLog()) {
            return;
        }

        // Each level of the configuration is null-checked, because the bootstrap may carry no
        // configuration or no filter list. Each filter present is hooked onto the watcher.
        if (conditionWatcher != null && activeSession.getSessionInfo().getBootstrap().getConfiguration() != null &&
                activeSession.getSessionInfo().getBootstrap().getConfiguration().getConditionFilter() != null) {
            for (ConditionFilters.Filter filter : activeSession.getSessionInfo().getBootstrap().getConfiguration().getConditionFilter()) {
                conditionWatcher.hook(filter);
            }
        }
        // Uploads run only while the active session is online. Cleanup of completed sessions runs
        // either way.
        if (!activeSession.isOfflineMode()) {
            uploadStoredSessions();
        }
        cleanCompletedSessions();
    }

    /**
     * Called to upload sessions that haven't been uploaded yet. Those sessions
     * need to come from storage.
     */
    public synchronized void uploadStoredSessions() {
        // Indexes the in-memory sessions by key, so sessions that are already loaded are not
        // loaded from disk again.
        Map<String, Session> ss = new HashMap<String, Session>();
        for (Session s : sessions) {
            ss.put(s.getSessionInfo().getSessionKey(), s);
        }
        // The candidates here are the crashed sessions listed in storage.
        List<String> storedSessions = Storage.listCrashedSessions(this.context);
        for (String key : storedSessions) {
            // A key is loaded only if it is neither the active session nor already in memory. For
            // example, with active key A, in-memory {B} and disk {A, B, C}, only C is loaded.
            if ((activeSession == null || !key.equals(activeSession.getSessionInfo().getSessionKey())
            ) && !ss.containsKey(key)) {
                // Key not found in current sessions - there is old session that should be uploaded
                Session session = Session.fromDisk(context, key);
                session.tryToStartInOnlineMode(this);
                session.switchToOnlineMode();

                // This session is not added to the current sessions
                LibLog.d(TAG, "Starting upload of offline session " + key);
            }
        }
    }

    @Override
    public synchronized void finish() {
        LibLog.v(TAG, "Finishing work for Applause client");
        // Hooks are removed only when a configuration exists and a watcher is present, matching
        // the check finalizeLogin used before hooking.
        if (activeSession != null && activeSession.getSessionInfo().getBootstrap().getConfiguration() != null &&
                conditionWatcher != null) {
            conditionWatcher.unhookAll();
        }
        sessions.remove(activeSession);
        sessions.clear();
        LibLog.d(TAG, "Finished work for Applause client");
    }

    /**
     * Deletes every completed session on disk through the session cleaner, except the one whose
     * key matches the active session.
     */
    void cleanCompletedSessions() {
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
        // filters, otherwise the change is ignored. The session must also exist and be
        // initialized.
        if (activeSession != null && activeSession.isInitialized() &&
                (triggeredRule == null || activeSession.getSessionInfo().getBootstrap().getConfiguration().getConditionFilter().contains(triggeredRule))) {
            // The timestamp is taken when the change is reported, not when the condition occurred.
            double timestamp = Common.getCurrentTimestamp();
            putCondition(timestamp, data);
        }

    }

    @Override
    public void onNetworkConnection() {
        LibLog.i(TAG, "Applause detected network connection.");
        // Only an initialized session in offline mode is switched. The stored upload below runs in
        // every case, even with no active session.
        if (activeSession != null && activeSession.isInitialized()) {
            if (activeSession.isOfflineMode()) {
                LibLog.d(TAG, "Active session switching to online mode");
                activeSession.switchToOnlineMode();
                if (!activeSession.canLog()) {
                    LibLog.v(TAG, "Active session found out to be unable to log");
                }
            }
        }
        uploadStoredSessions();
    }

    public void putCondition(double timestamp, Tree data) {
        // Unlike reportConditionChange, this public entry throws rather than ignoring a missing
        // session or null data.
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
