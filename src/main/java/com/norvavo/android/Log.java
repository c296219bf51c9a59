package com.norvavo.android;

import com.norvavo.android.inject.AppInjector;
import com.norvavo.android.log.Logger;
import com.norvavo.android.log.LoggerInterface;

/**
 * Logging for the host app, shaped like android.util.Log: each call goes to logcat and, when the
 * session's logging level lets it through, to the SDK's server as a LOG message.
 */
public final class Log {

    private Log() {
    }

    public static int d(String tag, String msg) {
        return println(android.util.Log.DEBUG, tag, msg);
    }

    public static int w(String tag, String msg) {
        return println(android.util.Log.WARN, tag, msg);
    }

    private static int println(int priority, String tag, String msg) {
        int written = android.util.Log.println(priority, tag, msg);
        // Before the SDK starts this is the null logger, which takes nothing.
        LoggerInterface logger = AppInjector.getInstance(LoggerInterface.class);
        if (logger.isLoggable(tag, priority)) {
            logger.putLog(Logger.mapLogLevelFromInt(priority).level, tag, msg, null);
        }
        return written;
    }
}
