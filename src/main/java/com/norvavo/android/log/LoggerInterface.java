/*
 * Contract for asking whether a level should be logged and for delivering a log entry.
 */
package com.norvavo.android.log;

public interface LoggerInterface {

    public boolean isLoggable(String tag, int level);

    public void putLog(String level, String tag, String message, Throwable throwable);

    /**
     * A shared no-op implementation: nothing is loggable and every entry is discarded.
     */
    public static final LoggerInterface NULL_LOGGER = new LoggerInterface() {

        @Override
        public boolean isLoggable(String tag, int level) {
            return false;
        }

        @Override
        public void putLog(String level, String tag, String message, Throwable throwable) {}
    };
}
