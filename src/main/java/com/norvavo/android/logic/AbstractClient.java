package com.norvavo.android.logic;

import android.content.Context;
import android.util.Log;

import com.norvavo.android.common.AppInfo;
import com.norvavo.android.common.DebugInfo;
import com.norvavo.android.common.Tree;
import com.norvavo.android.config.Configuration;
import com.norvavo.android.exception.CaughtExceptionInterface;
import com.norvavo.android.inject.AppInjector;
import com.norvavo.android.messages.CrashMessage;
import com.norvavo.android.messages.LogMessage;
import com.norvavo.android.protocol.model.ConditionFilters;
import com.norvavo.android.protocol.model.Version;
import com.norvavo.android.session.Session;
import com.norvavo.android.session.SessionCleaner;
import com.norvavo.android.session.TestCycle;
import com.norvavo.android.util.Protocol;

import com.google.inject.Inject;

import java.util.ArrayList;
import java.util.List;

/**
 * AbstractClient class contains main features of Client.
 * It knows how to login, manage sessions, transmit results.
 */
public abstract class AbstractClient
    implements CaughtExceptionInterface {
  public static final String TAG = "Client";

  /**
   * The application context.
   */
  @Inject      Context context;


  /**
   * List of testing sessions performed with app.
   */
  List<Session> sessions;

  /**
   * Cleans data when session ends.
   */
  @Inject      SessionCleaner sessionCleaner;

  /**
   * Watches different conditions of device (network, screen, etc).
   */
  ConditionWatcher conditionWatcher;

  /**
   * Library configuration.
   */
  @Inject      Configuration configuration;

  /**
   * Information about the application.
   */
  @Inject      AppInfo appInfo;

  /**
   * A current session with Applause.
   */
  Session activeSession;

  /**
   * Injection runs first because the session below is built from the injected context; the watcher
   * constructor also reads the context.
   */
  public
  AbstractClient() {
    // Injects all the dependencies
    AppInjector.injectMembers(this);

    // Creates a list of sessions for further operations
    sessions = new ArrayList<Session>();

    // Built before the API session exists, but needs the injected context.
    conditionWatcher = new ConditionWatcher(this);

    // Creates a API level Session
    Session apiSession = Session.fromApi(context);

    // Adds a new session to the list
    sessions.add(apiSession);

    // Make the API Level session the current session
    this.activeSession = apiSession;
  }

  public Context getContext() {
    return context;
  }

  public ConditionWatcher getConditionWatcher() {
    return conditionWatcher;
  }

  public
  SessionCleaner getSessionCleaner() {
    return sessionCleaner;
  }

  /**
   * Sends a crash to Applause server.
   *
   * @param exception The exception to report.
   */
  @Override
  public
  void reportCrash(final Throwable exception) {
    // A null exception is a caller error, unlike a missing or uninitialized session, which is
    // ignored quietly.
    if (exception == null) {
      throw new IllegalArgumentException("Exception object must not be null");
    }

    Session session = getActiveSession();
    if (session == null || !session.isInitialized()) {
      return;
    }

    // Written with android.util.Log directly, so it appears even when library client logging is
    // off.
    Log.i(TAG, "Reporting crash to Applause.");

    CrashMessage crashMessage = new CrashMessage();
    crashMessage.setMessage(exception);
    DebugInfo initialCrashInfo = DebugInfo.fromThrowable(exception);
    crashMessage.setDebugInfo(initialCrashInfo);

    // The crash flag is set before the message is queued.
    session.getStorage().setCrashFlag(true);
    session.putMessage(crashMessage);
  }

  /**
   * Sends a log message to the platform.
   *
   * @param timestamp the unix timestamp of the log message
   * @param level     the log level
   * @param message   the log message text
   * @param tag       the tag data
   * @param debugInfo the debug info, or null
   */
  public void putLog(double timestamp, String level, String message, String tag, DebugInfo debugInfo) {
    // Records are dropped when there is no active session or it does not allow logging.
    if (activeSession != null && activeSession.canLog()) {
      // Creates a Log Message
      LogMessage logMessage = new LogMessage();
      logMessage.setTimestamp(timestamp);
      logMessage.setLevel(level);
      logMessage.setMessage(message);
      logMessage.setTag(tag);

      if (debugInfo != null) {
        DebugInfo localDebugInfo = debugInfo;
        // Below WARNING only file, line and function are kept; WARNING and above get the full
        // debug info as passed.
        if (!ConditionFilters.isLevelAtLeast(level, Protocol.MC.LogLevel.WARNING)) {
          localDebugInfo =
              new DebugInfo(localDebugInfo.getFile(), localDebugInfo.getLine(), localDebugInfo.getFunction());
        }
        logMessage.setDebugInfo(localDebugInfo);
      }

      activeSession.putMessage(logMessage);
    }
  }

  /**
   * Stops the current client.
   */
  public abstract void finish();

  /**
   * Called when network connection was established.
   */
  abstract void onNetworkConnection();

  /**
   * Called when the device's conditions have changed.
   *
   * @param change the conditions that have changed
   * @param filter The ConditionFilter which raised the notification.
   */
  abstract void reportConditionChange(Tree change, ConditionFilters.Filter filter);


  public Session getActiveSession() {
    return activeSession;
  }


  /**
   * Start the client login process
   *
   * @param clientVersion - client version
   */
  public abstract void scheduleLogin(String appName, Version clientVersion);

  /**
   * Finalizes the login processing.
   *
   * @param cycles Test cycles for current session.
   */
  public abstract void finalizeLogin(List<TestCycle> cycles);
}
