/*
 * Implements LoggerInterface by sending log entries to the active client's session rather than to
 * LogCat. isLoggable maps an Android level to a protocol level and checks it against the session
 * configuration's minimum. putLog turns null text into empty strings and folds any throwable into
 * the message and a DebugInfo. log then timestamps the entry and hands it to
 * AbstractClient.putLog. There, a session that cannot log drops the entry, and levels below
 * WARNING keep only file, line and function.
 */
package com.norvavo.android.log;

import android.util.Log;

import com.norvavo.android.Applause;
import com.norvavo.android.common.DebugInfo;
import com.norvavo.android.logic.AbstractClient;
import com.norvavo.android.protocol.model.ConditionFilters;
import com.norvavo.android.session.Session;
import com.norvavo.android.util.Common;
import com.norvavo.android.util.Protocol;

public class Logger implements LoggerInterface {
    /**
     * These mirror android.util.Log's constants, so a caller can pass either set, and they can
     * serve as case labels in mapLogLevelFromInt.
     */
    public static final int VERBOSE = Log.VERBOSE;
    public static final int DEBUG = Log.DEBUG;
    public static final int INFO = Log.INFO;
    public static final int WARN = Log.WARN;
    public static final int ERROR = Log.ERROR;
    public static final int ASSERT = Log.ASSERT;

    static final String APPLAUSE_PACKAGE_NAME = "com.norvavo.android";

    @Override
    public boolean isLoggable(String tag, int level) {
        // Starts false, so a missing client, session or configuration all mean "not loggable".
        boolean logging = false;
        AbstractClient client = Applause.getClient();

        if (client == null)
            return logging;

        Session session = client.getActiveSession();
        if (session == null)
            return false;

        // DEBUG is mapped to VERBOSE, so a debug call passes exactly when a verbose one would.
        Protocol.MC.LogLevel desiredLevel = mapLogLevelFromInt(level);
        ConditionFilters configFilters = session.getSessionInfo().getBootstrap().getConfiguration();

        if (configFilters == null)
            return logging;

        // The result comes only from isLevelAtLeast, given the mapped level's value and the
        // configured minimum. The tag plays no part.
        logging = ConditionFilters.isLevelAtLeast(desiredLevel.level, configFilters.getMinLogLevel());
        return logging;
    }

    @Override
    public void putLog(String level, String tag, String message, Throwable throwable) {
        // Any throwable takes this branch; without one the plain message is sent below.
        if (throwable != null) {
            //build a message from the caller's text and the exception class name and message, and
            //attach its debug info
            String throwableMessage = ensure(message) + " " + throwable.getClass().getName() + ": " + throwable.getMessage();
            // With message "Load", an IOException carrying "boom" becomes "Load
            // java.io.IOException: boom". A null message gives " java.io.IOException: boom", with
            // a leading space.
            DebugInfo debugInfo = DebugInfo.fromThrowable(throwable);
            log(ensure(level), ensure(tag), throwableMessage, debugInfo);
        } else {
            log(ensure(level), ensure(tag), ensure(message), null);
        }
    }

    /**
     * Turns null into "", so nothing downstream sees a null level, tag or message.
     */
    static String ensure(String string) {
        if (string == null || string.length() == 0)
            return "";

        return string;
    }

    public static Protocol.MC.LogLevel mapLogLevelFromInt(int level) {
        Protocol.MC.LogLevel platformLevel;
        // Values outside the six constants fall to default and become VERBOSE, as DEBUG does. For
        // example, 42 maps to VERBOSE.
        switch (level) {
            case VERBOSE:
                platformLevel = Protocol.MC.LogLevel.VERBOSE;
                break;
            case DEBUG:
                platformLevel = Protocol.MC.LogLevel.VERBOSE;
                break;
            case INFO:
                platformLevel = Protocol.MC.LogLevel.INFO;
                break;
            case WARN:
                platformLevel = Protocol.MC.LogLevel.WARNING;
                break;
            case ERROR:
                platformLevel = Protocol.MC.LogLevel.ERROR;
                break;
            case ASSERT:
                platformLevel = Protocol.MC.LogLevel.FATAL;
                break;
            default:
                platformLevel = Protocol.MC.LogLevel.VERBOSE;
                break;
        }
        return platformLevel;
    }

    /**
     * Looks the client up again, so an entry is silently dropped if no client exists at that
     * moment.
     */
    void log(String level, String tag, String message, DebugInfo debugInfo) {
        if (Applause.getClient() != null)
            Applause.getClient().putLog(Common.getCurrentTimestamp(), level, message, tag, debugInfo);
    }

}
