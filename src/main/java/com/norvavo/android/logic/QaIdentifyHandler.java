/*
 * Runs an identify request on a new thread and hands the response to a listener on the UI thread
 * through the injected Handler. The listener defaults to the no-op NULL object, so dispatch never
 * needs a null check. The listener must be set before identify is called for the result to reach
 * it.
 */
package com.norvavo.android.logic;

import android.os.Handler;

import com.norvavo.android.protocol.ApiInterface;
import com.norvavo.android.protocol.identify.IdentifyRequest;
import com.norvavo.android.protocol.identify.IdentifyResponse;

import com.google.inject.Inject;

public class QaIdentifyHandler implements Runnable {

    @Inject
    ApiInterface apiInterface;
    @Inject
    Handler uiHandler;

    /**
     * Starts as the no-op listener and is replaced only by a non-null value.
     */
    OnIdentifyFinishedListener identifyFinishedListener = OnIdentifyFinishedListener.NULL;

    @Inject
    IdentifyRequest identifyRequest;


    public QaIdentifyHandler() {
    }

    public void setOnIdentifyFinishedListener(OnIdentifyFinishedListener onIdentifyFinishedListener) {
        // Passing null is ignored and keeps whichever listener was set before.
        if (onIdentifyFinishedListener != null) {
            this.identifyFinishedListener = onIdentifyFinishedListener;
        }
    }

    public void identify() {
        // Each call starts a new named thread, so the blocking API call never runs on the caller's
        // thread.
        Thread identifyThread = new Thread(this);
        identifyThread.setName("ApplauseIdentify");
        identifyThread.start();
    }

    @Override
    public void run() {
        try {
            final IdentifyResponse response =
                    apiInterface.identify(identifyRequest);
            dispatchIdentifyFinished(response);
        } catch (ApiInterface.ApiException e) {
            // On an API failure, no callback is made and the listener is reset to the no-op. It
            // must be set again before a later identify on this instance reports anywhere.
            identifyFinishedListener = OnIdentifyFinishedListener.NULL;
        }
    }

    private void dispatchIdentifyFinished(final IdentifyResponse response) {
        // The posted task reads the listener field when it runs on the UI thread, not when it is
        // posted.
        uiHandler.post(new Runnable() {

            @Override
            public void run() {
                identifyFinishedListener.onIdentifyFinished(response);
            }

        });
    }

    public interface OnIdentifyFinishedListener {
        /**
         * Shared no-op listener, used as the default and after failures.
         */
        static final OnIdentifyFinishedListener NULL = new OnIdentifyFinishedListener() {
            @Override
            public void onIdentifyFinished(IdentifyResponse response) {
            }
        };

        void onIdentifyFinished(IdentifyResponse response);
    }

}
