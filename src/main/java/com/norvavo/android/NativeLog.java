package com.norvavo.android;

import com.norvavo.android.exception.CaughtExceptionInterface;
import com.norvavo.android.inject.AppInjector;
import com.norvavo.android.log.LoggerInterface;

public class NativeLog {

    /**
     * @param level android log level
     * @param fileName file where log was called
     * @param line line in file, where log was called
     * @param method function name where log was called
     * @param tag android log tag
     * @param message log message
     * @param stackTrace native stacktrace (crashlog & trace)
     */
    public static void nativeLog(String level, String fileName, int line, String method, String tag,
                                 String message, String stackTrace) {
        // The native stack trace has no Java frames, so it travels as the throwable's message
        // text.
        Throwable throwable = new Throwable(stackTrace);
        // A single synthetic frame records the native call site, so the log shows the file, method
        // and line it came from.
        StackTraceElement[] ste = {
                new StackTraceElement("Native Trace Element", method, fileName, line)
        };
        throwable.setStackTrace(ste);

        AppInjector.getInstance(LoggerInterface.class).putLog(level, tag, message, throwable);
    }

    /**
     * @param tag android log tag
     * @param message log message
     * @param stackTrace native stacktrace
     */
    public static void nativeCrash(String tag, String message, String stackTrace) {
        // Needs the injector to be initialized, which Applause.init does when a session starts.
        AppInjector.getInstance(CaughtExceptionInterface.class).reportCrash( new Throwable(stackTrace));
    }

}
