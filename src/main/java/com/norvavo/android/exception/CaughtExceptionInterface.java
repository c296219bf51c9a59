package com.norvavo.android.exception;

/**
 * Interface to report application crashes/exceptions
 */
public interface CaughtExceptionInterface {

    /**
     * Null implementation of our exception handling/provider.
     */
    public final static CaughtExceptionInterface NULL = new CaughtExceptionInterface() {
        // Shared no-op reporter, returned when reporting is requested before the injector exists.
        @Override
        public void reportCrash(Throwable ex) {
            //No-op
        }
    };

    /**
     * Called when we hit an exception and need to report it.
     */
    void reportCrash(Throwable ex);
}
