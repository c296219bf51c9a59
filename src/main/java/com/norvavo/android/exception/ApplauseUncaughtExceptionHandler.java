/*
 * Logs an uncaught throwable. It then starts a new thread that reports the throwable through the
 * client and passes it on to whatever default handler existed when this one was built. Installing
 * it therefore chains onto earlier crash handling rather than replacing it.
 */
package com.norvavo.android.exception;

import android.util.Log;

import com.norvavo.android.logic.AbstractClient;

public class ApplauseUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {

    public static final String TAG = ApplauseUncaughtExceptionHandler.class.getSimpleName();
    AbstractClient client;
    Thread.UncaughtExceptionHandler previousExceptionHandler;

    public ApplauseUncaughtExceptionHandler(AbstractClient client){
        this.client = client;
        // The previous handler is captured when this object is constructed. If this object were
        // created after being installed as the default, it would capture itself.
        previousExceptionHandler = Thread.getDefaultUncaughtExceptionHandler();
    }

    @Override
    public void uncaughtException(final Thread thread, final Throwable ex) {
        Log.e(TAG, "Applause intercepted uncaught exception: " + ex.toString());
        ex.printStackTrace();

        // Report the crash and hand it on to the previous handler from a new thread.
        (new Thread(new Runnable() {
            @Override
            public void run() {
                if(client != null){
                    client.reportCrash(ex);
                }
                if (previousExceptionHandler != null) {
                    previousExceptionHandler.uncaughtException(thread, ex);
                }
            }
        })).start();
    }

}
