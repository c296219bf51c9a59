package com.norvavo.android.session;

import com.norvavo.android.log.LibLog;
import com.norvavo.android.logic.AbstractClient;
import com.norvavo.android.protocol.login.LoginResponse;

import com.google.inject.Inject;

/**
 * Performs a login operation in the background.
 *
 */
public class LoginHandler implements Runnable {
    private static final String TAG = LoginHandler.class.getSimpleName();

    private String email;
    private String password;
    private Session session;
    private AbstractClient client;

    @Inject
    public LoginHandler(AbstractClient client) {
        this.client = client;
    }

    /************************************************************************
     * P U B L I C  A P I (may be called from any thread)
     ************************************************************************/
    public void login(Session session, String email, String password) {
        if (session == null) {
            throw new IllegalArgumentException("Session must not be null");
        }

        LibLog.v(TAG, "Logging in as " + email);

        // The fields are shared with the worker thread, so a second login() before the first
        // thread reads them can make that thread use the newer credentials.
        this.session = session;
        this.email = email;
        this.password = password;

        Thread thread = new Thread(this);
        thread.setName("ApplauseLogin");
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.start();
    }

    /************************************************************************
     * W O R K E R  T H R E A D
     ************************************************************************/
    @Override
    public void run() {
        // Runs on the background thread started by login(); postResult is called on that same
        // thread.
        LoginResponse response = session.login(client, email, password);
        postResult(response);
    }

    /**
     * Hook for subclasses; it is called off the UI thread.
     */
    void postResult(LoginResponse loginResult) {
        // Noop
    }
}
